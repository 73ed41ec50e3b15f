/*
 * Hosts the camera preview views, a black cover and an optional green frame-rate label, and sizes
 * them from preview params and a preview size. refreshDisplayRect turns the view size, margins,
 * offset, ratio and alignment into displayRect. refreshSurfaceRect then scales the preview size so
 * it covers that area, giving surfaceRect, and writes both rectangles into child layout params as
 * a size plus left and top margins. The setters for params and size only store the value and mark
 * the layout dirty, so a refresh call or a size change is needed before they take effect.
 */
package com.renvozo.library.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvozo.library.camera.util.MTGestureDetector;

/**
 * 相机预览布局：按预览参数（长宽比、边距、对齐）算出显示区域，按预览尺寸摆放预览视图使其盖住显示区域，
 * 切换时显示遮罩。
 */
public class MTCameraLayout extends FrameLayout {

    /** 布局与相机绑定时回调 */
    public interface Callback {
        /**
         * Called once, synchronously, from setCameraLayoutCallback; the callback object is not
         * kept.
         */
        void onLayoutAttached(MTCameraLayout layout);
    }

    /**
     * Visible area in this view's coordinates after margins, offset, ratio and alignment; the
     * cover is laid out to exactly this rectangle.
     */
    private final Rect displayRect = new Rect();
    /**
     * Where preview children are placed; it contains displayRect and may reach past the view
     * edges, giving negative margins, when the preview is cropped to fill the area.
     */
    private final Rect surfaceRect = new Rect();
    private MTCamera.PreviewParams previewParams;
    private MTCamera.PreviewSize previewSize;
    /**
     * True until refreshSurfaceRect finishes, and set again by any change of params, size or
     * preview view.
     */
    private boolean surfaceRectDirty = true;
    private boolean animEnabled;
    private boolean cameraOpened;
    private boolean fpsEnabled;
    private MTGestureDetector extraGestureDetector;
    private final View coverView;
    private TextView fpsView;

    public MTCameraLayout(Context context) {
        this(context, null);
    }

    public MTCameraLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MTCameraLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cover is added first and addPreviewView inserts at index 0, so FrameLayout draws the
        // cover above every preview view.
        coverView = new View(context);
        coverView.setBackgroundColor(Color.BLACK);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCameraLayoutCallback(Callback callback) {
        if (callback != null) {
            callback.onLayoutAttached(this);
        }
    }

    /** 加入预览视图（放在遮罩之下） */
    public void addPreviewView(View view, ViewGroup.LayoutParams params) {
        // Index 0 keeps the new view under the cover and the fps label.
        addView(view, 0, params);
        surfaceRectDirty = true;
        requestLayout();
    }

    public void setPreviewParams(MTCamera.PreviewParams params) {
        // Null and equal params are ignored, so repeated calls do not mark the layout dirty again.
        if (params != null && !params.equals(previewParams)) {
            previewParams = params;
            surfaceRectDirty = true;
        }
    }

    public void setPreviewSize(MTCamera.PreviewSize size) {
        if (size != null && !size.equals(previewSize)) {
            previewSize = size;
            surfaceRectDirty = true;
        }
    }

    public boolean isSurfaceRectDirty() {
        return surfaceRectDirty;
    }

    public void setAnimEnabled(boolean enabled) {
        animEnabled = enabled;
    }

    public void setCameraOpened(boolean opened) {
        cameraOpened = opened;
    }

    public void setExtraGestureDetector(MTGestureDetector detector) {
        extraGestureDetector = detector;
    }

