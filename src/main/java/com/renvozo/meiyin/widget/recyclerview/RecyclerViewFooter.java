/*
 * Keeps a footer view level with the end of a RecyclerView. attachTo must be called after the
 * RecyclerView has a linear, grid or staggered layout manager. It adds an item decoration, a
 * scroll listener and a child-attach listener. onLayout passes the footer's size plus margins to
 * the decoration, which reserves that much space after the last row of items. updateVisibility
 * hides the footer while the list is empty or its last item is off screen; otherwise it translates
 * the footer to the end edge of the last item. Touch gestures that the RecyclerView would
 * intercept are sent on to it, shifted by the footer's movement. LayoutManagerHelper hides the
 * differences between layout manager types.
 */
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
 * 位于 {@link RecyclerView} 的底部footer
 */
public class RecyclerViewFooter extends LinearLayout {

    /**
     * Footer offset recorded on a MOVE that the RecyclerView intercepted; onTouchEvent measures
     * later drift against it.
     */
    private int touchOffset;
    private boolean intercepting;
    private FooterListenerHelper scrollHelper;
    private LayoutManagerHelper layoutHelper;
    /**
     * Visibility asked for by callers; it is applied only while the footer is not hidden by list
     * position.
     */
    private int requestedVisibility = View.VISIBLE;
    /**
     * True when the list is empty or not scrolled to its end; set only by updateVisibility.
     */
    private boolean hidden = false;
    /**
     * Set by attachTo. Until then, onLayout and touch interception do nothing with the
     * RecyclerView.
     */
    private boolean attached;
    private boolean vertical; //方向：默认竖直(true)
    @Nullable
    private OnVisibilityChangedListener visibilityListener;

    public RecyclerViewFooter(Context context) {
        this(context, null);
    }

