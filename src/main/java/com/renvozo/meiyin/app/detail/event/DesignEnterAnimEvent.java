/*
 * An event pairing two final bitmap screenshots, one of the drag layout and one of the top bar,
 * both fixed at construction.
 */
package com.renvozo.meiyin.app.detail.event;

import android.graphics.Bitmap;

public class DesignEnterAnimEvent {

    /**
     * DragLayout 的截屏
     */
    public final Bitmap dragLayoutScreenShot;
    public final Bitmap topBarScreenShot;

    public DesignEnterAnimEvent(Bitmap dragLayoutScreenShot, Bitmap topBarScreenShot) {
        this.dragLayoutScreenShot = dragLayoutScreenShot;
        this.topBarScreenShot = topBarScreenShot;
    }
}
