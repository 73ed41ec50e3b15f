/*
 * Makes smooth scrolls five times slower than the default by scaling the scroller's time per
 * pixel; a new scroller is built for each request.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, final RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                // calculateSpeedPerPixel returns milliseconds per pixel, so multiplying the result
                // by 5 makes each pixel take five times as long to scroll.
                return super.calculateSpeedPerPixel(displayMetrics) * 5;
            }
        };
        smoothScroller.setTargetPosition(position);
        // startSmoothScroll replaces any smooth scroll already running with this one.
        startSmoothScroll(smoothScroller);
    }
}
