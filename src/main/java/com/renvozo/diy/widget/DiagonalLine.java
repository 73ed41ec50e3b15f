/*
 * Draws one antialiased half-dp line in a fixed color resource, from the view's bottom-left corner
 * to its top-right corner.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.diy.R;
import com.renvozo.diy.util.DensityUtil;

public class DiagonalLine extends View {
    private Paint linePaint;

    public DiagonalLine(Context context) {
        this(context, null);
    }

    public DiagonalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    private void initPaint(Context context) {
        Resources res = context.getResources();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(res.getColor(R.color.meiyin_color_fa8aa7));
        // Converted from dp so the line keeps the same physical thickness on every screen density.
        linePaint.setStrokeWidth(DensityUtil.dpToPx(0.5f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width and height are read on each draw, so the line follows resizes; y grows downward,
        // which makes (0, height) the bottom-left corner.
        canvas.drawLine(0, getHeight(), getWidth(), 0, linePaint);
    }
}
