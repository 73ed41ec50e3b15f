/*
 * A LinearLayoutManager whose programmatic smooth scroll moves toward the target position five
 * times slower than the default LinearSmoothScroller speed; plain layout and scrolling are
 * unchanged.
 */
package com.renvozo.meiyin.widget;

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
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            //change this method to slow down
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // calculateSpeedPerPixel returns milliseconds per pixel, so multiplying by 5 makes
                // each pixel take five times as long.
                return 5f * super.calculateSpeedPerPixel(displayMetrics);
            }
        };

        // A fresh scroller is built for each call, and the target must be set before
        // startSmoothScroll hands it to the layout manager.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
