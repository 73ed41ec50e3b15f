/*
 * Immutable event that wraps a single bitmap, set once in the constructor and returned unchanged.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.graphics.Bitmap;

/**
 * 切换过滤器效果more和none时所带的参数
 */
public class ArtChangedEvent {
    private final Bitmap mBitmap;


    public ArtChangedEvent(Bitmap bitmap) {
        mBitmap = bitmap;
    }


    public Bitmap getBitmap() {
        return mBitmap;
    }
}
