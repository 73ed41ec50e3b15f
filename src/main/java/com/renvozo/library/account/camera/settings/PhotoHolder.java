/*
 * Holds one process-wide Bitmap that the capture page sets and the crop page reads. Both accessors
 * lock the single instance, so a reader sees the latest write.
 */
package com.renvozo.library.account.camera.settings;

import android.graphics.Bitmap;

/**
 * 在拍照页和裁剪确认页之间传递拍到的照片。
 */
public class PhotoHolder {
    private static final PhotoHolder INSTANCE = new PhotoHolder();

    private Bitmap bitmap;

    public static PhotoHolder getInstance() {
        return INSTANCE;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
