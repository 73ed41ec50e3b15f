/*
 * Fills the view with a mask color and erases a hole in it: either a rectangle between two points,
 * or a circle whose diameter is the horizontal distance between them. The points must be set
 * before the first draw, because onDraw reads them unconditionally. None of the setters request a
 * redraw.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {
    private Paint maskPaint;
    private boolean isCutCircle;
    @ColorInt
    private int maskColor;
    private Point cutoutStart;
    private Point cutoutEnd;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        // DST_OUT removes destination pixels wherever this paint is opaque, so only the white
        // paint's alpha matters.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        maskPaint.setColor(Color.WHITE);
    }

    /**
     * Expects a color resource id and resolves it against the context straight away.
     */
    public void setMaskColor(@ColorRes int color) {
        this.maskColor = ContextCompat.getColor(this.getContext(), color);
    }

    public void setCutoutPoints(Point cutoutStart, Point cutoutEnd) {
        this.cutoutStart = cutoutStart;
        this.cutoutEnd = cutoutEnd;
    }

    public void setCutCircle(boolean isCutCircle) {
        this.isCutCircle = isCutCircle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(this.maskColor);
        if (isCutCircle) {
            // Only the x span and the start point matter. Example: a start of (100,200) and an end
            // x of 300 give radius 100, centered at (200,300); the end y is ignored.
            float radius = (cutoutEnd.x - cutoutStart.x) / 2f;
            canvas.drawCircle(cutoutStart.x + radius, cutoutStart.y + radius, radius, maskPaint);
        } else {
            canvas.drawRect(cutoutStart.x, cutoutStart.y, cutoutEnd.x, cutoutEnd.y, maskPaint);
        }
    }
}
