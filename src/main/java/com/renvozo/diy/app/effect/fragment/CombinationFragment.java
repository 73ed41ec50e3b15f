/*
 * Shows downloaded combinations in a four-column grid using the template adapter and grid
 * decoration. Data comes from the fragment-scoped EffectViewModel, is padded with placeholders to
 * whole rows, and is handed to the adapter on the UI thread. Pressing delete removes the selected
 * ids through EffectRepository on a new thread and clears the selection.
 */
package com.renvozo.diy.app.effect.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.renvozo.diy.app.effect.adapter.TemplateAdapter;
import com.renvozo.diy.app.effect.adapter.TemplateGridDecoration;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.webview.utils.UiThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of downloaded combinations. It pads its data the same way as TemplateFragment.
 */
public class CombinationFragment extends MaterialListFragment
{
	public static CombinationFragment newInstance()
	{
		return new CombinationFragment();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs after the base class has found recyclerView; the adapter must exist before
		// onActivityCreated triggers pullData.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
		recyclerView.addItemDecoration(new TemplateGridDecoration());
		adapter = new TemplateAdapter();
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(this);
	}

	@Override
	protected void pullData()
	{
		// Skips loading when the fragment is not attached to an activity.
		if (getActivity() == null)
		{
			return;
		}
		EffectViewModel effectViewModel = ViewModelProviders.of(this).get(EffectViewModel.class);
		// The observer is bound to this fragment's lifecycle, so onDataLoaded runs for each value
		// delivered while the fragment is active.
		effectViewModel.getDownloadCombinationsInfo().observe(this, this::onDataLoaded);
	}

	@Override
	protected void onDataLoaded(List<MaterialEntity> entityList)
	{
		// The copy is taken before padding, so entities holds only real items and select-all
		// compares the selection against that count.
		this.entities = new ArrayList<>();
		entities.addAll(entityList);

		// pad the last grid row with placeholders
		int mod = entityList.size() % 4;
		// Placeholders are appended to the received list itself, so that list must be mutable.
		// Example: 6 items give mod 2, so 2 placeholders make 8, which is two full rows; 0 or 8
		// items add none.
		if (mod != 0)
		{
			int fix = 4 - mod;
			for (int i = 0; i < fix; i++)
			{
				MaterialEntity placeHold = new MaterialEntity();
				placeHold.isPlaceHolder = true;
				entityList.add(placeHold);
			}
		}
		UiThreadUtils.runOnUiThread((Runnable) () -> {
			// The empty check sees the padded list, which is empty only when no items arrived.
			adapter.resetData(entityList);

			if (CollectionUtils.isEmpty(entityList))
			{
				emptyLayout.setVisibility(View.VISIBLE);
				setSelectAllEnabled(false);
			}
			else
			{
				emptyLayout.setVisibility(View.INVISIBLE);
				setSelectAllEnabled(true);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		if (v.getId() == R.id.meiyin_delete)
		{
			if (CollectionUtils.isEmpty(selectedIds))
			{
				return;
			}
			// Ids are copied into a new array before the worker thread starts, because
			// clearSelection empties the set right after.
			Integer[] idArray = selectedIds.toArray(new Integer[0]);
			new Thread(() ->
			{
				EffectRepository.getInstance(MeiYin.getApplication()).deleteCombinations(idArray);
			}).start();

			clearSelection();
		}
	}
}
