/*
 * Fills the whole view with a mask colour and cuts a transparent rectangle or circle out of it
 * between the two points given to setPoint. setMaskColor, setCutCircle and setPoint only store
 * state and do not invalidate, so a change shows on the next draw.
 */
package com.renvozo.meiyin.widget;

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

    @ColorInt
    private int mMaskColor;
    private Paint mCutPaint = new Paint();
    private Point mStartPoint;
    private Point mEndPoint;

    private boolean mIsCutCircle;


    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cut must erase only the mask, so the view draws into its own layer; without one a
        // hardware-accelerated window shows black through the hole.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mCutPaint.setAntiAlias(true);
        mCutPaint.setStyle(Paint.Style.FILL);
        // DST_OUT removes mask pixels where the shape is drawn, in proportion to the paint's
        // alpha, so the colour only needs to be opaque.
        mCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mCutPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mMaskColor stays 0, fully transparent, until setMaskColor is called.
        canvas.drawColor(mMaskColor);
        if (mIsCutCircle) {
            // The circle's size comes from the horizontal span alone, with startPoint as the
            // top-left of its bounding square: start (100, 200) and end (300, y) give radius 100
            // centred at (200, 300).
            final float radius = (mEndPoint.x - mStartPoint.x) / 2f;
            canvas.drawCircle(mStartPoint.x + radius, mStartPoint.y + radius, radius, mCutPaint);
        } else {
            canvas.drawRect(mStartPoint.x, mStartPoint.y, mEndPoint.x, mEndPoint.y, mCutPaint);
        }
    }

    public void setCutCircle(boolean isCutCircle) {
        mIsCutCircle = isCutCircle;
    }

    public void setMaskColor(@ColorRes int colorRes) {
        mMaskColor = ContextCompat.getColor(getContext(), colorRes);
    }

    /**
     * Both points must be set before the first draw, because onDraw reads them without a null
     * check; the Point objects are stored as given.
     */
    public void setPoint(Point startPoint, Point endPoint) {
        mStartPoint = startPoint;
        mEndPoint = endPoint;
    }
}
