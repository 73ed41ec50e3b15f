package com.renvozo.meiyin.widget.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 位于 {@link RecyclerView} 的顶部header，随列表一起滚动
 */
public class RecyclerViewHeader extends LinearLayout {

    /**
     * Header offset captured when a MOVE is intercepted. onTouchEvent shifts forwarded events by
     * how far the header has moved since then.
     */
    private int touchOffset;
    private boolean intercepting;
    private HeaderListenerHelper scrollHelper;
    private LayoutManagerHelper layoutHelper;
    /**
     * The caller's requested visibility is kept apart from the computed hidden state. It is
     * applied only while the header is not hidden.
     */
    private int requestedVisibility = View.VISIBLE;
    private boolean hidden = false;
    private boolean attached;
    private boolean vertical; //方向：默认竖直(true)
    @Nullable
    private OnVisibilityChangedListener visibilityListener;

    public RecyclerViewHeader(Context context) {
        this(context, null);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * Needs the RecyclerView's layout manager already set. A null manager, or one that is neither
     * linear, grid nor staggered, fails in LayoutManagerHelper.of with IllegalArgumentException.
     * Calling again replaces the decoration and listeners instead of adding duplicates. vertical
     * is read only here.
     */
    public final void attachTo(@NonNull final RecyclerView recyclerView) {
        if (scrollHelper != null) {
            scrollHelper.removeDecoration();
            scrollHelper.removeScrollListener();
            scrollHelper.removeAttachListener();
        }
        scrollHelper = HeaderListenerHelper.of(recyclerView);
        layoutHelper = LayoutManagerHelper.of(recyclerView.getLayoutManager());
        vertical = layoutHelper.isVertical();
        attached = true;
        scrollHelper.setDecoration(new HeaderItemDecoration());
        scrollHelper.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateVisibility();
            }
        });
        scrollHelper.setAttachListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {//增加 View
                // Refreshes are posted rather than run inside the callback. Additions wait 100 ms,
                // while removals only wait for the next message.
                recyclerView.postDelayed(() -> {
                    scrollHelper.invalidateDecorations();
                    updateVisibility();
                }, 100);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {// view 移除
                recyclerView.post(() -> {
                    scrollHelper.invalidateDecorations();
                    updateVisibility();
                });
            }
        });
        checkLayoutManager(recyclerView);
    }

    /**
     * Follows a layout manager that replaced the one seen by attachTo.
     */
    public final void resetLayoutManager(@NonNull RecyclerView.LayoutManager layoutManager) {
        layoutHelper = LayoutManagerHelper.of(layoutManager);
        vertical = layoutHelper.isVertical();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST 时不限制高度
        int usedSpec = heightMeasureSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            usedSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthMeasureSpec, usedSpec);
    }

    /**
     * Visibility change callback.
     */
    public interface OnVisibilityChangedListener {
        /**
         * @param visible {@code true} when the header becomes visible, {@code false} when it gets hidden.
         */
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Set the visibility change callback.
     *
     * @param listener visibility change callback.
     */
    public void setOnVisibilityChangedListener(@Nullable OnVisibilityChangedListener listener) {
        this.visibilityListener = listener;
    }


    public boolean isHidden() {
        return hidden;
    }

    private void updateVisibility() {
        // Hidden when the adapter is missing or empty, or when the first item is not visible.
        hidden = !scrollHelper.hasItems() || !layoutHelper.isAtStart();
        // The callback fires only on a real transition. It compares the actual view visibility
        // before it is updated below.
        if (visibilityListener != null) { // 有变化才回调
            if (super.getVisibility() == View.VISIBLE && hidden) {
                visibilityListener.onVisibilityChanged(false);
            } else if (super.getVisibility() != View.VISIBLE && !hidden) {
                visibilityListener.onVisibilityChanged(true);
            }
        }
        // INVISIBLE rather than GONE, so the header keeps its size for the offsets computed in
        // onLayout.
        super.setVisibility(hidden ? INVISIBLE : requestedVisibility);
        if (!hidden) {
            // Moves the header so that it ends where the first item starts. For example, a first
            // item starting at -100 px with a 300 px header gives translationY -400.
            int headerOffset = computeHeaderOffset();
            if (vertical) {
                setTranslationY(headerOffset);
            } else {
                setTranslationX(headerOffset);
            }
        }
    }

    /**
     * The header ends where the first adapter item starts: its top, or its left edge when
     * horizontal, minus the space the decoration reserves for the header. When that item is not
     * laid out, the header is moved out of sight.
     */
    private int computeHeaderOffset() {
        View topView = scrollHelper.recyclerView.getLayoutManager().findViewByPosition(0);
        if (topView == null) {
            return vertical ? -getHeight() : -getWidth();
        }
        return vertical ? topView.getTop() - scrollHelper.getVerticalOffset()
                : topView.getLeft() - scrollHelper.getHorizontalOffset();
    }

    @Override
    public final void setVisibility(int visibility) {
        requestedVisibility = visibility;
        if (!hidden) {// 用来解决 无数据时的显隐.
            super.setVisibility(requestedVisibility);
        }
    }

    @Override
    public final int getVisibility() {
        return requestedVisibility;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Offsets are recomputed only when the bounds changed and only after attachTo.
        if (!changed || !attached) {
            return;
        }

        int marginHorizontal = 0;
        int marginVertical = 0;
        if (getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams layoutParams = ((MarginLayoutParams) getLayoutParams());
            marginVertical = layoutParams.topMargin + layoutParams.bottomMargin;
            marginHorizontal = layoutParams.leftMargin + layoutParams.rightMargin;
        }

        // The header size plus its margins is the space reserved before the first items. For
        // example, height 120 with margins 8 and 8 reserves 136 px.
        scrollHelper.applyOffsets(getHeight() + marginVertical, getWidth() + marginHorizontal);
        updateVisibility();
    }

    @Override
    @CallSuper
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The RecyclerView gets the first chance at touches over the header, so a drag there
        // scrolls the list.
        intercepting = attached && scrollHelper.interceptTouch(ev);
        if (intercepting) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                int headerOffset = computeHeaderOffset();
                touchOffset = headerOffset;
            }
        }
        return intercepting || super.onInterceptTouchEvent(ev);
    }

    @Override
    @CallSuper
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        if (intercepting) {
            float offsetY = 0;
            float offsetX = 0;
            int headerOffset = computeHeaderOffset();
            // For example, touchOffset -100 and a current offset of -150 give 50, so a y of 40 is
            // forwarded as -10. Returning false leaves the event unconsumed by the header itself.
            int offset = touchOffset - headerOffset;
            if (vertical) {
                offsetY = offset;
            } else {
                offsetX = offset;
            }
            MotionEvent event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
                    ev.getAction(), ev.getX() - offsetX, ev.getY() - offsetY, ev.getMetaState());
            scrollHelper.handleTouch(event);
            return false;
        }
        return super.onTouchEvent(ev);
    }


    private void checkLayoutManager(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager() == null) {
            throw new IllegalStateException("Be sure to attach RecyclerViewHeader after setting your RecyclerView's LayoutManager.");
        }
    }

    /**
     * Adds the header's size before the first row, or after it when the layout is reversed, so
     * the translated header has space of its own.
     */
    private class HeaderItemDecoration extends RecyclerView.ItemDecoration {

        private int horizontalOffset;
        private int verticalOffset;

        public void setHorizontalOffset(int horizontalOffset) {
            this.horizontalOffset = horizontalOffset;
        }

        public void setVerticalOffset(int verticalOffset) {
            this.verticalOffset = verticalOffset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // For example, a grid of 3 columns gives offsets to positions 0, 1 and 2.
            boolean correctPosition = parent.getChildLayoutPosition(view) < layoutHelper.getHeaderSpan();
            int topItemOffset = correctPosition && vertical ? verticalOffset : 0;
            int leftItemOffset = correctPosition && !vertical ? horizontalOffset : 0;

            // 反向布局时偏移加在末尾一侧
            if (layoutHelper.isReverseLayout()) {
                outRect.bottom = topItemOffset;
                outRect.right = leftItemOffset;
            } else {
                outRect.top = topItemOffset;
                outRect.left = leftItemOffset;
            }
        }
    }

    /**
     * Helps to manage the {@link RecyclerView}.
     */

    private static class HeaderListenerHelper {

        @NonNull private final RecyclerView recyclerView;
        private RecyclerView.OnScrollListener scrollListener;
        private HeaderItemDecoration decoration;
        private RecyclerView.OnChildAttachStateChangeListener attachListener;

        private HeaderListenerHelper(@NonNull RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public static HeaderListenerHelper of(@NonNull RecyclerView recyclerView) {
            return new HeaderListenerHelper(recyclerView);
        }

        private void applyOffsets(final int verticalOffset, final int horizontalOffset) {
            if (decoration != null) {
                decoration.setVerticalOffset(verticalOffset);
                decoration.setHorizontalOffset(horizontalOffset);
                recyclerView.post(this::invalidateDecorations);
            }
        }

        private int getVerticalOffset() {
            return decoration == null ? 0 : decoration.verticalOffset;
        }

        private int getHorizontalOffset() {
            return decoration == null ? 0 : decoration.horizontalOffset;
        }

        private void invalidateDecorations() {
            // invalidateItemDecorations throws IllegalStateException during layout, so the call is
            // skipped then.
            if (!recyclerView.isComputingLayout()) {
                recyclerView.invalidateItemDecorations();
            }
        }

        private boolean hasItems() {
            return recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0;
        }

        private void setDecoration(final RecyclerViewHeader.HeaderItemDecoration listener) {
            removeDecoration();
            decoration = listener;
            recyclerView.addItemDecoration(decoration);
        }

        private void removeDecoration() {
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
                decoration = null;
            }
        }

        private void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
            removeScrollListener();
            this.scrollListener = scrollListener;
            recyclerView.addOnScrollListener(this.scrollListener);
        }

        private void removeScrollListener() {
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
                scrollListener = null;
            }
        }

        private void setAttachListener(RecyclerView.OnChildAttachStateChangeListener attachListener) {
            removeAttachListener();
            this.attachListener = attachListener;
            recyclerView.addOnChildAttachStateChangeListener(this.attachListener);
        }

        private void removeAttachListener() {
            if (attachListener != null) {
                recyclerView.removeOnChildAttachStateChangeListener(attachListener);
                attachListener = null;
            }
        }

        /**
         * Any Throwable from the RecyclerView is printed and treated as not intercepted.
         * handleTouch does the same and returns false.
         */
        private boolean interceptTouch(MotionEvent event) {
            try {
                return recyclerView.onInterceptTouchEvent(event);
            } catch (Throwable reportedBug) {
                reportedBug.printStackTrace();
                return false;
            }
        }

        private boolean handleTouch(MotionEvent event) {
            try {
                return recyclerView.onTouchEvent(event);
            } catch (Throwable reportedBug) {
                reportedBug.printStackTrace();
                return false;
            }
        }
    }

    private static class LayoutManagerHelper {
        @Nullable private LinearLayoutManager linearManager;
        @Nullable private StaggeredGridLayoutManager staggeredManager;

        private LayoutManagerHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
            if (layoutManager instanceof LinearLayoutManager) {
                linearManager = (LinearLayoutManager) layoutManager;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                linearManager = null;
                staggeredManager = (StaggeredGridLayoutManager) layoutManager;
            } else {
                throw new IllegalArgumentException("Currently RecyclerViewHeader supports only LinearLayoutManager and GridLayoutManager.");
            }
        }

        public static LayoutManagerHelper of(@NonNull RecyclerView.LayoutManager layoutManager) {
            return new LayoutManagerHelper(layoutManager);
        }

        private boolean isAtStart() {
            if (linearManager != null) {
                return linearManager.findFirstVisibleItemPosition() == 0;
            } else {
                int[] firstVisibleItemPositions = staggeredManager.findFirstVisibleItemPositions(null);
                for (int position : firstVisibleItemPositions) {
                    if (position == 0) {
                        return true;
                    }
                }
                return false;
            }
        }

        private int getHeaderSpan() {
            // The first row of a grid holds spanCount items with the default lookup; otherwise the
            // leading items are counted until their span sizes fill one row.
            if (linearManager instanceof GridLayoutManager) {
                GridLayoutManager manager = (GridLayoutManager) linearManager;
                int gridSpanCount = manager.getSpanCount();
                if (manager.getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup) {
                    return gridSpanCount;
                }
                int headerSpan = 0;
                int spanSearch = 0;
                for (int i = 0, itemCount = linearManager.getItemCount(); i < itemCount && i < gridSpanCount; i++) {
                    spanSearch += manager.getSpanSizeLookup().getSpanSize(i);
                    headerSpan++;
                    if (spanSearch >= gridSpanCount) {
                        break;
                    }
                }
                return headerSpan;
            } else if (linearManager != null) {
                return 1;
            } else {
                // One header item per staggered span.
                return staggeredManager != null ? staggeredManager.getSpanCount() : 0;
            }
        }

        private boolean isReverseLayout() {
            if (linearManager != null) {
                return linearManager.getReverseLayout();
            }
            return staggeredManager != null && staggeredManager.getReverseLayout();
        }

        private boolean isVertical() {
            if (linearManager != null) {
                return linearManager.getOrientation() == LinearLayoutManager.VERTICAL;
            }
            return staggeredManager != null && staggeredManager.getOrientation() == StaggeredGridLayoutManager.VERTICAL;
        }
    }
}
