/*
 * Animates a zoomable image view between a rectangle in window coordinates and the image's own
 * on-screen bounds by scaling and translating the whole view around its top-left corner. Entering
 * runs from the given rectangle to the resting place while fading a background in; exiting runs
 * the other way with no background. Both directions share playAnim, which computes the starting
 * transform once, interpolates it with one animator and then runs an optional callback.
 */
package com.renvozo.meiyin.widget.zoomable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * 查看大图用的PhotoView：打开时从来源页面的图片位置放大进入，关闭时缩小回到该位置
 */
public class GalleryPhotoView extends PhotoView {

    private static final int ANIM_DURATION = 300;

    public GalleryPhotoView(Context context) {
        super(context);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 从startRect（窗口坐标）放大到图片当前的显示位置，background同时淡入
     */
    public void playEnterAnim(final Rect startRect, final View background, final Runnable onEnd) {
        // Zero size means not yet laid out; the listener removes itself before retrying, so it
        // runs only once.
        if (getWidth() == 0 || getHeight() == 0) {
            // 尚未布局，等布局完成再开始。
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    playEnterAnim(startRect, background, onEnd);
                    return true;
                }
            });
            return;
        }
        playAnim(startRect, background, true, onEnd);
    }

    /**
     * 从图片当前的显示位置缩小到endRect（窗口坐标）
     */
    public void playExitAnim(Rect endRect, Runnable onEnd) {
        playAnim(endRect, null, false, onEnd);
    }

    private void playAnim(Rect sourceRect, final View background, final boolean enter, final Runnable onEnd) {
        final RectF target = getWindowDisplayRect();
        // With no source rect or empty image bounds there is no animation: the background is made
        // fully opaque and the callback runs at once.
        if (sourceRect == null || target == null || target.width() <= 0 || target.height() <= 0) {
            if (background != null) {
                background.setAlpha(1f);
            }
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        // 以图片显示区域为准，把整个控件缩放、平移到来源位置。
        setPivotX(0);
        setPivotY(0);
        final float scaleX = sourceRect.width() / target.width();
        final float scaleY = sourceRect.height() / target.height();
        final int[] location = new int[2];
        getLocationInWindow(location);
        // Subtracting the current translation gives the untransformed position, so the math is
        // measured from the resting layout.
        final float viewLeft = location[0] - getTranslationX();
        final float viewTop = location[1] - getTranslationY();
        // 来源状态下控件左上角需要的平移量
        final float fromTranslationX = sourceRect.left - (target.left - viewLeft) * scaleX - viewLeft;
        final float fromTranslationY = sourceRect.top - (target.top - viewTop) * scaleY - viewTop;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            // enter：来源位置 -> 原位；exit：原位 -> 来源位置
            float progress = enter ? 1f - fraction : fraction;
            setScaleX(1f + (scaleX - 1f) * progress);
            setScaleY(1f + (scaleY - 1f) * progress);
            setTranslationX(fromTranslationX * progress);
            setTranslationY(fromTranslationY * progress);
            if (background != null) {
                // The background alpha tracks progress inversely, so it is fully opaque at rest.
                background.setAlpha(1f - progress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    /**
     * @return 图片显示区域在窗口中的位置；没有图片时为整个控件的区域
     */
    private RectF getWindowDisplayRect() {
        final int[] location = new int[2];
        getLocationInWindow(location);
        final float left = location[0] - getTranslationX();
        final float top = location[1] - getTranslationY();
        RectF displayRect = getDisplayRect();
        RectF rect = displayRect == null
                ? new RectF(0, 0, getWidth(), getHeight())
                : new RectF(displayRect);
        rect.offset(left + getPaddingLeft(), top + getPaddingTop());
        return rect;
    }
}
