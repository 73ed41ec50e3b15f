/*
 * Fixes the loaded image type of SkuImageLoadListener to Bitmap; each constructor forwards its
 * arguments unchanged plus Bitmap.class. The overloads differ in whether they take a
 * showInvalidVersion flag, a retry count or a target width and height, and in argument order,
 * which keeps the retry-count forms distinct.
 */
package com.renvozo.meiyin.app.common.listener;

import android.graphics.Bitmap;

import com.renvozo.meiyin.app.common.mvp.contract.Contract;

public class SkuBitmapLoadListener<T> extends SkuImageLoadListener<T, Bitmap> {

    public SkuBitmapLoadListener(String docId, String faceUrl, Contract.View view, Callback callback, boolean showInvalidVersion) {
        super(docId, faceUrl, view, callback, showInvalidVersion, Bitmap.class);
    }

    public SkuBitmapLoadListener(String docId, String faceUrl, Contract.View view, Callback callback, int retryCount) {
        super(docId, faceUrl, view, callback, retryCount, Bitmap.class);
    }

    public SkuBitmapLoadListener(String docId, String faceUrl, int retryCount, Contract.View view, Callback callback) {
        super(docId, faceUrl, retryCount, view, callback, Bitmap.class);
    }

    public SkuBitmapLoadListener(String docId, String faceUrl, Contract.View view, int retryCount, Callback callback, int width, int height) {
        super(docId, faceUrl, view, retryCount, callback, width, height, Bitmap.class);
    }
}
