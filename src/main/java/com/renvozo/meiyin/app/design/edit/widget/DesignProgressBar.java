/*
 * Draws a circular progress ring: a full circle in a base colour, with a round-capped arc in the
 * progress colour on top. The stroke width and both colours come from styled attributes, each with
 * a default. setProgress clamps the value to 0..100 and invalidates the view. onDraw then turns
 * that value into a sweep that starts at the top and runs clockwise.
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

public class DesignProgressBar extends View {

    private Paint mProgressPaint;
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mProgress;
    private int mLineWidth;

    public DesignProgressBar(Context context) {
        this(context, null);
    }

    public DesignProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DesignProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DesignProgressBar, defStyleAttr, defStyleAttr);
        // The stroke width falls back to 3dp. Both paints use this width, so the ring and the arc
        // line up exactly.
        mLineWidth = ta.getDimensionPixelSize(R.styleable.DesignProgressBar_progressWidth, DeviceUtil.dip2px(3.0F));
        int baseColor = ta.getColor(R.styleable.DesignProgressBar_baseColor, Color.parseColor("#4CFFFFFF"));
        int progressColor = ta.getColor(R.styleable.DesignProgressBar_progressColor, Color.WHITE);
        // The TypedArray must be recycled after its values are read, so all attributes are read
        // before this call.
        ta.recycle();

        mLinePaint.setColor(baseColor);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(mLineWidth);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(progressColor);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mLineWidth);
        // Only the progress paint has a round cap, so the arc's ends are rounded. The base is a
        // closed circle, so a cap has no effect on it.
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Bounding oval for the arc. It is created on the first draw from the square side and the
     * stroke width, then reused.
     */
    private RectF mRectF;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The ring fits the smaller side and is anchored at the top-left.
        int size = Math.min(getWidth(), getHeight());
        // The radius is inset by half the stroke so the stroke stays inside the square. For
        // example, size 100 and width 6 give r = 47.
        int r = (size / 2) - (mLineWidth / 2);

        if (mRectF == null) {
            mRectF = new RectF(mLineWidth / 2, mLineWidth / 2, size - (mLineWidth / 2), size - (mLineWidth / 2));
        }
        canvas.drawCircle(size / 2, size / 2, r, mLinePaint);

        // For example, progress 25 gives 0.25 * 360 = 90 degrees. The result is truncated to a
        // whole degree.
        int sweep = (int) (((float) mProgress / 100) * 360);
        // A start angle of -90 is twelve o'clock, and a positive sweep runs clockwise.
        canvas.drawArc(mRectF, -90, sweep, false, mProgressPaint);
    }

    public void setProgress(int progress) {
        // Clamping keeps the sweep between 0 and 360 degrees.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        this.mProgress = progress;
        invalidate();
    }
}
