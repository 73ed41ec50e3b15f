/*
 * Draws a ring progress bar made of two arcs that share one inset rect, a remaining-track arc and
 * a progress arc. It can also draw a tips text near the top of the circle and a percentage or
 * custom label near the bottom. Setters clamp their input, store it and invalidate, and onDraw
 * derives both sweep angles from mProgressRatio on every draw. onSizeChanged and the setters for
 * paint width and size ratio recompute the rects, so the arcs are placed only after the view has
 * been sized. mMaxProgress serves only to turn an integer progress, or an offset plus a fraction,
 * into the ratio.
 */
package com.renvozo.meiyin.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.library.util.locale.EventRecord;

public class CircleProgressView extends View {

    public static final int DEFAULT_MAX_PROGRESS = 100;

    private static final float DEFAULT_PAINT_WIDTH = 4f;
    private static final float DEFAULT_START_ANGLE = -90f;

    private Paint mProgressCirclePaint = null;
    private int mProgressCircleColor = Color.parseColor("#E64466");

    private Paint mRestCirclePaint = null;
    private int mRestCircleColor = Color.parseColor("#4CFFFFFF");

    private int mMaxProgress; // 进度条设定满的数标，默认：100
    private float mProgressRatio; // 视觉进度百分比 [0,1]

    private float mProgressSweepAngle; // 当前进度角度
    private float mRestSweepAngle; // 剩余进度角度

    private int mViewWidth;
    private int mViewHeight;
    /**
     * Fraction of the shorter side, less 1dp, used as the circle's diameter; the setter keeps it
     * in [0, 1].
     */
    private float mCircleProgressRatioInMinSize;
    private float mCirclePaintWidth;
    private RectF mCircleProgressDrawRectF; // 进度圆形区域
    private RectF mCircleProgressRectF; // 进度圆弧区域，基于 mCircleProgressDrawRectF 和 mCirclePaintWidth 产生
    private float mProgressStartAngle; // 进度起始角

    private Paint mPercentTextPaint;
    private int mPercentTextColor; // 字体颜色
    private float mPercentTextSize; // 字体大小
    private String mPercentText;
    private float mPercentMarginBottom;

    private Paint mProcessTipsPaint;
    private int mProcessTipsTextColor; // 字体颜色
    private float mProcessTipsTextSize; // 字体大小
    private String mProcessTipsText;
    private float mProcessTipsMarginTop;
    /**
     * When true, onDraw returns right after the arcs, so neither text is drawn.
     */
    private boolean mDisableTips;

    /**
     * A single Rect, created on the first draw, is reused to measure both texts.
     */
    private Rect mProcessTextRect;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mMaxProgress = 100;
        mProgressRatio = 0.0f;
        mViewWidth = 0;
        mViewHeight = 0;
        mCircleProgressRatioInMinSize = 1.0f;
        mCirclePaintWidth = isInEditMode() ? 12f : EventRecord.dip2fpx(3.5f);
        mCircleProgressDrawRectF = new RectF();
        mCircleProgressRectF = null;

        mProgressStartAngle = DEFAULT_START_ANGLE;

        mPercentTextPaint = null;
        mPercentTextColor = Color.parseColor("#D6FFFFFF");
        mPercentTextSize = isInEditMode() ? 60f : EventRecord.dip2fpx(20f);
        mPercentText = null;
        mPercentMarginBottom = isInEditMode() ? 78f : EventRecord.dip2fpx(26f);

        mProcessTipsPaint = null;
        mProcessTipsTextColor = Color.parseColor("#BDBDBD");
        mProcessTipsTextSize = isInEditMode() ? 36f : EventRecord.dip2fpx(12f);
        mProcessTipsText = null;
        mProcessTipsMarginTop = isInEditMode() ? 72f : EventRecord.dip2fpx(24f);
        mDisableTips = false;


        mProcessTextRect = null;

        mProgressStartAngle = DEFAULT_START_ANGLE;

