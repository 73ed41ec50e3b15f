/*
 * Adapter base for the refresh lists, built on a footer adapter. It binds each item through its
 * holder and supplies the footer view given to setFooterLayout. In a staggered grid it makes the
 * last attached position span all columns. Holder clicks are mapped to the list item at that
 * position and passed to a single listener.
 */
package com.renvozo.meiyin.app.refresh;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.meiyin.widget.recyclerview.RecyclerFooterAdapter;

/**
 * 全局通用的RecyclerView的adapter
 */
public abstract class RefreshRecyclerAdapter<BEAN extends Unique>
        extends RecyclerFooterAdapter<BEAN, RecyclerBaseHolder<BEAN>>
        implements RecyclerBaseHolder.OnItemClickAndLongClickListener {

    /**
     * Must be set before onCreateFooterViewHolder runs, because RecyclerView.ViewHolder rejects a
     * null view.
     */
    private View footerLayout;

    private OnItemClickListener<BEAN> mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener<BEAN> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setFooterLayout(View footer) {
        footerLayout = footer;
    }

    @Override
    protected int getFooterNoMoreStringId() {
        // Disable the default case.
        return 0;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only the final adapter position gets full span; with getItemCount of 11, only position
        // 10 spans the grid.
        if (holder.getAdapterPosition() == getItemCount() - 1) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        // An anonymous subclass because RecyclerView.ViewHolder is abstract. Every call wraps the
        // same footer view instance.
        return new RecyclerView.ViewHolder(footerLayout) {
        };
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // Long clicks are not consumed.
        return false;
    }

    @Override
    public void onItemClick(View view, int position) {
        // 越界的位置不回调
        if (mOnItemClickListener != null && position < getListSize()) {
            mOnItemClickListener.onItemClick(view, position, getList().get(position));
        }
    }

    @Override
    public void onBindViewHolder2(RecyclerBaseHolder<BEAN> viewHolder, int position) {
        viewHolder.bindData(getItem(position), position);
    }

    public interface OnItemClickListener<E> {
        void onItemClick(View view, int position, E e);
    }
}
