/*
 * Creates list items from the sticker item layout and wraps each one in the shared
 * MaterialViewHolder; data handling and click dispatch come from RecyclerBaseAdapter.
 */
package com.renvozo.diy.app.effect.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public class StickerAdapter extends RecyclerBaseAdapter<MaterialEntity>
{
	private LayoutInflater inflater;

	@Override
	protected RecyclerBaseHolder<MaterialEntity> getViewHolder(ViewGroup parent, int viewType)
	{
		// The inflater is created from the first parent's context and reused for every later
		// holder.
		if (inflater == null)
		{
			inflater = LayoutInflater.from(parent.getContext());
		}
		// attachToRoot is false because RecyclerView adds the item view itself.
		View itemView = inflater.inflate(R.layout.download_sticker_material_item, parent, false);
		return new MaterialViewHolder(itemView);
	}
}
