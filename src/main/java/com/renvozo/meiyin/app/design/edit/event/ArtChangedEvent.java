/*
 * Immutable wrapper around one bitmap, set in the constructor and read through getBitmap.
 */
package com.renvozo.meiyin.app.design.edit.event;

import android.graphics.Bitmap;

public class ArtChangedEvent {
    private final Bitmap mBitmap;

    public ArtChangedEvent(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

}