    public void setFpsEnabled(boolean enabled) {
        fpsEnabled = enabled;
        // The label is created once on first enable and afterwards only shown or hidden; added
        // last, it draws above the cover.
        if (enabled && fpsView == null) {
            fpsView = new TextView(getContext());
            fpsView.setTextColor(Color.GREEN);
            addView(fpsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (fpsView != null) {
            fpsView.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setInputFps(final long fps) {
        if (fpsEnabled && fpsView != null) {
            // The text change is posted to the view's message queue, so this may be called from a
            // thread other than the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    fpsView.setText(fps + " fps");
                }
            });
        }
    }

    public void showCover() {
        // Cancelling a running fade-out also drops its end action, so a pending hide cannot set
        // the cover to GONE after it has been shown again.
        coverView.animate().cancel();
        coverView.setAlpha(1f);
        coverView.setVisibility(VISIBLE);
    }

    public void hideCover() {
        if (animEnabled) {
            // Fades the cover out over 200 ms and only then removes it from layout.
            coverView.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    coverView.setVisibility(GONE);
                }
            }).start();
        } else {
            coverView.setVisibility(GONE);
        }
    }

    /** 按预览参数重新计算显示区域 */
    public void refreshDisplayRect() {
        int width = getWidth();
        int height = getHeight();
        // With no size yet or no params, displayRect keeps its previous value.
        if (width <= 0 || height <= 0 || previewParams == null) {
            return;
        }
        MTCamera.PreviewParams p = previewParams;
        int left = p.previewMarginLeft;
        int right = width - p.previewMarginRight;
        int top = p.previewMarginTop + p.previewOffsetY;
        int bottom = height - p.previewMarginBottom;
        float ratio = p.aspectRatio == null ? 0f : p.aspectRatio.getRatio();
        // A missing or non-positive ratio skips fitting, so the area fills the space inside the
        // margins. Example: a 1080x1920 view, zero margins and offset, ratio 4/3: displayHeight =
        // min(1920, round(1080 * 1.333)) = 1440; align 1 gives top 480, align 2 gives top 240, any
        // other value keeps top 0.
        if (ratio > 0f) {
            int displayHeight = Math.min(bottom - top, Math.round((right - left) * ratio));
            if (p.previewAlign == 1) {
                top = bottom - displayHeight;
            } else if (p.previewAlign == 2) {
                top = top + (bottom - top - displayHeight) / 2;
            }
            bottom = top + displayHeight;
        }
        displayRect.set(left, top, right, bottom);
        // Only a non-empty area is passed on, which also ends the mutual call with
        // refreshSurfaceRect.
        if (!displayRect.isEmpty()) {
            refreshSurfaceRect();
        }
    }

    /** 按预览尺寸摆放预览视图，使其等比盖住显示区域 */
    public void refreshSurfaceRect() {
        // Calls refreshDisplayRect at most once and returns if the area is still empty, so the two
        // methods cannot loop.
        if (displayRect.isEmpty()) {
            refreshDisplayRect();
            if (displayRect.isEmpty()) {
                return;
            }
        }
        int dw = displayRect.width();
        int dh = displayRect.height();
        // Without a usable preview size, the children simply fill the display area.
        if (previewSize == null || previewSize.width <= 0 || previewSize.height <= 0) {
            surfaceRect.set(displayRect);
        } else {
            // 相机预览尺寸为横向，竖屏显示时宽高互换
            float previewRatio = (float) previewSize.width / previewSize.height;
            int sw = dw;
            int sh = Math.round(dw * previewRatio);
            // Scales so the preview covers the area and crops the overflow. Example: preview
            // 1280x720 (ratio 1.778), area 1080x1440: sh = round(1080 * 1.778) = 1920, not below
            // 1440, so the surface is 1080x1920 centred on the area; a smaller sh would instead
            // pin height to dh and widen the width.
            if (sh < dh) {
                sh = dh;
                sw = Math.round(dh / previewRatio);
            }
            int sl = displayRect.centerX() - sw / 2;
            // surfaceAlign 1 pins the surface top to the area top plus surfaceOffsetY; any other
            // value centres the surface vertically.
            int st = previewParams != null && previewParams.surfaceAlign == 1
                    ? displayRect.top + previewParams.surfaceOffsetY
                    : displayRect.centerY() - sh / 2;
            surfaceRect.set(sl, st, sl + sw, st + sh);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every other child is treated as a preview view and receives the surface rectangle.
            if (child == coverView || child == fpsView) {
                continue;
            }
            LayoutParams lp = new LayoutParams(surfaceRect.width(), surfaceRect.height());
            lp.leftMargin = surfaceRect.left;
            lp.topMargin = surfaceRect.top;
            child.setLayoutParams(lp);
        }
        LayoutParams coverParams = new LayoutParams(displayRect.width(), displayRect.height());
        coverParams.leftMargin = displayRect.left;
        coverParams.topMargin = displayRect.top;
        coverView.setLayoutParams(coverParams);
        surfaceRectDirty = false;
    }

    /** 显示区域在预览画面中的位置（按预览画面归一化到 0~1） */
    public RectF getDisplayRectOnSurface() {
        // Before a surface has been computed, the whole frame is reported.
        if (surfaceRect.isEmpty()) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        float sw = surfaceRect.width();
        float sh = surfaceRect.height();
        // Example: area (0,240,1080,1680) on surface (0,0,1080,1920) gives (0, 0.125, 1, 0.875).
        return new RectF((displayRect.left - surfaceRect.left) / sw, (displayRect.top - surfaceRect.top) / sh,
                (displayRect.right - surfaceRect.left) / sw, (displayRect.bottom - surfaceRect.top) / sh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that the recalculation, and the layout params it sets, run after the current
        // layout pass rather than inside it.
        post(new Runnable() {
            @Override
            public void run() {
                refreshDisplayRect();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The extra detector sees each event first; when it consumes the event, FrameLayout's own
        // handling is skipped.
        if (extraGestureDetector != null && extraGestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
