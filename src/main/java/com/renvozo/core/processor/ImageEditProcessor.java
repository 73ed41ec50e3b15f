package com.renvozo.core.processor;

import android.graphics.Rect;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.NativeBitmap;

/**
 * Basic edits of native images.
 */
public class ImageEditProcessor extends NativeBaseClass {

    private static native boolean nativeCut(long bitmap, int left, int top, int right, int bottom);

    /**
     * Crops the image in place to rect, which is clipped to the image first. False for a null
     * image or an empty rect.
     */
    public static boolean cut(NativeBitmap bitmap, Rect rect) {
        if (bitmap == null || bitmap.isRecycled() || rect == null) {
            return false;
        }
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.isEmpty()) {
            return false;
        }
        return nativeCut(bitmap.nativeInstance(), r.left, r.top, r.right, r.bottom);
    }
}
