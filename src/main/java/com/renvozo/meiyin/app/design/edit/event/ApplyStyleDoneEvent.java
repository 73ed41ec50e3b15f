/*
 * Immutable holder pairing an int id with a bitmap; the constructor's originBitmap argument
 * becomes outBitmap.
 */
package com.renvozo.meiyin.app.design.edit.event;

import android.graphics.Bitmap;

public class ApplyStyleDoneEvent {
    public final int id;
    public final Bitmap outBitmap;
    public ApplyStyleDoneEvent(int id, Bitmap originBitmap) {
        this.id=id;
        outBitmap = originBitmap;
    }
}
