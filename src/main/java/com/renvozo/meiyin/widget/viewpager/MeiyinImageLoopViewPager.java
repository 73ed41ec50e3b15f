/*
 * Banner pager that advances one page every three seconds on the main thread while the user is not
 * touching it. Each page selection schedules the next advance again, so the timer restarts after
 * automatic and manual page changes alike. A touch cancels the timer until the finger is released
 * or the gesture is cancelled. setAdapter hides the view when the adapter is missing or empty,
 * starts a multi-item banner far from page zero and leaves the loop paused. A scroller set through
 * reflection gives page changes an ease-out curve, and the listener receives page positions
 * reduced to item indexes.
 */
package com.renvozo.meiyin.widget.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.TraceLog;

import java.lang.reflect.Field;

public class MeiyinImageLoopViewPager extends CustomViewPager {

    private static final String TAG = MeiyinImageLoopViewPager.class.getName();

    /**
     * Delay in milliseconds between automatic advances.
     */
    private static final long BANNER_LOOP_TIME = 3000L;
    /**
     * Multiplied by the item count to get the start page. For example, three items start at page
     * 30000, which shows item 0 and leaves 30000 pages to swipe back through.
     */
    private static final int BANNER_INITIAL_OFFSET = 10000;

    private Handler mHandler;

    /**
     * Read once per instance; it controls the trace logs.
     */
    private final boolean debugEnabled = MeiYin.isDebug();

    private Runnable      mLoopCallback;
    private OnPageSelectedListener mOnPageSelectedListener;

    public MeiyinImageLoopViewPager(Context context) {
        this(context, null);
    }

    public MeiyinImageLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Advances by one page without wrapping, which relies on the adapter reporting
        // Integer.MAX_VALUE pages for a multi-item list.
        mLoopCallback = () -> setCurrentItem(getCurrentItem() + 1);
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Scheduling here means every selection, manual or automatic, waits a full
                // BANNER_LOOP_TIME before the next advance.
                startLoop();
                if (mOnPageSelectedListener != null) {
                    // Assumes the adapter is an ImageLoopAdapter. For example, page 30004 with
                    // three items is reported as item 1.
                    mOnPageSelectedListener.onPageSelected(position % ((ImageLoopAdapter) getAdapter
                            ()).getDataCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 定义滑动动画
        try {
            // Replaces ViewPager's private scroller by field name. Any exception is printed, and
            // the scroller already in place is kept.
            final Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new ViewPagerScroller(context, input -> {
                // Ease-out curve f^5 + 1 with f = input − 1: input 0 gives 0, input 1 gives 1, and
                // input 0.5 gives 0.96875, so the motion starts fast and finishes slowly.
                float f = input - 1.0f;
                return f * f * f * f * f + 1.0f;
            }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLoop() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        // Removing the callback first leaves at most one advance pending, so repeated calls
        // restart the delay instead of stacking advances.
        mHandler.removeCallbacks(mLoopCallback);
        mHandler.postDelayed(mLoopCallback, BANNER_LOOP_TIME);
        if (debugEnabled) {
            TraceLog.v(TAG, "Banner loop");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // A release or cancel restarts the loop; every other touch action stops it.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                resume();
            } else {
                pause();
            }
            // If the base handling throws, the exception is printed and the event is reported as
            // not handled.
            return super.onTouchEvent(ev);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void pause() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mLoopCallback);
        }
        if (debugEnabled) {
            TraceLog.v(TAG, "Banner loop paused");
        }
    }

    public void resume() {
        // Uses the adapter's page count, so a one-item adapter, whose count is 1, never loops.
        if (getAdapter() == null || getAdapter().getCount() <= 1) {
            return;
        }
        startLoop();
        if (debugEnabled) {
            TraceLog.v(TAG, "Banner loop resume");
        }
    }

    public void setAdapter(ImageLoopAdapter adapter) {
        if (adapter == null || adapter.getDataCount() == 0) {
            setVisibility(View.GONE);
            return;
        }
        super.setAdapter(adapter);
        setVisibility(View.VISIBLE);
        // A single item needs no offset and no page change reports it, so the listener is given
        // index 0 directly.
        if (adapter.getDataCount() > 1) {
            setCurrentItem(adapter.getDataCount() * BANNER_INITIAL_OFFSET);
        } else if (mOnPageSelectedListener != null) {
            mOnPageSelectedListener.onPageSelected(0);
        }
        // Cancels any advance scheduled by a page selection from setCurrentItem. Looping starts on
        // resume or on the next selection.
        pause();
    }

    public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
        mOnPageSelectedListener = onPageSelectedListener;
    }

    public interface OnPageSelectedListener {
        void onPageSelected(int position);
    }
}
