/*
 * A SwipeRefreshLayout that lets a child handle horizontal drags and upward moves, and passes only
 * downward moves to the refresh logic. It records the press point on ACTION_DOWN and compares each
 * move against it. Once a move is judged horizontal, a flag keeps the rest of that gesture away
 * from the refresh pull until up or cancel.
 */
package com.renvozo.meiyin.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private static final String TAG = "CustomSwipeRefreshLayout";
    private final int mTouchSlop;
    private static final boolean DEBUG = Debug.DEG;

    private float startY;
    private float startX;
    private boolean mChildDragging;

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mChildDragging = false;
                break;
            case MotionEvent.ACTION_DOWN:
                startY = ev.getY();
                startX = ev.getX();
                // Each new press clears the flag, so a horizontal decision never carries over into
                // the next gesture.
                mChildDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a gesture is judged horizontal, every later move is left to the child.
                if (mChildDragging) {
                    return false;
                }
                final float endY = ev.getY();
                final float endX = ev.getX();
                final float xDiff = Math.abs(endX - startX);
                final float yDiff = Math.abs(endY - startY);
                // A move counts as horizontal only when it passes the system touch slop along x
                // and is larger than the vertical distance.
                if (xDiff > mTouchSlop && xDiff > yDiff) {
                    mChildDragging = true;
                    return false;
                }
                float diff = endY - startY; // dY > 0, scroll down
                // An upward move or a zero move is never intercepted; only a downward move reaches
                // the parent's intercept decision below.
                if (diff <= 0) {
                    if (DEBUG) TraceLog.d(TAG, "[CustomSwipeRefreshLayout] onInterceptTouchEvent(): diff < 0");
                    return false;
                }
                if (DEBUG) TraceLog.d(TAG, "[CustomSwipeRefreshLayout] onInterceptTouchEvent(): diff > 0");
                if (DEBUG) TraceLog.d(TAG, "[CustomSwipeRefreshLayout] onInterceptTouchEvent(): endY = " + endY);
                if (DEBUG) TraceLog.d(TAG, "[CustomSwipeRefreshLayout] onInterceptTouchEvent(): startY = " + startY);
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
