package com.renvozo.meiyin.widget.zoomable.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
    /** 
     * Sets the callback that should receive gesture notifications 
     */
    void setOnGestureListener(OnGestureListener listener);

    /**
     * Handles the passed MotionEvent if possible
     * @return True if the event has been processed, false if it should be passed further
     */
    boolean onTouchEvent(MotionEvent event);

    /** 
     * Indicates whether the view is being dragged 
     */
    boolean isDragging();

    /** 
     * Indicates whether the view is being scaled
     */
    boolean isScaling();
}
