/*
 * Immutable bundle of a photo's path, its Android Bitmap and NativeBitmap forms, and two flags,
 * isRestore and isEmptyStyleList; the constructor's last parameter, isEmpty, fills
 * isEmptyStyleList.
 */
package com.renvozo.meiyin.app.design.edit.event;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

public class SetPhotoEvent {
    public final String path;
    public final Bitmap originalBitmap;
    public final NativeBitmap originalNativeBitmap;
    public final boolean isRestore;
    public final boolean isEmptyStyleList;

    public SetPhotoEvent(String path, Bitmap originalBitmap, NativeBitmap originalNativeBitmap, boolean isRestore, boolean isEmpty) {
        this.path = path;
        this.originalBitmap = originalBitmap;
        this.originalNativeBitmap = originalNativeBitmap;
        this.isRestore = isRestore;
        isEmptyStyleList = isEmpty;
    }
}
