/*
 * Draws a ring progress bar with optional tips text near the top of the ring and percentage text
 * near the bottom. Setters change the paints or stored values and then call invalidate. Those that
 * change geometry (stroke width, size ratio) also call updateRects. onSizeChanged records the view
 * size and builds outerRect, the square around the ring, and arcRect, the same square inset by
 * half the stroke. drawProgress paints the remaining arc first, then the done arc, then the two
 * texts positioned relative to outerRect. Progress is held as a ratio in progressRatio.
 * setProgress derives it from maxProgress, and setProgressBarRatio sets it directly.
 */
package com.renvozo.diy.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.library.util.display.DensityUtils;

/**
 * 圆形的进出度view，同时在圆内带一个百分比的文字。
 * 进度条的颜色，未完成进度条的颜色，进度条的宽度可以通过对应的setter设置。
 */

public class CircleProgressView extends View {
    private Paint progressPaint = null;
    private int progressColor = Color.parseColor("#E64466");
    private Paint restPaint = null;
    private int restColor = Color.parseColor("#4CFFFFFF");
    /**
     * Fraction of the ring that is done, 0..1; onDraw turns it into degrees.
     */
    private float progressRatio = 0.0f;
    /**
     * Degrees of the done arc and of the remaining arc, recomputed on each draw so they always add
     * up to 360.
     */
    private float progressSweep;
    private float restSweep;
    private int maxProgress = 100;

    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Kept in 0..1 by setCircleProgressRatioInMinSize.
     */
    private float minSizeRatio = 1.0f; // 取view的宽高与自定义的minSizeRatio的乘积作为边长进行绘制，最大为1
    /**
     * In edit mode the dp value is scaled by a fixed factor of 3 instead of by DensityUtils; the
     * constructor overrides this value with 4 dp.
     */
    private float strokeWidth = isInEditMode() ? 4 * 3f : DensityUtils.dpToPx(3.5f);

    private RectF outerRect = new RectF(); // 外边框
    private RectF arcRect = null; // 圆环的绘制区域

    private float startAngle = -90.0f; // 进度条绘制的起始角度
    private Paint percentPaint = null;
    private int percentColor = Color.parseColor("#D6FFFFFF");
    private float percentTextSize = isInEditMode() ? 20 * 3f : DensityUtils.dpToPx(20f);
    private String percentText = null;
    private float percentMarginBottom = isInEditMode() ? 26 * 3f : DensityUtils.dpToPx(26f);

    private Paint tipsPaint = null;
    private int tipsColor = Color.parseColor("#BDBDBD");
    private float tipsTextSize = isInEditMode() ? 12 * 3f : DensityUtils.dpToPx(12f);
    private String tipsText = null;
    private float tipsMarginTop = isInEditMode() ? 24 * 3f : DensityUtils.dpToPx(24f);

    private boolean tipsDisabled = false;
    /**
     * Reused by drawProgress to measure each text, so no Rect is allocated per frame.
     */
    private Rect textBounds = null;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        startAngle = -90;

        setMaxProgress(100);

        strokeWidth = isInEditMode() ? 4 * 3f : DensityUtils.dpToPx(4f);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        restPaint.setColor(restColor);
        restPaint.setStyle(Paint.Style.STROKE);
        restPaint.setStrokeWidth(strokeWidth);

        percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentPaint.setColor(percentColor);
        percentPaint.setTextSize(percentTextSize);
        percentPaint.setStyle(Paint.Style.FILL);

        tipsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipsPaint.setColor(tipsColor);
        tipsPaint.setTextSize(tipsTextSize);
        tipsPaint.setStyle(Paint.Style.FILL);

