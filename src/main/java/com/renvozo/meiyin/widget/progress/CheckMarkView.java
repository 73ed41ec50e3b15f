/*
 * Animates a white check mark drawn as two strokes, start to middle and then middle to end, at
 * fixed fractions of the view's width and height. start runs a 300 ms decelerating animator whose
 * fraction becomes mProgress. Each change invalidates the view, so onDraw extends the strokes.
 * reset puts progress back to 0, which draws nothing.
 */
package com.renvozo.meiyin.widget.progress;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.renvozo.meiyin.util.DimenUtil;

public class CheckMarkView extends View {

    /**
     * The stroke width is converted from 3 dp once, when the class loads.
     */
    private final static int STROKE_WIDTH = DimenUtil.dp2px(3);

    // 打钩的动画开始点在整个View的 xPercent 和 yPercent 处
    private final static float START_POINT[] = {0.314f, 0.52f};
    // 打钩的动画中间点在整个View的 xPercent 和 yPercent 处
    private final static float MIDDLE_POINT[] = {0.45f, 0.65f};
    // 打钩的动画结束点在整个View的 xPercent 和 yPercent 处
    private final static float END_POINT[] = {0.704f, 0.365f};
    // 中间点的进度
    private final static double MIDDLE_PROGRESS = Math.hypot(MIDDLE_POINT[0] - START_POINT[0],
            MIDDLE_POINT[1] - START_POINT[1]) / (Math.hypot(MIDDLE_POINT[0] - START_POINT[0],
            MIDDLE_POINT[1] - START_POINT[1])
            + Math.hypot(END_POINT[0] - MIDDLE_POINT[0], END_POINT[1] - MIDDLE_POINT[1]));

    //开始画勾的动画
    private ValueAnimator mCheckMarkAnimator;
    private FloatEvaluator mEvaluator = new FloatEvaluator();
    //当前改变的进度
    private float mProgress;
    private Paint mPaint;

    public CheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCheckMarkAnimator = ValueAnimator.ofFloat(0, 1f).setDuration(300);
        mCheckMarkAnimator.setInterpolator(new DecelerateInterpolator());
        // getAnimatedFraction feeds mProgress, which onDraw reads as 0 to 1 along the whole tick.
        mCheckMarkAnimator.addUpdateListener((v) -> CheckMarkView.this.setProgress(v.getAnimatedFraction()));
    }

    private int getColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    /**
     * The paint is created on the first draw and reused by every later draw.
     */
    private void initPaintIfNeeded() {
        // 已初始化则直接返回
        if (mPaint != null) return;
        mPaint = new Paint();
        mPaint.setColor(getColor(android.R.color.white));
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
    }

    private void setProgress(final float progress) {
        mProgress = progress;
        invalidate();
    }

    public boolean isRunning() {
        return mCheckMarkAnimator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 初始化 Paint
        initPaintIfNeeded();
        // In the layout editor mProgress is forced to 100, and both min(1, ...) clamps turn that
        // into a full tick. Outside the editor, progress 0 skips drawing.
        if (isInEditMode()) {
            mProgress = 100;
        } else if (mProgress == 0) {
            return;
        }

        // 画第一条边
        float progress1 = (float) Math.min(1f, mProgress / MIDDLE_PROGRESS);
        // MIDDLE_PROGRESS is the first stroke's share of the total length in unit coordinates,
        // about 0.188 of 0.570, or 0.33. The first stroke grows over progress 0 to 0.33, so at
        // progress 0.165 progress1 is 0.5 and the line ends halfway to the middle point.
        float middleX = canvas.getWidth()
                * mEvaluator.evaluate(progress1, START_POINT[0], MIDDLE_POINT[0]);
        float middleY = canvas.getHeight()
                * mEvaluator.evaluate(progress1, START_POINT[1], MIDDLE_POINT[1]);

        canvas.drawLine(canvas.getWidth() * START_POINT[0],
                canvas.getHeight() * START_POINT[1], middleX, middleY, mPaint);
        // 画第二条边
        if (mProgress > MIDDLE_PROGRESS) {
            // The second stroke uses the remaining 0.67 of progress, mapped to 0..1: at progress
            // 0.665, (0.665 − 0.33) / 0.67 ≈ 0.5.
            float progress2 = (float) Math.min(1f, (mProgress - MIDDLE_PROGRESS)
                    / (1 - MIDDLE_PROGRESS));
            float finalX = canvas.getWidth()
                    * mEvaluator.evaluate(progress2, MIDDLE_POINT[0], END_POINT[0]);
            float finalY = canvas.getHeight()
                    * mEvaluator.evaluate(progress2, MIDDLE_POINT[1], END_POINT[1]);
            canvas.drawLine(canvas.getWidth() * MIDDLE_POINT[0],
                    canvas.getHeight() * MIDDLE_POINT[1], finalX, finalY, mPaint);
        }
    }

    public void reset() {
        setProgress(0);
    }

    public void start() {
        mCheckMarkAnimator.start();
    }
}
