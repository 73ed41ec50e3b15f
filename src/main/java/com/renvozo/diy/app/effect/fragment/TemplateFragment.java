/*
 * Shows downloaded templates in a four-column grid, loading them from the fragment-scoped
 * EffectViewModel and padding the list with placeholders to whole rows. Selected ids are deleted
 * through EffectRepository on a new thread. The flow matches the combination grid, except that
 * select-all is enabled directly.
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
 * 模版列表组件
 */
public class TemplateFragment extends MaterialListFragment
{
	public static TemplateFragment newInstance()
	{
		return new TemplateFragment();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Span count 4 must match the modulo 4 used in the grid decoration and in the padding
		// below.
		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
		recyclerView.addItemDecoration(new TemplateGridDecoration());
		adapter = new TemplateAdapter();
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(this);
	}

	@Override
	protected void pullData()
	{
		if (getActivity() == null)
		{
			return;
		}
		EffectViewModel effectViewModel = ViewModelProviders.of(this).get(EffectViewModel.class);
		effectViewModel.getDownloadTemplatesInfo().observe(this, this::onDataLoaded);
	}

	@Override
	protected void onDataLoaded(List<MaterialEntity> entityList)
	{
		// An unpadded copy, so selection counts are compared against real templates only.
		this.entities = new ArrayList<>();
		entities.addAll(entityList);

		// pad the last grid row with placeholders
		int mod = entityList.size() % 4;
		// Example: 5 templates give mod 1, so 3 placeholders are appended to make 8; placeholders
		// go into the received list, which must accept additions.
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
			adapter.resetData(entityList);

			if (CollectionUtils.isEmpty(entityList))
			{
				emptyLayout.setVisibility(View.VISIBLE);
				// Sets the button directly on the UI thread, without the edit-mode check that
				// setSelectAllEnabled applies.
				selectAllView.setEnabled(false);
			}
			else
			{
				emptyLayout.setVisibility(View.INVISIBLE);
				selectAllView.setEnabled(true);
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
			// Copied before clearSelection empties the set below.
			Integer[] idArray = selectedIds.toArray(new Integer[0]);
			new Thread(() ->
			{
				EffectRepository.getInstance(MeiYin.getApplication()).deleteTemplates(idArray);
			}).start();

			// Runs immediately, not after the delete finishes.
			clearSelection();
		}
	}
}