    public RecyclerViewFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public final void attachTo(@NonNull final RecyclerView recyclerView) {
        // Removes the previous helper's decoration and listeners so attaching again does not leave
        // them on the earlier RecyclerView.
        if (scrollHelper != null) {
            scrollHelper.removeDecoration();
            scrollHelper.removeScrollListener();
            scrollHelper.removeAttachListener();
        }
        scrollHelper = FooterListenerHelper.of(recyclerView);
        layoutHelper = LayoutManagerHelper.of(recyclerView.getLayoutManager());
        vertical = layoutHelper.isVertical();
        attached = true;
        scrollHelper.setDecoration(new FooterItemDecoration());
        scrollHelper.setScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateVisibility();
            }
        });
        scrollHelper.setAttachListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {//增加 View
                // Waits 100 ms after a child is attached, so the new child's position can settle
                // before the offsets and visibility are recomputed.
                recyclerView.postDelayed(() -> {
                    scrollHelper.invalidateDecorations();
                    updateVisibility();
                }, 100);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {// view 移除
                // Posted to the next message rather than run inline, so the recomputation happens
                // after the detach has finished.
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
        // The decoration reads layoutHelper and vertical through the outer instance, so swapping
        // them here is enough; the listeners stay as they are.
        layoutHelper = LayoutManagerHelper.of(layoutManager);
        vertical = layoutHelper.isVertical();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST 时不限制高度
        int usedSpec = heightMeasureSpec;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // Keeps the size but drops the limit, so footer content taller than the parent's offer
            // is measured at its full height.
            usedSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthMeasureSpec, usedSpec);
    }

    /**
     * Visibility change callback.
     */
    public interface OnVisibilityChangedListener {
        /**
         * @param visible {@code true} when the footer becomes visible, {@code false} when it gets hidden.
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
        // The listener compares the actual current visibility (super) with the new hidden state
        // before it is applied, so it fires only when the shown state flips.
        hidden = !scrollHelper.hasItems() || !layoutHelper.isAtEnd();
        if (visibilityListener != null) { // 有变化才回调
            if (super.getVisibility() == View.VISIBLE && hidden) {
                visibilityListener.onVisibilityChanged(false);
            } else if (super.getVisibility() != View.VISIBLE && !hidden) {
                visibilityListener.onVisibilityChanged(true);
            }
        }
        // Hiding uses INVISIBLE rather than GONE, so the footer keeps its measured size for the
        // decoration offsets.
        super.setVisibility(hidden ? INVISIBLE : requestedVisibility);
        if (!hidden) {
            int headerOffset = computeFooterOffset();
            // An offset of 0 leaves the previous translation in place.
            if (headerOffset != 0) {// 尾部被显示出来
                if (vertical) {
                    setTranslationY(headerOffset);
                } else {
                    setTranslationX(headerOffset);
                }
            }
        }
    }

    /**
     * Returns the end edge of the last item, in RecyclerView coordinates, used as the footer's
     * translation. For staggered grids it takes the largest bottom among the last visible item of
     * each span; missing views count as 0. Otherwise it uses the bottom (vertical) or right edge
     * of the last adapter position, or the RecyclerView's measured height when that item has no
     * view.
     */
    private int computeFooterOffset() {
        if (layoutHelper.staggeredManager != null) {
            int offset = 0;
            int[] positions = layoutHelper.staggeredManager.findLastVisibleItemPositions(null);
            for (int position : positions) {
                View bottomView = layoutHelper.staggeredManager.findViewByPosition(position);
                int temp = bottomView == null ? 0 : bottomView.getBottom();
                if (temp > offset) {
                    offset = temp;
                }
            }
            return offset;
        } else {
            int footerIndex = scrollHelper.recyclerView.getAdapter().getItemCount() - 1; // could be in linear and grid
            View bottomView =
                    scrollHelper.recyclerView.getLayoutManager().findViewByPosition(footerIndex);// 获取要被显示出来的 View.
            return bottomView != null ?
                    vertical ? bottomView.getBottom() : bottomView.getRight()
                    : scrollHelper.recyclerView.getMeasuredHeight();
        }
    }

    @Override
    public final void setVisibility(int visibility) {
        // The request is always stored. While the footer is hidden it is applied later by
        // updateVisibility, so callers cannot make an empty list show the footer.
        requestedVisibility = visibility;
        if (!hidden) {// 用来解决 无数据时的显隐.
            super.setVisibility(requestedVisibility);
        }
    }

    @Override
    public final int getVisibility() {
        // Reports the requested value, not the actual one; code here that needs the real state
        // calls super.getVisibility().
        return requestedVisibility;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Offsets are recomputed only when the footer's bounds change after attachTo.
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

        // The footer's full size including margins becomes the space the decoration reserves after
        // the last items, so the list can scroll far enough to show the footer.
        scrollHelper.applyOffsets(getHeight() + marginVertical, getWidth() + marginHorizontal);
        updateVisibility();
    }

    @Override
    @CallSuper
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Asks the RecyclerView whether it would take this gesture; if so, the footer takes it too
        // and relays it in onTouchEvent.
        intercepting = attached && scrollHelper.interceptTouch(ev);
        if (intercepting) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                int headerOffset = computeFooterOffset();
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
            // For example, if touchOffset was 500 and the footer's offset is now 460, the event is
            // shifted by 40 px along the scroll axis before the RecyclerView sees it.
            int headerOffset = computeFooterOffset();
            int offset = touchOffset - headerOffset;
            if (vertical) {
                offsetY = offset;
            } else {
                offsetX = offset;
            }
            MotionEvent event = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(),
                    ev.getAction(), ev.getX() - offsetX, ev.getY() - offsetY, ev.getMetaState());
            scrollHelper.handleTouch(event);
            // Returns false even after forwarding; the RecyclerView handles the gesture.
            return false;
        }
        return super.onTouchEvent(ev);
    }


    private void checkLayoutManager(RecyclerView recyclerView) {
        // Throws when the RecyclerView has no layout manager at this point.
        if (recyclerView.getLayoutManager() == null) {
            throw new IllegalStateException("Be sure to attach RecyclerViewHeader after setting your RecyclerView's LayoutManager.");
        }
    }

    /**
     * Adds the footer's size as spacing after the items in the final row, so the content ends
     * where the footer begins. The sizes come from onLayout through applyOffsets.
     */
    private class FooterItemDecoration extends RecyclerView.ItemDecoration {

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
            int footerSpan = layoutHelper.getFooterSpan();
            int viewPosition = parent.getChildLayoutPosition(view);
            // Example: a linear list with 20 items has footerSpan 1, so only position 19 gets the
            // spacing. A 3-column default grid gives positions 17 to 19.
            int footerStartPosition = parent.getAdapter().getItemCount() - footerSpan;

            // staggered grid needs more refined calculations
            boolean correctPosition = viewPosition >= footerStartPosition; // 原数据简单的把 view 的位置要大于等于 footer 的位置
            // In a staggered grid, items in the last span positions count only if they reach the
            // lowest bottom edge among the last visible items, so shorter columns get no spacing.
            if (correctPosition && layoutHelper.staggeredManager != null) {
                int offset = 0;
                int[] positions = layoutHelper.staggeredManager.findLastVisibleItemPositions(null);
                for (int position : positions) {
                    View bottomView = layoutHelper.staggeredManager.findViewByPosition(position);
                    int temp = bottomView == null ? 0 : bottomView.getBottom();
                    if (temp > offset) {
                        offset = temp;
                    }
                }
                correctPosition = view.getBottom() >= offset;
            }
            // Only one axis gets spacing: vertical lists get verticalOffset, horizontal ones get
            // horizontalOffset.
            int topItemOffset = correctPosition && vertical ? verticalOffset : 0; // 前提是 vertical
            int leftItemOffset = correctPosition && !vertical ? horizontalOffset : 0;

            // 反向布局时偏移加在起始一侧
            if (layoutHelper.isReverseLayout()) {
                outRect.top = topItemOffset;
                outRect.left = leftItemOffset;
            } else {
                outRect.bottom = topItemOffset;
                outRect.right = leftItemOffset;
            }
        }
    }

    /**
     * Helps to manage the {@link RecyclerView}.
     */

    private static class FooterListenerHelper {

        @NonNull private final RecyclerView recyclerView;
        private RecyclerView.OnScrollListener scrollListener;
        private FooterItemDecoration decoration;
        private RecyclerView.OnChildAttachStateChangeListener attachListener;

        private FooterListenerHelper(@NonNull RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public static FooterListenerHelper of(@NonNull RecyclerView recyclerView) {
            return new FooterListenerHelper(recyclerView);
        }

        private void applyOffsets(final int verticalOffset, final int horizontalOffset) {
            if (decoration != null) {
                decoration.setVerticalOffset(verticalOffset);
                decoration.setHorizontalOffset(horizontalOffset);
                // Posted so the invalidation happens after the current layout pass, not during
                // onLayout.
                recyclerView.post(this::invalidateDecorations);
            }
        }

        private void invalidateDecorations() {
            // RecyclerView rejects invalidating decorations while it is computing a layout, so
            // that case is skipped.
            if (!recyclerView.isComputingLayout()) {
                recyclerView.invalidateItemDecorations();
            }
        }

        private boolean hasItems() {
            return recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() != 0;
        }

        private void setDecoration(final RecyclerViewFooter.FooterItemDecoration listener) {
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
         * Any Throwable from the RecyclerView is printed and treated as "not intercepted" (or "not
         * handled" below), so the footer's own touch handling continues.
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
            // GridLayoutManager extends LinearLayoutManager, so grids land in linearManager.
            // Layout managers of any other type throw.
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

        /**
         * Linear and grid managers count as at the end when the last visible position is the last
         * item. Staggered managers count as at the end when any span shows the last item.
         */
        private boolean isAtEnd() {
            if (linearManager != null) {
                return linearManager.findLastVisibleItemPosition() == linearManager.getItemCount() - 1;
            } else {
                int footerIndex = staggeredManager.getItemCount() - 1;
                int[] lastVisibleItemPositions = staggeredManager.findLastVisibleItemPositions(null);
                for (int position : lastVisibleItemPositions) {
                    if (position == footerIndex) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Number of trailing positions that count as the footer row. An exact GridLayoutManager
         * with the default lookup gives the span count. With a custom lookup, it counts back over
         * at most spanCount items until their spans fill a row. Example: 3 spans and 10 items,
         * where item 9 spans 2 and item 8 spans 1: the total reaches 3 after two items, so the
         * result is 2. An exact LinearLayoutManager gives 1, staggered gives its span count, and
         * subclasses of the linear types give 0.
         */
        private int getFooterSpan() {
            if (linearManager != null && linearManager.getClass() == GridLayoutManager.class) {
                int footerSpan = 0;
                GridLayoutManager manager = (GridLayoutManager) linearManager;
                int gridSpanCount = manager.getSpanCount(); // 列
                if (manager.getSpanSizeLookup() instanceof GridLayoutManager.DefaultSpanSizeLookup) {
                    footerSpan = gridSpanCount;
                } else {
                    int itemCount = linearManager.getItemCount();
                    int spanSearch = 0;
                    for (int i = itemCount - 1; i >= Math.max(0, itemCount - gridSpanCount); i--) { //count backwards
                        spanSearch += manager.getSpanSizeLookup().getSpanSize(i);
                        footerSpan++;
                        if (spanSearch >= gridSpanCount) {
                            break;
                        }
                    }
                }
                return footerSpan;
            } else if (linearManager != null && linearManager.getClass() == LinearLayoutManager.class) {
                return 1;
            } else {
                return staggeredManager != null ? staggeredManager.getSpanCount() : 0;
            }
        }

        /**
         * With reverse layout the list ends at the top or left, so the decoration puts the spacing
         * on that side.
         */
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
