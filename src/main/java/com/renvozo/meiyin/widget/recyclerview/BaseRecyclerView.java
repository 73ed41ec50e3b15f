/*
 * A RecyclerView that defaults to a vertical linear layout and a default item animator. It holds
 * item click and long-click listeners so they reach any RecyclerBaseAdapter, whether the listener
 * or the adapter is set first. Each listener setter stores its listener and passes it to the
 * current adapter, and setAdapter passes both stored listeners to a newly attached adapter.
 */
package com.renvozo.meiyin.widget.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class BaseRecyclerView extends RecyclerView {

    private RecyclerBaseAdapter.OnItemClickListener _mOnItemClickListener;
    private RecyclerBaseAdapter.OnItemLongClickListener _mOnItemLongClickListener;

    public BaseRecyclerView(Context context) {
        // Passing null attributes sends code-built instances through the same init as inflated
        // ones.
        this(context, null);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        // The superclass constructor may already have created a layout manager from XML
        // attributes, so a LinearLayoutManager is added only when none exists.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }

        setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof RecyclerBaseAdapter) {
            RecyclerBaseAdapter recyclerBaseAdapter = (RecyclerBaseAdapter) adapter;

            // Both stored listeners are pushed even when null, which replaces any listener the
            // adapter already held.
            recyclerBaseAdapter.setOnItemClickListener(_mOnItemClickListener);
            recyclerBaseAdapter.setOnItemLongClickListener(_mOnItemLongClickListener);
        }
    }

    public <E> void setOnItemClickListener(RecyclerBaseAdapter.OnItemClickListener<E> onItemClickListener) {
        _mOnItemClickListener = onItemClickListener;

        Adapter adapter = getAdapter();

        if (adapter != null && adapter instanceof RecyclerBaseAdapter) {
            ((RecyclerBaseAdapter) adapter).setOnItemClickListener(onItemClickListener);
        }
    }

    public <E> void setOnItemLongClickListener(RecyclerBaseAdapter.OnItemLongClickListener<E> onItemLongClickListener) {
        _mOnItemLongClickListener = onItemLongClickListener;

        Adapter adapter = getAdapter();

        if (adapter != null && adapter instanceof RecyclerBaseAdapter) {
            ((RecyclerBaseAdapter) adapter).setOnItemLongClickListener(onItemLongClickListener);
        }
    }
}
