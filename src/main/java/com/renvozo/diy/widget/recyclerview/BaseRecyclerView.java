/*
 * Sets up a RecyclerView with a default vertical linear layout manager and the default item
 * animator. It keeps item click and long-click listeners so that they reach any ListenerAdapter,
 * whether the adapter is set before or after the listeners.
 */
package com.renvozo.diy.widget.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 封装扩展一些 RecyclerView 相关的规范
 */
public class BaseRecyclerView extends RecyclerView {

    public BaseRecyclerView(Context context) {
        this(context, null);
    }

    public BaseRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDefaults(context);
    }

    protected void initDefaults(Context context) {
        // A layout manager already set during construction, such as one declared in layout
        // attributes, is kept; a linear one is added only when none exists.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        setItemAnimator(new DefaultItemAnimator());
    }

    // 点击事件
    private ListenerAdapter.OnItemClickListener clickListener;
    // 长按事件
    private ListenerAdapter.OnItemLongClickListener longClickListener;

    /**
     * The listener is stored even when no adapter is set yet, so setAdapter can hand it on later.
     */
    public <E> void setOnItemClickListener(ListenerAdapter.OnItemClickListener<E> clickListener) {
        this.clickListener = clickListener;
        Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof ListenerAdapter) {
            ((ListenerAdapter) adapter).setOnItemClickListener(clickListener);
        }
    }

    public <E> void setOnItemLongClickListener(ListenerAdapter.OnItemLongClickListener<E> longClickListener) {
        this.longClickListener = longClickListener;
        Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof ListenerAdapter) {
            ((ListenerAdapter) adapter).setOnItemLongClickListener(longClickListener);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Passes both stored listeners to the new adapter, including null ones, so the adapter
        // gets whatever is currently set here.
        if (adapter instanceof ListenerAdapter) {
            ((ListenerAdapter) adapter).setOnItemClickListener(clickListener);
            ((ListenerAdapter) adapter).setOnItemLongClickListener(longClickListener);
        }
    }
}
