/*
 * Draws a gradient-filled rounded rectangle that morphs between a centered circle as tall as the
 * view and a full-width bar, driven by an animated offset. onSizeChanged must run first, since it
 * records the size and creates the paint and bounds that onDraw and updateGradient rely on.
 * animateShow grows the circle into the bar and animateHide shrinks it back, each redrawing on
 * every frame and fading the view in through its alpha.
 */
package com.renvozo.diy.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.meiyin.R;

public class RectToCircleView extends View {
    private int width;
    private int height;
    private Paint paint;
    private RectF bounds;
    /**
     * Extra width beyond a height-wide square, from 0 (circle) to width - height (full bar).
     */
    private int offset;

    public RectToCircleView(Context context) {
        this(context, null);
    }

    public RectToCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectToCircleView(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Swaps a second horizontal gradient onto the existing paint; does nothing before the first
     * size change, and a later size change resets the paint to the first gradient.
     */
    public void updateGradient() {
        if (paint == null) {
            return;
        }
        Shader shader = new LinearGradient(0, 0, width, 0,
                ContextCompat.getColor(getContext(), R.color.meiyin_color_8897ee),
                ContextCompat.getColor(getContext(), R.color.meiyin_color_a16ee7),
                Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    public void animateHide(AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofInt(width - height, 0);
        animator.addUpdateListener(animation -> {
            offset = (int) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Both animations end with the view INVISIBLE before the caller's listener is
                // told.
                setVisibility(INVISIBLE);
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                offset = width - height;
                setVisibility(VISIBLE);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    public void animateShow(AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofInt(0, width - height);
        animator.addUpdateListener(animation -> {
            offset = (int) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(INVISIBLE);
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                offset = 0;
                setVisibility(VISIBLE);
            }
        });
        animator.setDuration(400);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example with width 300 and height 100: offset 0 gives left 100, right 200 and radius 50,
        // a circle; offset 200 gives left 0, right 300 and radius 0, a sharp-cornered bar. Integer
        // division drops half pixels.
        bounds.left = (width - height - offset) / 2;
        bounds.right = width - bounds.left;
        float ratio = (float) offset / (width - height);
        int radius = (int) ((1 - ratio) * (height / 2));
        canvas.drawRoundRect(bounds, radius, radius, paint);
        // Alpha is progress plus 0.3, capped at 1, so the shape starts at 30% opacity and is fully
        // opaque from 70% progress on.
        ratio += 0.3f;
        setAlpha(ratio > 1 ? 1 : ratio);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        Shader shader = new LinearGradient(0, 0, width, 0,
                ContextCompat.getColor(getContext(), R.color.meiyin_color_ff9292),
                ContextCompat.getColor(getContext(), R.color.meiyin_color_ff5c86),
                Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        bounds = new RectF(0, 0, w, h);
    }
}
