/*
 * Draws a thin divider along the top edge of each visible row whose adapter position is from 1 up
 * to one below the template count, so lines fall only between template rows. The template count is
 * read from the shared adapter on every draw.
 */
package com.renvozo.meiyin.app.template.decoration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.app.template.adapter.GoodsListAdapter;

/**
 * 模版列表项之间的分割线
 */
public class TemplateGoodsItemDecoration extends RecyclerView.ItemDecoration {
    private Paint mPaint = new Paint();
    private float mMargin = EventRecord.dip2px(18.0f);
    private GoodsListAdapter mAdapter;

    public TemplateGoodsItemDecoration(GoodsListAdapter adapter) {
        // Alpha 51 of 255 gives a faint line about 20 percent opaque, and the stroke is 0.5 dp
        // converted to pixels.
        mPaint.setColor(Color.argb(51, 133, 140, 171));
        mPaint.setStrokeWidth(EventRecord.dip2px(0.5f));
        mAdapter = adapter;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != 0 && position < mAdapter.getTemplateCount()) {
                // The line is inset by the 18 dp margin on both sides of the parent width.
                c.drawLine(mMargin, child.getTop(), parent.getWidth() - mMargin, child.getTop(), mPaint);
            }
        }
    }

}
