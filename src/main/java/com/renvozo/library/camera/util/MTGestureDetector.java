/*
 * Feeds each touch event on the camera preview to the platform GestureDetector, and also to a
 * ScaleGestureDetector when a scale listener is supplied. It reports whether either detector
 * handled the event.
 */
package com.renvozo.library.camera.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * 相机预览区的手势识别：点击、滑动、快速滑动、长按与双指缩放。由宿主提供的监听器处理。
 */
public class MTGestureDetector {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public MTGestureDetector(Context context, GestureDetector.OnGestureListener listener,
                             ScaleGestureDetector.OnScaleGestureListener scaleListener) {
        gestureDetector = new GestureDetector(context, listener);
        // A null scale listener turns pinch handling off, and onTouchEvent then checks only the
        // gesture detector.
        scaleGestureDetector = scaleListener == null ? null : new ScaleGestureDetector(context, scaleListener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // A pinch counts as handled only while a scale gesture is in progress.
        // gestureDetector.onTouchEvent sits on the left of ||, so it always sees the event as
        // well.
        boolean handled = scaleGestureDetector != null && scaleGestureDetector.onTouchEvent(event)
                && scaleGestureDetector.isInProgress();
        return gestureDetector.onTouchEvent(event) || handled;
    }
}
