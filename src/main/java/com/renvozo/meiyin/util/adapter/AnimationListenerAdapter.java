/*
 * Gives an empty body to the start, end and repeat callbacks, so a listener overrides only those
 * it needs.
 */
package com.renvozo.meiyin.util.adapter;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener的空实现，子类只需覆写关心的回调
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
