/*
 * Shows downloaded stickers as a vertical list with a divider decoration, using the base
 * onDataLoaded unchanged because a list needs no row padding. Data comes from the fragment-scoped
 * EffectViewModel. Pressing delete removes the selected ids through EffectRepository on a new
 * thread and then clears the selection.
 */
package com.renvozo.diy.app.effect.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.renvozo.diy.app.effect.adapter.StickerAdapter;
import com.renvozo.diy.app.effect.adapter.StickerDividerDecoration;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
import com.renvozo.meiyin.util.CollectionUtils;

public class StickerFragment extends MaterialListFragment
{
	public static StickerFragment newInstance()
	{
		return new StickerFragment();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Set up after super has found recyclerView, and before onActivityCreated calls pullData.
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.addItemDecoration(new StickerDividerDecoration());
		adapter = new StickerAdapter();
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
		// The observer is bound to this fragment's lifecycle, and each delivered list goes to the
		// base onDataLoaded.
		effectViewModel.getDownloadStickersInfo().observe(this, this::onDataLoaded);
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
			// Copied to a new array first, because clearSelection empties the set right after the
			// thread is started.
			Integer[] idArray = selectedIds.toArray(new Integer[0]);
			new Thread(() ->
			{
				// The database work runs off the UI thread, and nothing here waits for it to
				// finish.
				EffectRepository.getInstance(MeiYin.getApplication()).deleteStickers(idArray);
			}).start();

			clearSelection();
		}
	}
}
