/*
 * Receives a finished preview bitmap and the cache key it belongs to.
 */
package com.renvozo.meiyin.app.common.preview;

import android.graphics.Bitmap;

public interface LoadPreviewBitmapCallback {
    void onReady(String cacheKey, Bitmap bitmap, boolean fromDisk);
}
