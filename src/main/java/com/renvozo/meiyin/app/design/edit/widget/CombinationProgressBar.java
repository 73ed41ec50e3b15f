/*
 * Draws a circular progress ring: a faint full circle as the track, and over it a white
 * round-capped arc that sweeps clockwise from the top in proportion to a 0 to 100 value given to
 * setProgress. Both strokes use one width, read from the progressWidth attribute.
 */
package com.renvozo.meiyin.app.design.edit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DeviceUtil;

public class CombinationProgressBar extends View{

    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mLineWidth;

    private Paint mProgressPaint;

    private RectF mRectF;

    private int mProgress;

    public CombinationProgressBar(Context context){
        this(context, null);
    }

    public CombinationProgressBar(Context context , @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CombinationProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLinePaint.setColor(Color.parseColor("#4CFFFFFF"));
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CombinationProgressBar, defStyleAttr , defStyleAttr);
        // Falls back to 3 dp when the attribute is absent; both paints below use this same stroke
        // width.
        mLineWidth = array.getDimensionPixelSize(R.styleable.CombinationProgressBar_progressWidth, DeviceUtil.dip2px(3.0F));
        array.recycle();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(mLineWidth);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(Color.WHITE);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mLineWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the shorter side so the ring stays a circle, anchored at the top-left corner of a
        // non-square view.
        int size = Math.min(getWidth() , getHeight());
        int outerRadius = size / 2;
        int innerRadius = outerRadius - mLineWidth / 2;
        if(mRectF == null){
            mRectF = new RectF();
        }
        // Insetting by half the stroke keeps the arc inside the view, since a stroke is centred on
        // its path; the track circle uses the same inset radius so the two line up.
        mRectF.set(mLineWidth/2, mLineWidth/2, size - mLineWidth/2, size - mLineWidth/2);

        canvas.drawCircle(outerRadius, outerRadius, innerRadius, mLinePaint);
        // Example: progress 25 gives 0.25 × 360 = 90 degrees, a quarter arc from -90 (twelve
        // o'clock) round to three o'clock.
        int degree = (int) (mProgress / 100.0f * 360);
        canvas.drawArc(mRectF, -90, degree, false, mProgressPaint);
    }

    public void setProgress(int mProgress) {
        // Clamping keeps the sweep between 0 and 360 degrees whatever the caller passes.
        if(mProgress < 0){
            mProgress = 0;
        }else if(mProgress > 100){
            mProgress = 100;
        }
        this.mProgress = mProgress;
        invalidate();
    }
}
