/*
 * Single-method callback that hands over a Bitmap once it is ready for use.
 */
package com.renvozo.meiyin.util.callback;

import android.graphics.Bitmap;

public interface BitmapCallback {

    /**
     * Bitmap 当前可用
     */
    void onReady(Bitmap bitmap);
}
