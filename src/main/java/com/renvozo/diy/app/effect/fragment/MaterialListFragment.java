/*
 * Base for the downloaded-material tabs. It inflates a shared list layout, finds the recycler and
 * empty view in it, and finds the select-all and delete buttons in the host activity. It calls
 * pullData from onActivityCreated, once subclasses have set their adapter in onViewCreated.
 * Selection lives in two places kept in step, the selectedIds set and each entity's isSelected
 * flag, and both skip placeholders; edit mode gates button updates.
 */
package com.renvozo.diy.app.effect.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.webview.utils.UiThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MaterialListFragment extends MeiYinBaseFragment
		implements View.OnClickListener, RecyclerBaseAdapter.OnItemClickListener
{
	protected RecyclerView recyclerView;
	protected ViewGroup emptyLayout;
	protected RecyclerBaseAdapter<MaterialEntity> adapter;
	protected TextView selectAllView;
	protected TextView deleteView;
	protected List<MaterialEntity> entities;
	/**
	 * Holds entity ids, not positions; entities that share an id share one slot.
	 */
	protected Set<Integer> selectedIds = new HashSet<>();

	/**
	 * Mirrors the select-all label; true means the button reads unselect all.
	 */
	private boolean allSelected = false;
	/**
	 * Set only at the end of onActivityCreated, and lets enterEditMode touch the views directly.
	 */
	private boolean ready = false;
	protected boolean editable = false;

	private void updateSelectAllState()
	{
		if (!editable)
		{
			return;
		}
		// Everything counts as selected only when the selection is non-empty and equal in size to
		// entities, for example 3 ids out of 3 real items; with no items it stays false.
		if (entities != null && selectedIds.size() == entities.size() && selectedIds.size() > 0)
		{
			selectAllView.setText(R.string.material_unselect_all);
			allSelected = true;
		}
		else
		{
			selectAllView.setText(R.string.material_select_all);
			allSelected = false;
		}
		deleteView.setEnabled(!selectedIds.isEmpty());
	}

	@Override
	public void onItemClick(View v, int position, Object data)
	{
		MaterialEntity entity = (MaterialEntity) data;
		toggleSelection(v, position, entity);
	}

	public void toggleSelection(View v, int position, MaterialEntity entity)
	{
		if (entity.isPlaceHolder)
		{
			return;
		}

		// If no data has been loaded, or the list is empty, the click is ignored.
		if (CollectionUtils.isEmpty(entities))
		{
			return;
		}

		boolean select;
		if (selectedIds.contains(entity.id))
		{
			selectedIds.remove(entity.id);
			select = false;
		}
		else
		{
			selectedIds.add(entity.id);
			select = true;
		}

		// The flag drives the holder's selected state on the rebind that notifyItemChanged
		// triggers.
		entity.isSelected = select;

		updateSelectAllState();
		adapter.notifyItemChanged(position);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_material_list, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		recyclerView = view.findViewById(R.id.meiyin_recycler_view);
		// Looked up in the activity, so these buttons belong to the host and must exist there
		// before this runs.
		selectAllView = getActivity().findViewById(R.id.meiyin_select_all);
		deleteView = getActivity().findViewById(R.id.meiyin_delete);
		emptyLayout = view.findViewById(R.id.meiyin_empty_layout);
	}

	protected void onDataLoaded(List<MaterialEntity> entityList)
	{
		// Keeps the same list the adapter shows; the grid subclasses override this to store an
		// unpadded copy.
		this.entities = entityList;
		UiThreadUtils.runOnUiThread((Runnable) () -> {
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

	protected void setSelectAllEnabled(boolean enabled)
	{
		if (editable)
		{
			// Posted to the view's queue, so it runs on the UI thread after pending work; outside
			// edit mode nothing changes.
			selectAllView.post(() -> selectAllView.setEnabled(enabled));
		}
	}

	public void enterEditMode()
	{
		editable = true;
		// Before onActivityCreated only the flag is set; onDataLoaded enables select-all later.
		if (ready)
		{
			updateSelectAllState();
			selectAllView.setEnabled(emptyLayout.getVisibility() != View.VISIBLE);
		}
	}

	public void exitEditMode()
	{
		// Only clears the flag; selected ids and entity flags stay as they are.
		editable = false;
	}

	protected void clearSelection()
	{
		if (!editable)
		{
			return;
		}
		// Entity isSelected flags are not reset here.
		selectedIds.clear();
		selectAllView.setText(R.string.material_select_all);
		allSelected = false;
		deleteView.setEnabled(false);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.meiyin_select_all)
		{
			if (allSelected)
			{
				if (adapter != null && !adapter.isEmpty())
				{
					// Walks the adapter's data, which in grids includes placeholders; those are
					// skipped, so they never gain an id.
					for (Object o : adapter.getData())
					{
						if (o instanceof MaterialEntity)
						{
							MaterialEntity entity = (MaterialEntity) o;
							if (!entity.isPlaceHolder)
							{
								entity.isSelected = false;
							}
						}
					}
					selectedIds.clear();
					adapter.notifyDataSetChanged();
					selectAllView.setText(R.string.material_select_all);
					deleteView.setEnabled(!selectedIds.isEmpty());
				}
			}
			else if (adapter != null && !adapter.isEmpty())
			{
				for (Object o : adapter.getData())
				{
					if (o instanceof MaterialEntity)
					{
						MaterialEntity entity = (MaterialEntity) o;
						if (!entity.isPlaceHolder)
						{
							entity.isSelected = true;
							selectedIds.add(entity.id);
						}
					}
				}
				adapter.notifyDataSetChanged();
				selectAllView.setText(R.string.material_unselect_all);
				deleteView.setEnabled(!selectedIds.isEmpty());
			}
			// Flipped after either branch, so the next press does the opposite.
			allSelected = !allSelected;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Order matters: the buttons start disabled, data is requested, delete reflects any
		// current selection, and only then does ready let enterEditMode update views.
		setSelectAllEnabled(false);
		pullData();
		deleteView.setEnabled(!selectedIds.isEmpty());
		ready = true;
	}
}
