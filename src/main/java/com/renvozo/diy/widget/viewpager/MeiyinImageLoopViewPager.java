/*
 * Runs a looping banner pager that advances one page every 3000 ms on the main thread while no
 * touch is in progress. Each page selection schedules the next advance and tells the listener the
 * position modulo the adapter's real count. A touch pauses the loop and its release or cancel
 * resumes it. setAdapter hides the view when there are no pages, and parks a multi-page adapter at
 * a large multiple of the real count.
 */
package com.renvozo.diy.widget.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.util.Logger;

import java.lang.reflect.Field;

public class MeiyinImageLoopViewPager extends CustomViewPager {

    private static final String TAG = "com.renvozo.diy.widget.viewpager.MeiyinImageLoopViewPager";
    private final boolean debugEnabled = MeituDiy.isDebug();

    private Handler handler;
    private OnPageSelectedListener listener;
    /**
     * Advances one page; the onPageSelected that follows calls startAutoScroll again, which keeps
     * the loop going.
     */
    private Runnable autoScrollTask = () -> setCurrentItem(getCurrentItem() + 1);

    public MeiyinImageLoopViewPager(Context context) {
        this(context, null);
    }

    public MeiyinImageLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                startAutoScroll();
                if (listener != null) {
                    // Maps the virtual position to a real page, e.g. real count 3 and position
                    // 30001 give 1.
                    listener.onPageSelected(position % ((LoopPagerAdapter) getAdapter()).getRealCount());
                }
            }
        });
        try {
            // Replace the private scroller of ViewPager with one using a quintic ease-out interpolator
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(context, input -> {
                input -= 1.0F;
                // (t-1)^5+1 maps 0 to 0 and 1 to 1, and gives 0.96875 at t=0.5, so most of the
                // motion happens early.
                return input * input * input * input * input + 1.0F;
            });
            mScroller.set(this, scroller);
        } catch (Exception e) {
            // If the lookup or the assignment fails, the pager keeps its default scroller.
            e.printStackTrace();
        }
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            final int action = event.getAction();
            // ACTION_UP and ACTION_CANCEL resume. Every other action pauses.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                resumeAutoScroll();
            } else {
                pauseAutoScroll();
            }
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the super call threw; the event is then reported as unhandled.
        return false;
    }

    public void setAdapter(LoopPagerAdapter adapter) {
        if (adapter == null || adapter.getRealCount() == 0) {
            setVisibility(GONE);
        } else {
            super.setAdapter(adapter);
            setVisibility(VISIBLE);
            // A multiple of the real count maps to real page 0, e.g. 3 pages start at item 30000.
            if (adapter.getRealCount() > 1) {
                // Start far from index 0 so the pager can loop in both directions
                setCurrentItem(10000 * adapter.getRealCount());
            } else if (listener != null) {
                // A single page is never reselected, so the listener is told about page 0 here.
                listener.onPageSelected(0);
            }
            // Cancels any advance scheduled by the selection above, so looping waits for
            // resumeAutoScroll or a touch release.
            pauseAutoScroll();
        }
    }

    private void startAutoScroll() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing first keeps at most one pending advance, so repeated calls only restart the
        // 3000 ms delay.
        handler.removeCallbacks(autoScrollTask);
        handler.postDelayed(autoScrollTask, 3000);
        if (debugEnabled) {
            Logger.log(TAG, "Banner loop");
        }
    }

    public void resumeAutoScroll() {
        if (getAdapter() == null || getAdapter().getCount() <= 1) {
            return;
        }
        startAutoScroll();
        if (debugEnabled) {
            Logger.log(TAG, "Banner loop resume");
        }
    }

    public void pauseAutoScroll() {
        // The handler is created lazily by startAutoScroll, so it can still be null here.
        if (handler != null) {
            handler.removeCallbacks(autoScrollTask);
        }
        if (debugEnabled) {
            Logger.log(TAG, "Banner loop paused");
        }
    }

    public interface OnPageSelectedListener {

        void onPageSelected(int position);
    }
}
