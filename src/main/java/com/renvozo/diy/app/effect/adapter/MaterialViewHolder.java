/*
 * Binds one downloaded material row or grid cell. It looks up an image, a name and a delete marker
 * in the item view once. On each bind it either hides all three for a placeholder entry, or shows
 * the name, loads the image with Glide and copies the entity's selection flag onto the marker's
 * selected state.
 */
package com.renvozo.diy.app.effect.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.util.ContextUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public class MaterialViewHolder extends RecyclerBaseHolder
{
	private ImageView image;
	private ImageView deleteView;
	private TextView nameView;

	/**
	 * The item layout must contain all three ids; if one is missing, findViewById leaves its field
	 * null and bind then throws.
	 */
	public MaterialViewHolder(View itemView)
	{
		super(itemView);
		image = itemView.findViewById(R.id.meiyin_image);
		nameView = itemView.findViewById(R.id.meiyin_name);
		deleteView = itemView.findViewById(R.id.meiyin_delete);
	}

	@Override
	public void bindData(Object data, int position)
	{
		// Throws ClassCastException if the adapter holds anything other than a MaterialEntity.
		MaterialEntity entity = (MaterialEntity) data;
		bind(entity, position);
	}

	public void bind(MaterialEntity entity, int position)
	{
		if (entity.isPlaceHolder)
		{
			// INVISIBLE keeps the cell's space, so placeholders used for padding still fill out a
			// grid row.
			image.setVisibility(View.INVISIBLE);
			deleteView.setVisibility(View.INVISIBLE);
			nameView.setVisibility(View.INVISIBLE);
			return;
		}

		// Holders are recycled, so views hidden for an earlier placeholder must be shown again
		// here.
		image.setVisibility(View.VISIBLE);
		deleteView.setVisibility(View.VISIBLE);
		nameView.setVisibility(View.VISIBLE);

		nameView.setText(entity.name);
		Glide.with(ContextUtil.getRequiredActivityFromView(image))
				.load(entity.imageUrl)
				.apply(RequestOptions.centerCropTransform()
						.placeholder(R.drawable.home_bottom_list_loading_default))
				.into(image);
		// Both branches set the state, so a recycled holder never keeps an earlier entity's
		// selection.
		if (entity.isSelected)
		{
			deleteView.setSelected(true);
		}
		else
		{
			deleteView.setSelected(false);
		}
	}
}
