/*
 * Draws a round progress badge: a left-to-right gradient disc, a thin white ring around it, and an
 * arc in a third colour over the ring whose sweep follows setProgress. The bounds and paints are
 * built once, on the first draw, from that canvas's size.
 */
package com.renvozo.meiyin.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DimenUtil;

public class CircleOutlineProgressView extends View {

    private static final int OUTLINE_WIDTH = DimenUtil.dp2px(1);
    private RectF mRect;
    private float mProgress;
    private Paint mBackgroundPaint;
    private Paint mOutlinePaint;
    private Paint mProgressPaint;

    public CircleOutlineProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getColor(int colorResId) {
        return getResources().getColor(colorResId);
    }

    private void initPaintIfNeeded(Canvas canvas) {
        if (mRect != null) return;
        // The rect is inset by the outline width so the 1 dp stroke stays inside the view. mRect
        // also serves as the flag that the paints already exist.
        mRect = new RectF(OUTLINE_WIDTH, OUTLINE_WIDTH, canvas.getWidth() - OUTLINE_WIDTH,
                canvas.getHeight() - OUTLINE_WIDTH);

        // Background
        mBackgroundPaint = new Paint();
        // The gradient runs along x over the full canvas width, so the colour changes from left to
        // right and is clamped past the ends.
        Shader shader = new LinearGradient(0, 0, canvas.getWidth(), 0,
                getColor(R.color.meiyin_color_ff9292),  // colorStart
                getColor(R.color.meiyin_color_ff5c86),  // colorEnd
                Shader.TileMode.CLAMP); //平铺方式
        mBackgroundPaint.setShader(shader);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        // Outline
        mOutlinePaint = new Paint();
        mOutlinePaint.setColor(getColor(android.R.color.white));
        mOutlinePaint.setStrokeWidth(OUTLINE_WIDTH);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);

        // Progress
        mProgressPaint = new Paint();
        mProgressPaint.setColor(getColor(R.color.meiyin_color_ff3267));
        mProgressPaint.setStrokeWidth(OUTLINE_WIDTH);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initPaintIfNeeded(canvas);
        // Order matters: the fill comes first, then the full white ring, then the progress arc
        // painted over the ring.
        canvas.drawOval(mRect, mBackgroundPaint);
        canvas.drawArc(mRect, 0f, 360f, false, mOutlinePaint);
        // Progress is a fraction of a full turn, starting at 0°, the 3 o'clock point, and sweeping
        // clockwise: 0.25 gives 90°, a quarter ring ending at 6 o'clock.
        canvas.drawArc(mRect, 0f, mProgress * 360f, false, mProgressPaint);
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }
}
