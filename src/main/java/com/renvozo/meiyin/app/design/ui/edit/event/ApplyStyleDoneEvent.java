/*
 * Immutable event holding the result of applying a style: the photo's index in the list and the
 * processed bitmap.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.graphics.Bitmap;

public class ApplyStyleDoneEvent {
    public final int     id;
    public final Bitmap  outBitmap;


    /**
     * @param id 应用style的照片在大图列表里的index
     * @param outBitmap 施加特效后的bitmap
     */
    public ApplyStyleDoneEvent(int id, Bitmap outBitmap) {
        this.id = id;
        this.outBitmap = outBitmap;
    }
}
