/*
 * Spaces the grid items that follow the template rows of a goods list. Items alternate between a
 * left slot and a right slot by their distance from the template count. Each slot gets the wide
 * side margin on its outer edge and the narrow middle margin on its inner edge. A bottom gap is
 * added except on the final row.
 */
package com.renvozo.meiyin.app.template.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.app.template.adapter.GoodsListAdapter;

public class GoodsItemDecoration extends RecyclerView.ItemDecoration {
    private GoodsListAdapter mAdapter;
    /**
     * Pixel values are converted from 20, 19 and 8 dp when the decoration is created.
     */
    private int bottom = EventRecord.dip2px(20.0f), side = EventRecord.dip2px(19.0f), middle = EventRecord.dip2px(8.0f);

    public GoodsItemDecoration(GoodsListAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int index = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        // Positions up to and including the template count keep the zero offsets set by super.
        // Example with 3 templates: position 4 gives offset 1, which is odd and so the left slot;
        // position 5 gives offset 2, which is even and so the right slot.
        if (index > mAdapter.getTemplateCount()) {
            if ((index - mAdapter.getTemplateCount()) % 2 == 0) {
                // An even-offset item fills the right slot, so it is on the last row only if it is
                // the very last item.
                if (index == mAdapter.getItemCount() - 1) {
                    outRect.set(middle, 0, side, 0);
                } else {
                    outRect.set(middle, 0, side, bottom);
                }
            } else {
                // An odd-offset item is on the last row if it is the last or second-to-last item,
                // because its right-slot partner may follow it.
                if (index >= mAdapter.getItemCount() - 2) {
                    outRect.set(side, 0, middle, 0);
                } else {
                    outRect.set(side, 0, middle, bottom);
                }
            }
        }
    }

}
