/*
 * Shows a bitmap behind a centered crop box of fixed aspect ratio and lets the user drag it and
 * pinch-zoom it. All display state is a scale and a translation, rebuilt into bitmapMatrix by
 * updateMatrix after every change. fitBitmap resets that state whenever a bitmap or a layout
 * change arrives. The crop box comes from layoutClipBox and is empty until the view has a size,
 * and every transform step skips or clamps against it. Callers read cropRect, the scale and the
 * matrix to map the box back onto bitmap pixels.
 */
package com.renvozo.library.account.photocrop.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 证件照裁剪：图片可拖动和缩放，裁剪框按比例居中，框外加半透明遮罩。
 * 图片的显示变换只有缩放（getBitmapScale）和平移（getBitmapMatrix 把原点映射到的位置）。
 */
public class AccountSdkPhotoCropView extends View {
    /**
     * In this ARGB value the alpha byte 0x99 is 153 of 255, about 60 percent black over the area
     * outside the box.
     */
    private static final int MASK_COLOR = 0x99000000;

    private Bitmap bitmap;
    private final Matrix bitmapMatrix = new Matrix();
    private float bitmapScale = 1f;
    private float translateX;
    private float translateY;

    /**
     * The ratio is width divided by height and sets the box height from its width in
     * layoutClipBox.
     */
    private float clipBoxRatio = 1.5851852f;
    private float clipBoxRadius;
    private int clipBoxPadding;
    /**
     * The rectangle is in view coordinates and stays empty until onSizeChanged gives the view a
     * positive size.
     */
    private final RectF cropRect = new RectF();

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public AccountSdkPhotoCropView(Context context) {
        this(context, null);
    }

    public AccountSdkPhotoCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountSdkPhotoCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maskPaint.setColor(MASK_COLOR);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        // The frame stroke and the default padding are 2dp and 20dp converted to pixels with the
        // display density.
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
        clipBoxPadding = (int) (20 * getResources().getDisplayMetrics().density);
        // Pinch steps go to scaleBy, which keeps the point under the fingers fixed on screen.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /** 裁剪框宽高比 */
    public void setClipBoxRatio(float ratio) {
        // Zero or a negative ratio is ignored, so layoutClipBox never divides by zero or flips the
        // box.
        if (ratio > 0) {
            clipBoxRatio = ratio;
            layoutClipBox();
        }
    }

    /** 裁剪框圆角半径（像素） */
    public void setClipBoxRadius(float radius) {
        clipBoxRadius = Math.max(0f, radius);
        invalidate();
    }

    /** 裁剪框与控件左右边缘的距离（像素） */
    public void setClipBoxPadding(int padding) {
        clipBoxPadding = Math.max(0, padding);
        layoutClipBox();
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        fitBitmap();
    }

    /** 裁剪框在控件中的位置 */
    public RectF getCropRect() {
        // A copy is returned, so callers cannot move the live box.
        return new RectF(cropRect);
    }

    public float getBitmapScale() {
        return bitmapScale;
    }

    public Matrix getBitmapMatrix() {
        return new Matrix(bitmapMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutClipBox();
    }

    /**
     * The box first takes the full width minus the padding on both sides. If it would then be
     * taller than the height allows, height becomes the limit. Example: in a 1080x1920 view with
     * 40px padding and ratio 1.585, the box is 1000 by about 630.9 with top near 644.6. In a
     * 1920x600 view it is capped at a height of 520 and a width of about 824.3.
     */
    private void layoutClipBox() {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float boxWidth = w - 2f * clipBoxPadding;
        float boxHeight = boxWidth / clipBoxRatio;
        if (boxHeight > h - 2f * clipBoxPadding) {
            boxHeight = h - 2f * clipBoxPadding;
            boxWidth = boxHeight * clipBoxRatio;
        }
        float left = (w - boxWidth) / 2f;
        float top = (h - boxHeight) / 2f;
        cropRect.set(left, top, left + boxWidth, top + boxHeight);
        // Each relayout refits the bitmap, so pan and zoom are reset when the view size changes.
        fitBitmap();
    }

    /** 缩放到刚好盖住裁剪框，并居中 */
    private void fitBitmap() {
        if (bitmap == null || cropRect.isEmpty()) {
            invalidate();
            return;
        }
        bitmapScale = Math.max(cropRect.width() / bitmap.getWidth(), cropRect.height() / bitmap.getHeight());
        translateX = cropRect.centerX() - bitmap.getWidth() * bitmapScale / 2f;
        translateY = cropRect.centerY() - bitmap.getHeight() * bitmapScale / 2f;
        updateMatrix();
    }

    /**
     * The scale is clamped between the cover scale and five times that scale, and applied is the
     * factor actually used after clamping. The focus formula keeps the bitmap point under the
     * fingers in place. Example: with translateX 0, focus 500 and applied 1.2, translateX becomes
     * 500 - 500*1.2 = -100, before updateMatrix clamps it.
     */
    private void scaleBy(float factor, float focusX, float focusY) {
        if (bitmap == null) {
            return;
        }
        float minScale = Math.max(cropRect.width() / bitmap.getWidth(), cropRect.height() / bitmap.getHeight());
        float newScale = Math.max(minScale, Math.min(bitmapScale * factor, minScale * 5f));
        float applied = newScale / bitmapScale;
        translateX = focusX - (focusX - translateX) * applied;
        translateY = focusY - (focusY - translateY) * applied;
        bitmapScale = newScale;
        updateMatrix();
    }

    /** 平移限制在图片始终盖住裁剪框的范围内 */
    private void updateMatrix() {
        if (bitmap != null) {
            float width = bitmap.getWidth() * bitmapScale;
            float height = bitmap.getHeight() * bitmapScale;
            translateX = Math.min(cropRect.left, Math.max(cropRect.right - width, translateX));
            translateY = Math.min(cropRect.top, Math.max(cropRect.bottom - height, translateY));
        }
        bitmapMatrix.reset();
        // The scale is applied before the translation, so a bitmap point (x, y) lands at (x*scale
        // + translateX, y*scale + translateY) and the translation is not scaled.
        bitmapMatrix.postScale(bitmapScale, bitmapScale);
        bitmapMatrix.postTranslate(translateX, translateY);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so isInProgress below reflects the current
        // pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging moves the image only with one finger and no pinch running, so a
                // two-finger gesture does not also pan.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    translateX += event.getX() - lastX;
                    translateY += event.getY() - lastY;
                    updateMatrix();
                }
                // The last position is updated even when nothing moved, so the next drag does not
                // jump by the distance covered during a pinch.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking moves to another pointer. Index 0 lifting switches
                // to index 1, and any other index switches to 0.
                int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remainingIndex);
                lastY = event.getY(remainingIndex);
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so later move and up events keep coming to this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap is skipped because drawing it would throw, while the mask and frame
        // are still drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
        }
        if (cropRect.isEmpty()) {
            return;
        }
        maskPath.reset();
        // With even-odd filling, the area where the full-view rectangle and the rounded box
        // overlap is left unpainted, which leaves a clear hole over the crop box.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addRoundRect(cropRect, clipBoxRadius, clipBoxRadius, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
        // The frame is drawn after the mask, so its stroke shows on top of the dimmed edge.
        canvas.drawRoundRect(cropRect, clipBoxRadius, clipBoxRadius, framePaint);
    }
}
