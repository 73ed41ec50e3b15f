/*
 * Generic adapter base that owns a data list and routes clicks from its holders to typed listeners
 * along with the bound item. onCreateViewHolder registers the adapter on every holder it creates,
 * and each holder reports its adapter position. onItemClick or onLongClick then maps that position
 * through getPosition and looks up the item before calling the listener. Subclasses build holders
 * in getViewHolder and may override getPosition to remap positions.
 */
package com.renvozo.meiyin.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerBaseAdapter<BEAN> extends RecyclerView.Adapter<RecyclerBaseHolder<BEAN>> implements RecyclerBaseHolder.OnItemClickAndLongClickListener {
    protected List<BEAN> mData;

    private OnItemClickListener<BEAN> mOnItemClickListener;
    private OnItemLongClickListener<BEAN> mOnItemLongClickListener;

    public RecyclerBaseAdapter() {
        mData = new ArrayList<>();
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
    }

    public List<BEAN> getData() {
        return mData;
    }

    public BEAN getItem(int position) {

        // Positions outside the list fall back to the first item: with three items, position 5
        // returns the item at index 0. An empty list still throws.
        int index = getPosition(position);
        if (index < 0 || index >= mData.size()) {
            index = 0;
        }
        return mData.get(index);
    }

    @Override
    public int getItemCount() {
        if (mData == null) {
            return 0;
        } else {
            return mData.size();
        }
    }

    /**
     * An identity mapping, used both to look up items and to report positions to holders and
     * listeners.
     */
    public int getPosition(int position) {
        return position;
    }

    protected abstract RecyclerBaseHolder<BEAN> getViewHolder(ViewGroup parent, int viewType);


    public boolean isEmpty() {
        return getItemCount() == 0;
    }


    @Override
    public void onBindViewHolder(RecyclerBaseHolder<BEAN> holder, int position) {
        onBindViewHolder(holder, getPosition(position), getItem(position));
    }

    protected void onBindViewHolder(RecyclerBaseHolder<BEAN> holder, int position, BEAN data) {
        holder.bindData(data, position);
    }

    @Override
    public RecyclerBaseHolder<BEAN> onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerBaseHolder<BEAN> vh = getViewHolder(parent, viewType);
        vh.setOnItemClickAndLongClickListener(this);
        return vh;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position < 0) return;

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(view, getPosition(position), getItem(position));
        }
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Returning false leaves the long click unconsumed.
        if (position < 0) return false;

        if (mOnItemLongClickListener != null) {
            return mOnItemLongClickListener.onLongClick(view, getPosition(position), getItem(position));
        }
        return false;
    }

    /**
     * 直接重置
     */
    public void resetData(List<BEAN> data) {
        // The given list itself becomes the backing list, so later changes to it show up here. A
        // null list makes the count zero.
        this.mData = data;
        notifyDataSetChanged();
    }

    public void setData(List<BEAN> data) {
        // Appends rather than replaces, and sends no change notification; nothing happens when the
        // list is null.
        if (mData != null) {
            mData.addAll(data);
        }
    }

    public void setOnItemClickListener(OnItemClickListener<BEAN> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<BEAN> onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    public interface OnItemClickListener<E> {
        void onItemClick(View view, int position, E data);
    }

    public interface OnItemLongClickListener<E> {
        boolean onLongClick(View view, int position, E data);
    }
}