        // 进度最大值设定
        setMaxProgress(100);
        // 进度条宽度
        mCirclePaintWidth = !isInEditMode() ? EventRecord.dip2fpx(4f) : 12f;
        // 画上面的圆圈
        mProgressCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both arcs are stroked with mCirclePaintWidth. calculateBaseData insets the arc rect by
        // half of that width so the whole stroke stays inside the draw rect.
        mProgressCirclePaint.setColor(mProgressCircleColor);
        mProgressCirclePaint.setStyle(Paint.Style.STROKE);
        mProgressCirclePaint.setStrokeWidth(mCirclePaintWidth);

        // 画背景圆圈
        mRestCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRestCirclePaint.setColor(mRestCircleColor);
        mRestCirclePaint.setStyle(Paint.Style.STROKE);
        mRestCirclePaint.setStrokeWidth(mCirclePaintWidth);

        // 画百分比
        mPercentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPercentTextPaint.setColor(mPercentTextColor);
        mPercentTextPaint.setTextSize(mPercentTextSize);
        mPercentTextPaint.setStyle(Paint.Style.FILL);

        // 画文字提示
        mProcessTipsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProcessTipsPaint.setColor(mProcessTipsTextColor);
        mProcessTipsPaint.setTextSize(mProcessTipsTextSize);
        mProcessTipsPaint.setStyle(Paint.Style.FILL);

