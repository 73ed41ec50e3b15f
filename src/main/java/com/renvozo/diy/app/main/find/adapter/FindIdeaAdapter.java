/*
 * Supplies view holders for the idea list: onCreateViewHolder2 hands every request to
 * createHolder, which wraps the inflated item view in a FindIdeaHolder.
 */
package com.renvozo.diy.app.main.find.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.diy.app.main.find.bean.IdeaBean;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.refresh.RefreshRecyclerAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public class FindIdeaAdapter extends RefreshRecyclerAdapter {

    /**
     * One layout for every viewType; the holder reports clicks and long clicks back to this
     * adapter.
     */
    public RecyclerBaseHolder<IdeaBean> createHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView itself, while parent still
        // supplies the layout params for the item's root view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.find_list_item, parent, false);
        FindIdeaHolder holder = new FindIdeaHolder(view);
        holder.setOnItemClickAndLongClickListener(this);
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
