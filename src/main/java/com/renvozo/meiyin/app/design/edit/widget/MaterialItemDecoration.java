/*
 * Paints light grey strips, each `spacing` wide, around the items of a grid RecyclerView to act as
 * dividers. On each draw it looks at every visible child and works out its column and whether it
 * sits in the last row. Last-row items stretch their strips to the parent's right edge. Other
 * items stop one spacing past their right side. Items in the first column also get a strip above
 * them, and items in the first row get one on the left. spacing and spanCount come from the
 * superclass.
 */
package com.renvozo.meiyin.app.design.edit.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.meiyin.util.decoration.RecyclerItemDecoration;

public class MaterialItemDecoration extends RecyclerItemDecoration {

    private Paint mPaint = new Paint();

    public MaterialItemDecoration(int space) {
        super(space);
        // Opaque light grey for all strips.
        mPaint.setColor(Color.argb(255, 226, 226, 226));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // A value of -1 means the span count is not yet known, so it is worked out from the parent
        // before any column arithmetic.
        if (spanCount == -1) {
            initSpanCount(parent);
        }

        int childCount = parent.getChildCount();
        int adapterItemCount = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Column index. For example, with 3 spans, position 7 is in column 1.
            int spanLine = position % spanCount;
            int bottom = 0;

            // Items in the same row as the final item are the last row, e.g. 10 items over 3 spans
            // gives position 9. Their right and bottom strips run to the parent's right edge.
            if (position / spanCount == (adapterItemCount - 1) / spanCount) {
                //最后一行列表项
                c.drawRect(child.getRight(), child.getTop(), parent.getWidth(), child.getBottom(), mPaint);
                // bottom holds the height of the strip below the child.
                bottom += spacing;
                c.drawRect(child.getLeft(), child.getBottom(), parent.getWidth(), child.getBottom() + bottom, mPaint);
                // A first-column item also covers the gap above it. That strip spans the row's
                // full width, so the horizontal line between rows has no breaks.
                if (spanLine == 0) {
                    //第一列项位置
                    c.drawRect(child.getLeft(), child.getTop() - spacing, parent.getWidth(), child.getTop(), mPaint);
                }
            } else {
                // In other rows, each strip reaches one spacing past the item's right side, so the
                // strips of neighbouring items meet.
                c.drawRect(child.getRight(), child.getTop(), child.getRight() + spacing, child.getBottom(), mPaint);
                bottom += spacing;
                c.drawRect(child.getLeft(), child.getBottom(), child.getRight() + spacing, child.getBottom() + bottom, mPaint);
                if (spanLine == 0) {
                    //第一列项位置
                    c.drawRect(child.getLeft(), child.getTop() - spacing, child.getRight() + spacing, child.getTop(), mPaint);
                }
            }

            // First-row items also draw a strip on their left side. The last item in that row
            // extends it one spacing lower; for example, with 3 spans that is position 2.
            if (position < spanCount) {
                //第一行
                bottom = position == spanCount - 1 ? spacing : 0;
                // The strip starts one spacing above the top so it also fills the corner.
                c.drawRect(child.getLeft() - spacing, child.getTop() - spacing, child.getLeft(), child.getBottom() + bottom, mPaint);
            }
        }
    }

}