        // Also sets mPercentText to "0%".
        setProgress(0);

    }

    private void calculateBaseData() {
        // 计算进度的区域Rect
        if (mCircleProgressDrawRectF == null) {
            mCircleProgressDrawRectF = new RectF();
        }
        // For a 300x200 view at density 2 with ratio 1, the diameter is 198, the draw rect is 51,1
        // to 249,199, and an 8px stroke insets the arc rect to 55,5 to 245,195.
        float circleRadius = (Math.min(mViewWidth, mViewHeight) - dip2px(1)) * mCircleProgressRatioInMinSize;
        mCircleProgressDrawRectF.left = (mViewWidth - circleRadius) / 2;
        mCircleProgressDrawRectF.right = mCircleProgressDrawRectF.left + circleRadius;
        mCircleProgressDrawRectF.top = (mViewHeight - circleRadius) / 2;
        mCircleProgressDrawRectF.bottom = mCircleProgressDrawRectF.top + circleRadius;

        if (mCircleProgressRectF == null) {
            mCircleProgressRectF = new RectF();
        }
        float halfPaintWidth = mCirclePaintWidth / 2;
        mCircleProgressRectF.set(mCircleProgressDrawRectF.left + halfPaintWidth,
                mCircleProgressDrawRectF.top + halfPaintWidth,
                mCircleProgressDrawRectF.right - halfPaintWidth,
                mCircleProgressDrawRectF.bottom - halfPaintWidth);
    }

    /**
     * The product is truncated toward zero by the int cast.
     */
    private int dip2px(int dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    // 绘制圆形进度条
    @Override
    protected void onDraw(Canvas canvas) {

        if (isInEditMode()) {
            return;
        }

        // If drawing happens before any size change, the arc rect is built from the draw rect
        // created in the constructor, which is still all zeros.
        if (mCircleProgressRectF == null) {
            if (mCircleProgressDrawRectF == null) {
                mCircleProgressDrawRectF = new RectF();
            }

            float halfPaintWidth = mCirclePaintWidth / 2;
            mCircleProgressRectF = new RectF(mCircleProgressDrawRectF.left + halfPaintWidth,
                    mCircleProgressDrawRectF.top + halfPaintWidth,
                    mCircleProgressDrawRectF.right - halfPaintWidth,
                    mCircleProgressDrawRectF.bottom - halfPaintWidth);
        }

        // At ratio 0.3 the progress sweep is 108 degrees and the rest sweep is 252, starting at
        // -90 + 108 = 18. The two arcs together cover the whole circle without overlapping.
        mProgressSweepAngle = mProgressRatio * 360;
        mRestSweepAngle = 360 - mProgressSweepAngle;

        // The track is drawn first, so the progress arc and its stroke cap paint over it.
        canvas.drawArc(mCircleProgressRectF, mProgressStartAngle + mProgressSweepAngle, mRestSweepAngle, false,
                mRestCirclePaint);

        canvas.drawArc(mCircleProgressRectF, mProgressStartAngle, mProgressSweepAngle, false,
                mProgressCirclePaint);

        if (mDisableTips) {
            return;
        }
        // Draw Text
        if (mProcessTextRect == null) {
            mProcessTextRect = new Rect();
        }

        if (!TextUtils.isEmpty(mProcessTipsText)) {
            mProcessTipsPaint.getTextBounds(mProcessTipsText, 0, mProcessTipsText.length(), mProcessTextRect);

            // Centres the text horizontally within the draw rect.
            float drawTipX = mCircleProgressDrawRectF.left + ((mCircleProgressDrawRectF.width() - mProcessTextRect.width()) / 2);
            // Bounds.top is negative above the baseline. Subtracting it puts the text's top edge
            // mProcessTipsMarginTop below the inner edge of the stroke at the top of the ring.
            float drawTipY = mCircleProgressDrawRectF.top + mCirclePaintWidth + mProcessTipsMarginTop - mProcessTextRect.top;
            canvas.drawText(mProcessTipsText, drawTipX, drawTipY, mProcessTipsPaint);

        }

        if (!TextUtils.isEmpty(mPercentText)) {
            mPercentTextPaint.getTextBounds(mPercentText, 0, mPercentText.length(), mProcessTextRect);

            float drawTextX = mCircleProgressDrawRectF.left + ((mCircleProgressDrawRectF.width() - mProcessTextRect.width())
                    / 2);

            // Bounds.bottom is the extent below the baseline. The text's lowest pixel therefore
            // sits mPercentMarginBottom plus one stroke width above the bottom of the draw rect.
            float drawTextY = mCircleProgressDrawRectF.bottom - (mPercentMarginBottom + mCirclePaintWidth + mProcessTextRect.bottom);

            canvas.drawText(mPercentText, drawTextX, drawTextY, mPercentTextPaint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewWidth = w;
        mViewHeight = h;

        calculateBaseData();
    }

    /**
     * A non-positive width falls back to 4. The arc rect's inset depends on the width, so both
     * paints are updated and the rects recomputed.
     */
    public void setCirclePaintWidth(float width) {
        if (width <= 0) {
            width = DEFAULT_PAINT_WIDTH;
        }
        mCirclePaintWidth = isInEditMode() ? width * 3f : EventRecord.dip2fpx(width);
        mProgressCirclePaint.setStrokeWidth(mCirclePaintWidth);
        mRestCirclePaint.setStrokeWidth(mCirclePaintWidth);
        calculateBaseData();
        invalidate();
    }
    /**
     * Clamped to [0, 1]. The rects are recomputed immediately, as in the paint width setter.
     */
    public void setCircleProgressRatioInMinSize(float ratio) {
        float safeRatio = ratio;
        if (safeRatio < 0) {
            safeRatio = 0f;
        } else if (safeRatio > 1) {
            safeRatio = 1f;
        }
        mCircleProgressRatioInMinSize = safeRatio;
        calculateBaseData();
        invalidate();
    }

    public void setDisableTips(boolean disableTips) {
        mDisableTips = disableTips;
        invalidate();
    }

    /**
     * Resets the ratio to 0 but leaves mPercentText unchanged. A non-positive max becomes 100,
     * which keeps the division in setProgress from dividing by zero.
     */
    public void setMaxProgress(int progress) {
        mProgressRatio = 0;
        mMaxProgress = progress <= 0 ? DEFAULT_MAX_PROGRESS : progress;
        invalidate();
    }


    public void setPercentTextMarginBottom(float marginBottom) {
        float safeMarginBottom = marginBottom;
        // Negative or zero margins become 0; this setter has no edit-mode branch, unlike the
        // text-size setters.
        if (safeMarginBottom <= 0) {
            safeMarginBottom = 0;
        }
        mPercentMarginBottom = EventRecord.dip2fpx(safeMarginBottom);
        invalidate();
    }

    public void setPercentTextSize(float textSize) {
        float safeSize = textSize;
        // A negative size becomes 0; in edit mode the value is multiplied by 3 instead of
        // converted.
        if (safeSize < 0) {
            safeSize = 0;
        }
        mPercentTextSize = isInEditMode() ? safeSize * 3f : EventRecord.dip2fpx(safeSize);
        mPercentTextPaint.setTextSize(mPercentTextSize);
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamps to [0, mMaxProgress] and truncates the percentage. With max 200 and progress 75,
        // the ratio is 0.375 and the text is "37%".
        if (progress < 0) {
            progress = 0;
        } else if (progress > mMaxProgress) {
            progress = mMaxProgress;
        }
        mProgressRatio = (float) progress / mMaxProgress;
        mPercentText = ((int) (mProgressRatio * 100)) + "%";
        invalidate();
    }

    /**
     * Changes only the arcs; the label keeps its current text.
     */
    public void setProgressBarRatio(float ratio) {
        float safeRatio = ratio;
        if (safeRatio < 0) {
            safeRatio = 0f;
        } else if (safeRatio > 1) {
            safeRatio = 1f;
        }
        mProgressRatio = safeRatio;
        invalidate();
    }

    public void setProgressBarText(String text) {
        // A null text is ignored, but the view is still invalidated.
        if (text != null) {
            mPercentText = text;
        }
        invalidate();
    }

    public void setProgressCircleColor(int color) {
        mProgressCircleColor = color;
        mProgressCirclePaint.setColor(mProgressCircleColor);
        invalidate();
    }

    public void setProgressCirclePaintStrokeCap(Paint.Cap cap) {
        mProgressCirclePaint.setStrokeCap(cap);
        invalidate();
    }

    public void setProgressRatio(float ratio, String text, int offsetProgress) {
        float safeRatio = ratio;
        if (safeRatio < 0) {
            safeRatio = 0f;
        } else if (safeRatio > 1) {
            safeRatio = 1f;
        }
        // A negative offset uses the clamped ratio directly, derives the label from it and ignores
        // text. Otherwise the ratio becomes (offset + fraction) / max: with max 10, offset 3 and
        // ratio 0.5 it is 0.35, and the label changes only when text is non-null.
        if (offsetProgress < 0) {
            mProgressRatio = safeRatio;
            mPercentText = ((int) (mProgressRatio * 100)) + "%";
        } else {
            mProgressRatio = (offsetProgress + safeRatio) / mMaxProgress;
            if (text != null) {
                mPercentText = text;
            }
        }
        invalidate();
    }
//开始角度
    public void setProgressStartAngle(float startAngle) {
        // Given in degrees, with -90 at twelve o'clock. Both arcs start from this angle, so
        // rotating it moves the whole ring.
        mProgressStartAngle = startAngle;
        invalidate();
    }

    public void setProgressTipsMarginTop(float marginTop) {
        float safeMarginTop = marginTop;
        if (safeMarginTop <= 0) {
            safeMarginTop = 0;
        }
        mProcessTipsMarginTop = EventRecord.dip2fpx(safeMarginTop);
        invalidate();
    }

    /**
     * A null or empty text hides the tips, since onDraw checks it with TextUtils.isEmpty.
     */
    public void setProgressTipsText(String text) {
        mProcessTipsText = text;
        invalidate();
    }

    public void setProgressTipsTextSize(float textSize) {
        float safeSize = textSize;
        if (safeSize < 0) {
            safeSize = 0;
        }
        mProcessTipsTextSize = isInEditMode() ? safeSize * 3f : EventRecord.dip2fpx(safeSize);
        mProcessTipsPaint.setTextSize(mProcessTipsTextSize);
        invalidate();
    }

    public void setRestCircleColor(int color) {
        mRestCircleColor = color;
        mRestCirclePaint.setColor(mRestCircleColor);
        invalidate();
    }

}
