/*
 * Scroll listener that brings a RecyclerView back to the top only after the user has scrolled it.
 * Dragging, or settling not caused by this class, sets shouldScrollToTop. scrollToTopIfNeeded
 * consumes that flag and sets autoScrolled, so the settling from its own smooth scroll does not
 * set the flag again. IDLE clears autoScrolled, and detach removes the listener.
 */
package com.renvozo.diy.app.main.util;

import android.support.v7.widget.RecyclerView;

/**
 * 负责滚动到 recyclerView 的顶部操作
 */
public final class RecyclerScrollController extends RecyclerView.OnScrollListener {
    private RecyclerView recyclerView;
    private boolean shouldScrollToTop = false;
    private boolean autoScrolled = false;

    /**
     * Private so attach is the only way in, and construction always registers the listener.
     */
    private RecyclerScrollController(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(this);
    }

    public static RecyclerScrollController attach(RecyclerView recyclerView) {
        return new RecyclerScrollController(recyclerView);
    }

    /**
     * 将 recyclerView 滚动到顶部，仅在用户滚动过之后且未处于顶部时才会滚动
     */
    public void scrollToTopIfNeeded() {
        if (recyclerView == null || !shouldScrollToTop) {
            return;
        }
        // canScrollVertically(-1) is false when the list is already at the top.
        if (!recyclerView.canScrollVertically(-1)) {
            return;
        }
        recyclerView.smoothScrollToPosition(0);
        // The scroll happens once: another user scroll must follow before the next call scrolls
        // again.
        shouldScrollToTop = false;
        autoScrolled = true;
    }

    /**
     * The scrollController is not usable after detached
     */
    public void detach() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(this);
        }
        // Once cleared, scrollToTopIfNeeded returns early.
        recyclerView = null;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Clearing here lets a later fling count as user scrolling again.
                if (autoScrolled) {
                    autoScrolled = false;
                }
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                shouldScrollToTop = true;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                // Settling from this class's own smooth scroll is ignored; a user fling sets the
                // flag.
                if (!autoScrolled) {
                    shouldScrollToTop = true;
                }
                break;
        }
    }
}
