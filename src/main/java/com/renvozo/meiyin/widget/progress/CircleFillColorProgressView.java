/*
 * Draws a circular indicator whose progress is shown as a filled pie wedge. The view is a full
 * circle in circleColor, with a white disc on top that is smaller by circleWidth in radius. A
 * fillColor wedge then sweeps clockwise from twelve o'clock by progress/100 of 360 degrees.
 * setProgress clamps the value and stores the ratio that onDraw reads, and onSizeChanged stores
 * the size and recomputes the square the wedge is drawn in.
 */
package com.renvozo.meiyin.widget.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DimenUtil;

public class CircleFillColorProgressView extends View {


    public static final int DEFAULT_MAX_PROGRESS = 100;
    /**
     * Ring thickness, 1dp through DimenUtil. The white disc radius and the wedge rect are both
     * reduced by it, so the wedge edge meets the inner edge of the ring.
     */
    float circleWidth = DimenUtil.dp2px(1.0f);
    private Paint mOutCirclePaint;
    private Paint mInnerCirclePaint;
    private Paint mProgressCirclePaint;
    private int mProgress;
    /**
     * Always progress/100, so 0 to 1 after setProgress clamps.
     */
    private float mProgressRatio; // 视觉进度百分比 [0,1]
    private int mViewWidth;
    private int mViewHeight;
    private RectF mCircleProgressDrawRectF; // 进度圆形区域
    private RectF mCircleProgressRectF; // 进度圆弧区域，基于 mCircleProgressDrawRectF 和 circleWidth 产生
    public CircleFillColorProgressView(Context context) {
        this(context, null);
    }
    public CircleFillColorProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public CircleFillColorProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mProgressRatio = 0.0f;
        mViewWidth = 0;
        mViewHeight = 0;
        // Missing attributes fall back to black for the ring and red for the fill; the array is
        // recycled only after both paints and the initial progress are set.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleFillColorProgressView);
        int cirleColor = typedArray.getColor(R.styleable.CircleFillColorProgressView_circleColor, Color.BLACK);
        int fillColor = typedArray.getColor(R.styleable.CircleFillColorProgressView_fillColor, Color.RED);

        mOutCirclePaint = new Paint();
        mOutCirclePaint.setColor(cirleColor);
        mOutCirclePaint.setDither(true);
        mOutCirclePaint.setAntiAlias(true);
        mOutCirclePaint.setStyle(Paint.Style.FILL);

        mInnerCirclePaint = new Paint();
        mInnerCirclePaint.setColor(Color.WHITE);
        mInnerCirclePaint.setAntiAlias(true);
        mInnerCirclePaint.setDither(true);
        mInnerCirclePaint.setStyle(Paint.Style.FILL);

        mProgressCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressCirclePaint.setColor(fillColor);
        mProgressCirclePaint.setStyle(Paint.Style.FILL);
        // Sets the ratio to 0 so a fresh view shows no wedge.
        setProgress(0);
        typedArray.recycle();
    }
    private void calculateBaseData() {
        // 计算进度的区域Rect
        if (mCircleProgressDrawRectF == null) {
            mCircleProgressDrawRectF = new RectF();
        }
        float circleRatioInMinSize = 1f;
        // Although named a radius, this holds the side of the centred square, which is the shorter
        // view dimension. For a 200x120 view it is 120, giving left 40, right 160, top 0 and
        // bottom 120.
        float circleRadius = Math.min(mViewWidth, mViewHeight) * circleRatioInMinSize;
        mCircleProgressDrawRectF.left = (mViewWidth - circleRadius) / 2;
        mCircleProgressDrawRectF.right = mCircleProgressDrawRectF.left + circleRadius;
        mCircleProgressDrawRectF.top = (mViewHeight - circleRadius) / 2;
        mCircleProgressDrawRectF.bottom = mCircleProgressDrawRectF.top + circleRadius;

        if (mCircleProgressRectF == null) {
            mCircleProgressRectF = new RectF();
        }
        // Shrinks the square by circleWidth on every side. The wedge radius becomes half the
        // shorter side minus circleWidth, the same radius as the white disc drawn in onDraw.
        mCircleProgressRectF.set(mCircleProgressDrawRectF.left + circleWidth,
                mCircleProgressDrawRectF.top + circleWidth,
                mCircleProgressDrawRectF.right - circleWidth,
                mCircleProgressDrawRectF.bottom - circleWidth);
    }
    public int getProgress() {
        return mProgress;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // In the layout editor nothing is drawn.
        if (isInEditMode()) {
            return;
        }
        // The outer circle fills the shorter side; the white circle drawn over it leaves a ring
        // circleWidth thick.
        float radius = Math.min(mViewWidth, mViewHeight) / 2.0f;
        canvas.drawCircle(mViewWidth / 2.0f, mViewHeight / 2.0f, radius, mOutCirclePaint);
        canvas.drawCircle(mViewWidth / 2.0f, mViewHeight / 2.0f, radius - circleWidth, mInnerCirclePaint);
        // 画圆弧进度
        if (mCircleProgressRectF == null) {
            // If drawing happens before onSizeChanged, the arc rect is built from a draw rect that
            // is still all zeros.
            if (mCircleProgressDrawRectF == null) {
                mCircleProgressDrawRectF = new RectF();
            }
            mCircleProgressRectF = new RectF(mCircleProgressDrawRectF.left + circleWidth, mCircleProgressDrawRectF.top + circleWidth,
                    mCircleProgressDrawRectF.right - circleWidth, mCircleProgressDrawRectF.bottom - circleWidth);
        }
        // 画进度扇形
        float progressSweepAngle = mProgressRatio * 360f;
        // -90 degrees is twelve o'clock and useCenter makes a pie wedge. Progress 25 gives ratio
        // 0.25, a 90 degree sweep, so the wedge covers the quarter from twelve to three o'clock.
        canvas.drawArc(mCircleProgressRectF, -90f, progressSweepAngle, true ,mProgressCirclePaint);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        calculateBaseData();
    }
    public void setProgress(int progress) {
        // Out-of-range input is clamped to [0, 100]: 150 becomes 100, a full disc, and -5 becomes
        // 0.
        if (progress < 0) {
            progress = 0;
        } else if (progress > DEFAULT_MAX_PROGRESS) {
            progress = DEFAULT_MAX_PROGRESS;
        }
        mProgress = progress;
        mProgressRatio = (float)progress / DEFAULT_MAX_PROGRESS;
        invalidate();
    }
}