        setProgress(0);
    }

    public void setPercentTextSize(float size) {
        if (size < 0) {
            size = 0;
        }
        // The size is in dp, and negative values become 0 before conversion.
        percentTextSize = isInEditMode() ? size * 3f : DensityUtils.dpToPx(size);
        percentPaint.setTextSize(percentTextSize);
        invalidate();
    }

    /**
     * 设置提示文字大小
     */
    public void setProgressTipsTextSize(float size) {
        if (size < 0) {
            size = 0;
        }
        tipsTextSize = isInEditMode() ? size * 3f : DensityUtils.dpToPx(size);
        tipsPaint.setTextSize(tipsTextSize);
        invalidate();
    }

    /**
     * 设置提示文字
     */
    public void setProgressTipsText(String text) {
        tipsText = text;
        invalidate();
    }

    /**
     * 设置画出来的圆环的两端的样式
     */
    public void setProgressCirclePaintStrokeCap(Paint.Cap strokeCap) {
        progressPaint.setStrokeCap(strokeCap);
        invalidate();
    }

    /**
     * 设置圆环的宽度
     */
    public void setCirclePaintWidth(float width) {
        // A zero or negative width falls back to 4 dp. Both ring paints share the width, and
        // updateRects is needed because arcRect is inset by half of it.
        width = width <= 0 ? 4 : width;
        strokeWidth = isInEditMode() ? width * 3 : DensityUtils.dpToPx(width);
        progressPaint.setStrokeWidth(strokeWidth);
        restPaint.setStrokeWidth(strokeWidth);
        updateRects();
        invalidate();
    }

    /**
     * 设置圆环进度条颜色
     */
    public void setProgressCircleColor(int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(this.progressColor);
        invalidate();
    }

    /**
     * 设置圆环剩余进度条部分的颜色
     */
    public void setRestCircleColor(int restColor) {
        this.restColor = restColor;
        restPaint.setColor(this.restColor);
        invalidate();
    }

    /**
     * 决定绘制的圆的大小在任何一边的长度的比例
     */
    public void setCircleProgressRatioInMinSize(float ratio) {
        // Clamped to 0..1. At 0 the ring collapses to a point at the centre, and at 1 it uses the
        // full short side minus one dp.
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 1) {
            ratio = 1;
        }
        minSizeRatio = ratio;
        updateRects();
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateRects();
    }


    /**
     * Set the maximum progress to display.
     *
     * @param maxProgress The maximum progress to display.
     */
    public void setMaxProgress(final int maxProgress) {
        // Clears the drawn ratio, but not percentText, so the caller is expected to call
        // setProgress again. A max of 0 or less falls back to 100.
        progressRatio = 0;
        this.maxProgress = maxProgress > 0 ? maxProgress : 100;
        invalidate();
    }

    /**
     * 设置进度条绘制的起始角度
     */
    public void setProgressStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /**
     * 设置进度，同时更新百分比文字
     */
    public void setProgress(int progress) {
        // Clamped to 0..maxProgress before dividing, so the ratio stays in 0..1 and maxProgress is
        // never 0. With max 200 and progress 55, the ratio is 0.275 and the text is (int) 27.5 =
        // "27%".
        if (progress < 0) {
            progress = 0;
        } else if (progress > maxProgress) {
            progress = maxProgress;
        }
        progressRatio = (float) progress / maxProgress;
        percentText = "" + (int) (progressRatio * 100) + "%";
        invalidate();
    }

    /**
     * 直接设置进度条的百分比
     *
     * @param ratio 0-1
     */
    public void setProgressBarRatio(float ratio) {
        // Changes only the ring; the percentage text keeps its last value until setProgress or
        // setProgressBarText changes it.
        if (ratio < 0) {
            ratio = 0;
        } else if (ratio > 1) {
            ratio = 1;
        }
        this.progressRatio = ratio;
        invalidate();
    }

    /**
     * 设置百分比文字
     */
    public void setProgressBarText(String text) {
        // A null text is ignored and the previous text is kept; an empty string is stored, and
        // drawProgress then draws no percentage text.
        if (text != null) {
            percentText = text;
        }
        invalidate();
    }

    /**
     * 设置提示文字距圆环顶部的距离
     */
    public void setProgressTipsMarginTop(float marginTop) {
        // Converts the dp value with DensityUtils in every mode, unlike the size setters.
        marginTop = marginTop <= 0 ? 0 : marginTop;
        tipsMarginTop = DensityUtils.dpToPx(marginTop);
        invalidate();
    }

    /**
     * 设置百分比文字距圆环底部的距离
     */
    public void setPercentTextMarginBottom(float bottom) {
        bottom = bottom <= 0 ? 0 : bottom;
        percentMarginBottom = DensityUtils.dpToPx(bottom);
        invalidate();
    }

    /**
     * 设置是否隐藏文字
     */
    public void setDisableTips(boolean disable) {
        tipsDisabled = disable;
        invalidate();
    }

    private void updateRects() {
        if (outerRect == null) {
            outerRect = new RectF();
        }
        // One dp is removed from the short side before scaling. For a 300 x 200 view at density 2
        // with ratio 1, the diameter is 198, left is (300 - 198) / 2 = 51 and top is 1.
        float curMinSize = Math.min(viewWidth, viewHeight) - scaleByDensity(1);
        float diameter = curMinSize * minSizeRatio;
        outerRect.left = (viewWidth - diameter) / 2.0f;
        outerRect.right = outerRect.left + diameter;
        outerRect.top = (viewHeight - diameter) / 2.0f;
        outerRect.bottom = outerRect.top + diameter;
        if (arcRect == null) {
            arcRect = new RectF();
        }
        // A stroke is centred on its path, so insetting the arc by half the stroke width keeps the
        // whole ring inside outerRect.
        float curStrokeWidth = strokeWidth / 2.0f;
        arcRect.set(outerRect.left + curStrokeWidth, outerRect.top + curStrokeWidth,
                outerRect.right - curStrokeWidth, outerRect.bottom - curStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        drawProgress(canvas);
    }

    private void drawProgress(Canvas canvas) {
        // Fallback for a draw before onSizeChanged: the rect is built from the empty outerRect,
        // giving a zero-size ring.
        if (arcRect == null) {
            if (outerRect == null) {
                outerRect = new RectF();
            }
            float curStrokeWidth = strokeWidth / 2.0f;
            arcRect = new RectF(outerRect.left + curStrokeWidth, outerRect.top + curStrokeWidth,
                    outerRect.right - curStrokeWidth, outerRect.bottom - curStrokeWidth);
        }
        // Example with startAngle -90 and ratio 0.3: the done arc sweeps 108 degrees from -90, and
        // the rest arc starts at 18 and sweeps 252 degrees, closing the circle. The rest arc is
        // drawn first so that, where the stroke caps overlap, the done arc stays on top.
        progressSweep = progressRatio * 360;
        restSweep = 360 - progressSweep;
        canvas.drawArc(arcRect, startAngle + progressSweep, restSweep, false, restPaint);
        canvas.drawArc(arcRect, startAngle, progressSweep, false, progressPaint);

        // 禁用时不绘制文字
        if (tipsDisabled) {
            return;
        }
        if (textBounds == null) {
            textBounds = new Rect();
        }
        // TextUtils.isEmpty also returns true for null, so unset texts are skipped.
        if (!TextUtils.isEmpty(tipsText)) {
            tipsPaint.getTextBounds(tipsText, 0, tipsText.length(), textBounds);
            // Centres the measured text width within outerRect.
            float startX = outerRect.left + (outerRect.width() - textBounds.width()) / 2;
            // textBounds.top is negative (above the baseline), so subtracting it moves the
            // baseline down until the top of the glyphs sits tipsMarginTop below the ring's inner
            // edge.
            float startY = outerRect.top + strokeWidth + tipsMarginTop - textBounds.top;
            canvas.drawText(tipsText, startX, startY, tipsPaint);
        }
        if (!TextUtils.isEmpty(percentText)) {
            percentPaint.getTextBounds(percentText, 0, percentText.length(), textBounds);
            float startX = outerRect.left + (outerRect.width() - textBounds.width()) / 2;
            // Places the baseline so that the lowest glyph pixel, textBounds.bottom below the
            // baseline, sits percentMarginBottom above the ring's inner edge.
            float startY = outerRect.bottom - (percentMarginBottom + strokeWidth + textBounds.bottom);
            canvas.drawText(percentText, startX, startY, percentPaint);
        }
    }

    /**
     * Converts dp to pixels by truncation: 1 dp at density 2.625 gives (int) 2.625 = 2.
     */
    private int scaleByDensity(int unscaledNum){
        return (int) (getResources().getDisplayMetrics().density * unscaledNum);
    }
}
