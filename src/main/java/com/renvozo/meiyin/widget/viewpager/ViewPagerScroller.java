/*
 * Scroller that only passes a caller-chosen interpolator to the platform Scroller and adds no
 * behavior of its own.
 */
package com.renvozo.meiyin.widget.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 替换ViewPager默认滑动插值器的Scroller
 */
public class ViewPagerScroller extends Scroller {

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
}
