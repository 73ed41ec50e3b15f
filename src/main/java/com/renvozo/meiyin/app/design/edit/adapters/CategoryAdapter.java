/*
 * Shows category tabs as icons and marks the one whose category id equals mSelectId as selected.
 * Categories -2 and -1 get fixed drawables, and other categories load their tab thumbnail with
 * Glide. Both setData and setSelectId rebind every row, so the selected state always follows
 * mSelectId.
 */
package com.renvozo.meiyin.app.design.edit.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

import java.util.List;

/**
 * 素材分类viewPager的titleAdapter
 */
public class CategoryAdapter extends RecyclerBaseAdapter<MaterialPageBean> {
    /**
     * Holds a category id, not a position; each row compares it with its own categoryId when it is
     * bound.
     */
    private int mSelectId;

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < getItemCount()) {
            // Item ids come from categoryId; a position outside the list falls back to the base
            // class id.
            return mData.get(position).categoryId;
        }
        return super.getItemId(position);
    }

    public int getSelectId() {
        return mSelectId;
    }

    @Override
    protected CategoryHolder getViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_design_edit_categoty_item, parent, false);
        return new CategoryHolder(itemView);
    }

    @Override
    public void setData(List<MaterialPageBean> datas) {
        mData = datas;
        // New data resets the selection to -2, so the category with id -2 shows as selected until
        // setSelectId is called.
        mSelectId = -2;
        notifyDataSetChanged();
    }

    public void setSelectId(int selectId) {
        mSelectId = selectId;
        notifyDataSetChanged();
    }

    private class CategoryHolder extends RecyclerBaseHolder<MaterialPageBean> {
        private ImageView mImageView;

        CategoryHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.meiyin_design_edit_category_iv);
        }

        @Override
        public void bindData(MaterialPageBean data, int position) {
            if (data.categoryId == -2) {
                mImageView.setImageResource(R.drawable.meiyin_design_edit_hot_icon);
            } else if (data.categoryId == -1) {
                mImageView.setImageResource(R.drawable.meiyin_design_edit_download_icon);
            } else {
                // The cast requires the inflating parent's context to be an Activity.
                Glide.with((Activity) itemView.getContext())
                        .load(data.tabThumbnail)
                        .into(mImageView);
            }
            // Runs on every bind, so a row that was selected before loses the state once mSelectId
            // changes.
            itemView.setSelected(data.categoryId == mSelectId);
        }
    }
}
