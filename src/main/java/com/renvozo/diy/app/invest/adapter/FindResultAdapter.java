/*
 * Builds rows for a results list, choosing one of three layouts from each IdeaItem's
 * localLikeFlag. Only result rows are bound to data. The RecyclerView callbacks route through
 * createHolder and bindHolder.
 */
package com.renvozo.diy.app.invest.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.diy.app.invest.model.IdeaItem;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.widget.recyclerview.RecyclerAdapter;

public class FindResultAdapter extends RecyclerAdapter{

    private LayoutInflater inflater;

    @NonNull
    public FindResultHolder createHolder(@NonNull ViewGroup parent, int viewType) {

        // The inflater is taken from the first parent's context and reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        // 0：结果项，1：标题，其余：占位项
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.finder_result_item, parent, false);
            return new FindResultItemHolder(view);
        }
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.finder_top_title, parent, false);
            return new FindTitleHolder(view);
        }
        // Any flag other than 0 or 1, for example 2 or -1, falls through to the padding layout.
        View view = inflater.inflate(R.layout.finder_result_padding_item, parent, false);
        return new FindResultPaddingHolder(view);
    }

    public void bindHolder(@NonNull FindResultHolder holder, int position) {
        // Title and padding rows are skipped, since they show no item data.
        if (holder instanceof FindResultItemHolder) {
            holder.bindData(getItem(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every list element must be an IdeaItem, or this cast throws. The flag values must keep
        // matching the branches in createHolder.
        IdeaItem item = (IdeaItem) getItem(position);
        return item.localLikeFlag;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns FindResultHolder subclasses.
        bindHolder((FindResultHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }
}
