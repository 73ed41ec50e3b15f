/*
 * An event pairing a final Intent with a drag-layout screenshot bitmap; unlike the Intent, the
 * screenshot field can be reassigned after construction.
 */
package com.renvozo.meiyin.app.detail.event;

import android.content.Intent;
import android.graphics.Bitmap;

public class DesignExitAnimEvent {

    public final Intent mData;

    /**
     * DragLayout 的截屏
     */
    public Bitmap mDragLayoutScreenShot;

    public DesignExitAnimEvent(Intent data, Bitmap dragLayoutScreenShot) {
        mData = data;
        mDragLayoutScreenShot = dragLayoutScreenShot;
    }
}
