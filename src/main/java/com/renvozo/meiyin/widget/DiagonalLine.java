/*
 * A view that draws one anti-aliased straight line across its bounds, corner to corner, in a fixed
 * resource color.
 */
package com.renvozo.meiyin.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DimenUtil;

public class DiagonalLine extends View {
    private Paint mPaint;
    public DiagonalLine(Context context) {
        this(context, null);
    }

    public DiagonalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(res.getColor(R.color.meiyin_color_fa8aa7));
        // The stroke width is set from DimenUtil.dp2px(0.5f), so the line thickness follows the
        // screen density.
        mPaint.setStrokeWidth(DimenUtil.dp2px(0.5f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The line runs from the bottom-left corner (0, height) to the top-right corner (width, 0)
        // and stretches with the view's size.
        canvas.drawLine(0, getHeight(), getWidth(), 0, mPaint);
    }
}
