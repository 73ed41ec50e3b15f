/*
 * Gives RecyclerView items even spacing, with full spacing on outer edges and half on each side of
 * inner gaps, so two neighbours together make one full gap. Across the span axis the offsets
 * follow the item's span position; along the scroll axis they follow its adapter index. Span
 * count, orientation and whether the layout is staggered are read from the layout manager on first
 * use and cached in fields, so the decoration assumes the manager does not change afterwards. Any
 * manager that is not a grid counts as one span.
 */
package com.renvozo.meiyin.util.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * -1 means not yet computed; it is protected so subclasses can preset it or override
     * initSpanCount.
     */
    protected int spanCount = -1;
    protected int spacing;
    /**
     * Tri-state caches: -1 unknown, 0 false, 1 true.
     */
    private int isStaggered = -1;
    private int isHorizontal = -1;

    /**
     * 构建 Recycler 格子的间隔样式
     *
     * @param spacing 格子间距 以 pixel 单位
     */
    public RecyclerItemDecoration(final int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        if (spanCount == -1) {
            initSpanCount(parent);
        }
        final int index = parent.getChildAdapterPosition(view);
        final int count = parent.getAdapter().getItemCount();
        // Staggered layouts use the span index from the layout params, because items do not fill
        // spans in adapter order; grids use index % spanCount, which assumes each item takes one
        // span, e.g. 3 spans and index 7 give position 1.
        int position = isStaggered(parent) ?
                ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() :
                index % spanCount;

        // Both conditions hold only when spanCount is 1, as in a plain list; this branch sets all
        // four edges itself and returns, skipping the handle methods below.
        if (position == 0 && position == spanCount - 1) {
            if (isHorizontal(parent)) {
                outRect.top = outRect.bottom = spacing;
                // With an odd spacing, spacing / 2 truncates, e.g. spacing 9 gives 4 + 4 = 8
                // between neighbours but 9 at the ends.
                if (index == 0 && index == count - 1) {
                    outRect.left = outRect.right = spacing;
                } else if (index == 0) {
                    outRect.left = spacing;
                    outRect.right = spacing / 2;
                } else if (index == count - 1) {
                    outRect.left = spacing / 2;
                    outRect.right = spacing;
                } else {
                    outRect.left = outRect.right = spacing / 2;
                }
            } else {
                outRect.left = outRect.right = spacing;
                if (index == 0 && index == count - 1) {
                    outRect.top = outRect.bottom = spacing;
                } else if (index == 0) {
                    outRect.top = spacing;
                    outRect.bottom = spacing / 2;
                } else if (index == count - 1) {
                    outRect.top = spacing / 2;
                    outRect.bottom = spacing;
                } else {
                    outRect.top = outRect.bottom = spacing / 2;
                }
            }
            return;
        } else if (position == 0) {
            if (isHorizontal(parent)) {
                outRect.top = spacing;
                outRect.bottom = spacing / 2;
            } else {
                outRect.left = spacing;
                outRect.right = spacing / 2;
            }
        } else if (position == spanCount - 1) {
            if (isHorizontal(parent)) {
                outRect.top = spacing / 2;
                outRect.bottom = spacing;
            } else {
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        } else {
            if (isHorizontal(parent)) {
                outRect.top = outRect.bottom = spacing / 2;
            } else {
                outRect.left = outRect.right = spacing / 2;
            }
        }
        // The branches above set only the cross-axis edges; the scroll-axis edges are set by the
        // handle methods.
        if (isHorizontal(parent)) {
            handleHorizontalSpacing(outRect, parent, index, count);
        } else {
            handleVerticalSpacing(outRect, parent, index, count);
        }
    }

    protected void initSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else {
            spanCount = 1;
        }
    }

    private void handleHorizontalSpacing(Rect outRect, RecyclerView parent, int index, int count) {
        // The first spanCount indexes form the first column and get full leading spacing; the
        // trailing side is full only for indexes at or past count - spanCount, e.g. count 9 with 3
        // spans gives 6, 7 and 8, and never for staggered layouts.
        outRect.left = index < spanCount ? spacing : spacing / 2;
        outRect.right = isStaggered(parent) || index < count - spanCount ? spacing / 2 : spacing;
    }

    private void handleVerticalSpacing(Rect outRect, RecyclerView parent, int index, int count) {
        outRect.top = index < spanCount ? spacing : spacing / 2;
        // Same rule as the horizontal case, applied to top and bottom.
        outRect.bottom = isStaggered(parent) || index < count - spanCount ? spacing / 2 : spacing;
    }

    private boolean isHorizontal(RecyclerView parent) {
        if (isHorizontal == -1) {
            RecyclerView.LayoutManager layout = parent.getLayoutManager();
            int orientation;
            if (layout instanceof GridLayoutManager) {
                orientation = ((GridLayoutManager) layout).getOrientation();
            } else if (layout instanceof StaggeredGridLayoutManager) {
                orientation = ((StaggeredGridLayoutManager) layout).getOrientation();
            } else {
                // Any other manager is cast to LinearLayoutManager; its HORIZONTAL constant has
                // the same value as StaggeredGridLayoutManager.HORIZONTAL, so one comparison
                // serves all three.
                orientation = ((LinearLayoutManager) layout).getOrientation();
            }
            isHorizontal = orientation == StaggeredGridLayoutManager.HORIZONTAL ? 1 : 0;
        }
        return isHorizontal != 0;
    }

    private boolean isStaggered(RecyclerView recyclerView) {
        if (isStaggered == -1) {
            // Checked once and cached; a later layout manager swap is not noticed.
            if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                isStaggered = 1;
            } else {
                isStaggered = 0;
            }
        }
        return isStaggered != 0;
    }
}
