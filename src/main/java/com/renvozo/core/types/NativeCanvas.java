package com.renvozo.core.types;

import android.graphics.Rect;

/**
 * Draws native images onto a target native image.
 */
public class NativeCanvas {

    static {
        com.renvozo.core.MteApplication.getInstance();
    }

    private final NativeBitmap target;

    private static native boolean nativeDrawBitmap(long src, long dst, int srcLeft, int srcTop, int srcRight, int srcBottom,
                                                   int dstLeft, int dstTop, int dstRight, int dstBottom);

    public NativeCanvas(NativeBitmap target) {
        this.target = target;
    }

    /**
     * Draws the src part of bitmap (null: all of it) scaled into the dst part of the target (null:
     * all of it).
     */
    public boolean drawBitmap(NativeBitmap bitmap, Rect src, Rect dst) {
        if (bitmap == null || target == null || bitmap.isRecycled() || target.isRecycled()) {
            return false;
        }
        Rect s = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect d = dst != null ? dst : new Rect(0, 0, target.getWidth(), target.getHeight());
        return nativeDrawBitmap(bitmap.nativeInstance(), target.nativeInstance(), s.left, s.top, s.right, s.bottom,
                d.left, d.top, d.right, d.bottom);
    }
}
