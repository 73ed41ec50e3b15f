/*
 * Draws a round pie-style progress indicator. It paints a disc in the border color, then a white
 * disc 1 dp smaller, then a wedge in the progress color that grows clockwise from the top.
 * setProgress clamps the value to 0..100 and stores it as a fraction. onSizeChanged builds the
 * square drawing area that the wedge uses.
 */
package com.renvozo.diy.widget.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.diy.util.DensityUtil;
import com.renvozo.diy.ResourceIds;

public class CircleFillColorProgressView extends View {

    /**
     * Progress as 0..1, set only by setProgress; onDraw multiplies it by 360 to get the wedge
     * angle.
     */
    private float progressFraction = 0.0f;

    private int viewWidth = 0;
    private int viewHeight = 0;

    private RectF outerRect; // 外边框
    private RectF arcRect; // 进度扇形的绘制区域
    /**
     * Gap in pixels between the outer border disc and both the white disc and the wedge, so a 1 dp
     * ring of border color stays visible.
     */
    float strokePadding = DensityUtil.dpToPx(1.0f);
    private int progress;

    public CircleFillColorProgressView(Context context) {
        this(context, null);
    }

    public CircleFillColorProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleFillColorProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 of the styled attributes is read as the border color (default black) and index 1
        // as the progress color (default red).
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CircleFillColorProgressView);
        int borderColor = a.getColor(0, Color.BLACK);
        int progressColor = a.getColor(1, Color.RED);
        circlePaint = new Paint();
        circlePaint.setColor(borderColor);
        circlePaint.setDither(true);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true);
        whitePaint.setDither(true);
        whitePaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(progressColor);
        arcPaint.setStyle(Paint.Style.FILL);

        // Starts the view at 0 so a freshly inflated view draws no wedge.
        setProgress(0);
        a.recycle();
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateRects();
    }


    private Paint circlePaint;
    private Paint whitePaint;
    private Paint arcPaint;


    /**
     * Out-of-range input is clamped rather than rejected: -5 becomes 0 and 130 becomes 100. For 45
     * the fraction is 0.45, and onDraw sweeps 0.45 * 360 = 162 degrees.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        this.progress = progress;

        progressFraction = (float) progress / 100;
        invalidate();
    }

    private void updateRects() {
        if (outerRect == null) {
            outerRect = new RectF();
        }
        // Uses the shorter side so the circle fits. For a 200 x 120 view the diameter is 120, left
        // is (200 - 120) / 2 = 40 and top is 0, so the square is centred.
        float diameter = Math.min(viewWidth, viewHeight) * 1.0f;
        outerRect.left = (viewWidth - diameter) / 2.0f;
        outerRect.right = outerRect.left + diameter;
        outerRect.top = (viewHeight - diameter) / 2.0f;
        outerRect.bottom = outerRect.top + diameter;
        if (arcRect == null) {
            arcRect = new RectF();
        }
        arcRect.set(outerRect.left + strokePadding, outerRect.top + strokePadding,
                outerRect.right - strokePadding, outerRect.bottom - strokePadding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        // Same centre and radius as outerRect, so the discs line up with the wedge drawn inside
        // arcRect.
        float radius = Math.min(viewWidth, viewHeight) / 2f;
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius, circlePaint);
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, radius - strokePadding, whitePaint);
        // If the view is drawn before onSizeChanged has run, the rects are still empty, so the
        // wedge is built from zero bounds instead of dereferencing null.
        if (arcRect == null) {
            if (outerRect == null) {
                outerRect = new RectF();
            }
            arcRect = new RectF(outerRect.left + strokePadding, outerRect.top + strokePadding,
                    outerRect.right - strokePadding, outerRect.bottom - strokePadding);
        }
        float progressSweep = progressFraction * 360;
        // -90 degrees is twelve o'clock, and sweeps run clockwise; useCenter true closes the arc
        // through the centre, giving a filled wedge rather than a ring segment.
        canvas.drawArc(arcRect, -90, progressSweep, true, arcPaint);

    }

    public int getProgress() {
        return progress;
    }
}
