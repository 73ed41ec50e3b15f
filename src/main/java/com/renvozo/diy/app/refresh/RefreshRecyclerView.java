/*
 * Wraps a BaseRecyclerView in a SwipeRefreshLayout and adds load-more paging through a
 * LoadMoreLayout footer. The footer's state codes are 1 idle, 2 ready, 3 loading, 4 finished and 5
 * no more. Load-more fires from two paths: a child attaching exactly loadThreshold items before
 * the end, or scrolling settling with the last item fully visible while the footer is ready. Both
 * paths, and pull-to-refresh, need loadEnable, which starts false and which onRefresh clears
 * again. setAdapter must be given a RefreshAdapter so the footer reaches the list.
 */
package com.renvozo.diy.app.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.renvozo.diy.R;
import com.renvozo.diy.ResourceIds;
import com.renvozo.diy.widget.recyclerview.BaseRecyclerView;

public class RefreshRecyclerView extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {
    private BaseRecyclerView recyclerView;
    private LoadListener loadListener;
    private boolean loadEnable;
    private LoadMoreLayout loadMoreLayout;
    private int loadThreshold = 1;

    // 1: pull to refresh and load more, 2: pull to refresh only, 4: load more only, 8: neither
    private int refreshMode = 1;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RefreshRecyclerView);
        // Maps the XML enum to a mode: 1 becomes 2, 2 becomes 4, 3 becomes 8, and 0, any other
        // value or a missing attribute becomes 1.
        switch (a.getInt(0, 0)) {
            case 1:
                setRefreshMode(2);
                break;
            case 2:
                setRefreshMode(4);
                break;
            case 3:
                setRefreshMode(8);
                break;
            default:
                setRefreshMode(1);
                break;
        }
        a.recycle();
    }

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {
        setColorSchemeColors(getResources().getColor(R.color.meiyin_color_ff3267));

        // The inner list is built from the same attributes as this layout.
        recyclerView = new BaseRecyclerView(context, attrs);
        addView(recyclerView);
        // The footer is not added here as a child; setAdapter hands it to the adapter.
        loadMoreLayout = new LoadMoreLayout(context);

        recyclerView.getItemAnimator().setMoveDuration(0L);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (loadListener == null || !canLoadMore()) {
                    return;
                }

                int position = recyclerView.getLayoutManager().getPosition(view);
                int itemCount = recyclerView.getAdapter().getItemCount();
                // Example with loadThreshold 3 and 20 items: the child at position 17 gives 20 -
                // 17 = 3 and triggers. Requiring itemCount > loadThreshold stops a list no longer
                // than the threshold from firing at position 0.
                if (itemCount > loadThreshold && itemCount - position == loadThreshold) {
                    View bottomView = recyclerView.getLayoutManager().findViewByPosition(position - 1);
                    if (bottomView != null && bottomView.getBottom() >= 0) {
                        // not while loading, finished or without more data
                        if (loadMoreLayout.getCurrentState() != 3 &&
                                loadMoreLayout.getCurrentState() != 4 &&
                                loadMoreLayout.getCurrentState() != 5) {
                            // Moving to loading before the callback makes the state check above
                            // reject later attaches until the caller sets another state.
                            setStateLoading();
                            loadListener.onLoadMore();
                        }
                    }
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only idle or settling states are checked, so a finger still dragging never
                // triggers a load.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return;
                }
                if (loadListener == null || !canLoadMore()) {
                    return;
                }
                if (loadMoreLayout.getCurrentState() == 2
                        && isLastItemVisible()) {
                    setStateLoading();
                    loadListener.onLoadMore();
                } else if (loadMoreLayout.getCurrentState() == 5) {
                    setStateReadyToLoad();
                }
            }
        });
        setOnRefreshListener(this);
    }

    public void setLoadEnable(boolean loadEnable) {
        this.loadEnable = loadEnable;
    }

    public boolean canLoadMore() {
        // Load-more is allowed in modes 1 and 4; canTriggerLoad below gates pull-to-refresh in
        // modes 1 and 2.
        return loadEnable && (refreshMode == 1 || refreshMode == 4);
    }

    private boolean canTriggerLoad() {
        return loadEnable && (refreshMode == 1 || refreshMode == 2);
    }

    public BaseRecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Stores how many items from the end the attach listener fires; the scroll listener ignores
     * it.
     */
    public void setLoadListener(LoadListener loadListener, int loadThreshold) {
        this.loadThreshold = loadThreshold;
        this.loadListener = loadListener;
    }

    /**
     * Threshold 1 means the attach path fires when the last item attaches, e.g. position 9 of 10.
     */
    public void setOnRefreshListener(LoadListener loadListener) {
        setLoadListener(loadListener, 1);
    }

    public void setAdapter(RefreshAdapter adapter) {
        adapter.setLoadMoreView(loadMoreLayout);
        recyclerView.setAdapter(adapter);
    }

    public void setStateIdle() {
        loadMoreLayout.setCurrentState(1);
    }

    public void setStateReadyToLoad() {
        loadMoreLayout.setCurrentState(2);
    }

    public void setStateLoading() {
        loadMoreLayout.setCurrentState(3);
    }

    public void setStateFinished() {
        loadMoreLayout.setCurrentState(4);
    }

    public void setStateNoMore() {
        loadMoreLayout.setCurrentState(5);
    }

    public void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
        // Modes 4 and 8 disable the swipe gesture itself; modes 2 and 8 also reset the footer to
        // idle.
        setEnabled(refreshMode != 8 && refreshMode != 4);
        if (refreshMode == 2 || refreshMode == 8) {
            setStateIdle();
        }
    }

    @Override
    public boolean isRefreshing() {
        // A running load-more counts as refreshing, so callers that check this see either kind of
        // load as busy.
        return loadMoreLayout.getCurrentState() == 3 || super.isRefreshing();
    }

    public boolean isLastItemVisible() {
        boolean lastItemVisible = false;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int itemCount = layoutManager.getItemCount();
        int lastPos = itemCount - 1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int position = linearLayoutManager.findLastCompletelyVisibleItemPosition();
            // With an empty linear list lastPos is -1 and RecyclerView.NO_POSITION is -1, so this
            // returns true.
            if (position >= lastPos) {
                lastItemVisible = true;
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            int[] lastPositions = staggeredLayoutManager.findLastCompletelyVisibleItemPositions(null);
            // For staggered grids, any span whose last fully visible item is the last position is
            // enough. Other layout managers always give false.
            for (int position : lastPositions) {
                if (position == lastPos) {
                    lastItemVisible = true;
                    break;
                }
            }
        }
        return lastItemVisible;
    }

    public LoadMoreLayout getLoadMoreLayout() {
        return loadMoreLayout;
    }

    @Override
    public void onRefresh() {
        // Clearing loadEnable blocks both load-more and further refreshes until the caller calls
        // setLoadEnable(true). Without a listener or in modes 4 and 8, the spinner is stopped at
        // once.
        if (loadListener != null && canTriggerLoad()) {
            setLoadEnable(false);
            loadListener.onPullRefresh();
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        } else {
            setRefreshing(false);
        }
    }

    /**
     * onPullRefresh is called from onRefresh; onLoadMore is called from the attach and scroll
     * listeners.
     */
    interface LoadListener {
        void onPullRefresh();

        void onLoadMore();
    }
}
