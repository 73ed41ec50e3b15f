/*
 * Keeps the refresh gesture from taking over horizontal or upward drags, so horizontally scrolling
 * children keep their touches. ACTION_DOWN records the start point. Each move is then compared
 * with it, and a move past the touch slop whose horizontal distance beats the vertical one marks
 * the gesture as horizontal. After that, every later move returns false until up, cancel or the
 * next down. Downward moves, downs, ups and cancels go on to the superclass.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvozo.diy.util.Logger;
import com.renvozo.diy.util.DebugConfig;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Read once when the class loads; all logging below is skipped when it is false.
     */
    private final static boolean DEBUG = DebugConfig.Flags.isDebug();

    private float downY;
    private float downX;
    private final int touchSlop;
    private boolean isHorizontalSwipe;

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The scaled slop is the pixel distance a finger must travel before a move counts as a
        // drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downX = ev.getX();
                isHorizontalSwipe = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Sticky for the rest of the gesture, so a drag that later turns vertical still
                // never intercepts.
                if (isHorizontalSwipe) {
                    return false;
                }

                float moveY = ev.getY();
                float moveX = ev.getX();

                float xDiff = Math.abs(moveX - downX);
                float yDiff = Math.abs(moveY - downY);
                // Example: with slop 16, a down at (100,100) and a move to (120,110) give xDiff 20
                // and yDiff 10, so the gesture is horizontal.
                if (xDiff > touchSlop && xDiff > yDiff) {
                    isHorizontalSwipe = true;
                    return false;
                }

                float diff = moveY - downY;
                // A finger at or above its start point, including no vertical movement at all,
                // returns false without consulting the superclass.
                if (diff <= 0) {
                    if (DEBUG) {
                        Logger.log("CustomSwipeRefreshLayou", "[CustomSwipeRefreshLayout] " +
                                "onInterceptTouchEvent(): diff < 0");
                    }
                    return false;
                } else {
                    if (DEBUG) {
                        Logger.log("CustomSwipeRefreshLayou", "[CustomSwipeRefreshLayout] " +
                                "onInterceptTouchEvent(): diff > 0");
                    }
                }

                if (DEBUG) {
                    Logger.log("CustomSwipeRefreshLayou", "[CustomSwipeRefreshLayout] " +
                            "onInterceptTouchEvent(): endY = " + moveY);
                }
                if (DEBUG) {
                    Logger.log("CustomSwipeRefreshLayou", "[CustomSwipeRefreshLayout] " +
                            "onInterceptTouchEvent(): startY = " + downY);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Also reset on ACTION_DOWN, so a gesture whose up was never seen still starts
                // clean.
                isHorizontalSwipe = false;
                break;

            default:
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
