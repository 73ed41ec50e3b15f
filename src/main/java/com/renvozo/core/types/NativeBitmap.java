package com.renvozo.core.types;

import android.graphics.Bitmap;

import com.renvozo.core.MteApplication;

/**
 * An ARGB image held by the native image engine (library mttypes). {@link #nativeInstance()} is
 * the handle that the engine's other native calls take. Pixels cross to and from Android bitmaps
 * as ARGB ints.
 */
public class NativeBitmap {

    static {
        // MteApplication loads mttypes in its static initializer.
        MteApplication.getInstance();
    }

    protected long nativeInstance = 0;

    private static native long nativeCreate();

    private static native void nativeRelease(long instance);

    private static native boolean nativeSetSize(long instance, int width, int height);

    private static native int nativeGetWidth(long instance);

    private static native int nativeGetHeight(long instance);

    private static native boolean nativeSetPixels(long instance, int[] argb, int width, int height);

    private static native int[] nativeGetPixels(long instance);

    private static native boolean nativeCopyTo(long src, long dst);

    private static native boolean nativeDrawScaled(long src, long dst);

    private static native void nativeInvalidate(long instance);

    private NativeBitmap() {
        nativeInstance = nativeCreate();
    }

    public long nativeInstance() {
        return nativeInstance;
    }

    /**
     * An empty image (0 x 0).
     */
    public static NativeBitmap createBitmap() {
        return new NativeBitmap();
    }

    /**
     * A transparent image of the given size.
     */
    public static NativeBitmap createBitmap(int width, int height) {
        NativeBitmap bitmap = new NativeBitmap();
        nativeSetSize(bitmap.nativeInstance, width, height);
        return bitmap;
    }

    /**
     * Draws src scaled to the whole of dst.
     */
    public static boolean drawBitmap(NativeBitmap src, NativeBitmap dst) {
        if (src == null || dst == null || src.isRecycled() || dst.isRecycled()) {
            return false;
        }
        return nativeDrawScaled(src.nativeInstance, dst.nativeInstance);
    }

    /**
     * Draws an Android bitmap scaled to the whole of dst.
     */
    public static boolean drawBitmap(Bitmap src, NativeBitmap dst) {
        if (src == null || src.isRecycled() || dst == null || dst.isRecycled()) {
            return false;
        }
        NativeBitmap tmp = new NativeBitmap();
        try {
            return tmp.setImage(src) && nativeDrawScaled(tmp.nativeInstance, dst.nativeInstance);
        } finally {
            tmp.recycle();
        }
    }

    public int getWidth() {
        return nativeInstance == 0 ? 0 : nativeGetWidth(nativeInstance);
    }

    public int getHeight() {
        return nativeInstance == 0 ? 0 : nativeGetHeight(nativeInstance);
    }

    /**
     * Replaces the content with the pixels of an Android bitmap.
     */
    public boolean setImage(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || nativeInstance == 0) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return nativeSetPixels(nativeInstance, pixels, w, h);
    }

    /**
     * A new ARGB_8888 Android bitmap with the content, null when empty or recycled.
     */
    public Bitmap getImage() {
        if (nativeInstance == 0) {
            return null;
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] pixels = nativeGetPixels(nativeInstance);
        if (pixels == null || pixels.length < w * h) {
            return null;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public NativeBitmap copy() {
        if (nativeInstance == 0) {
            return null;
        }
        NativeBitmap copy = new NativeBitmap();
        nativeCopyTo(nativeInstance, copy.nativeInstance);
        return copy;
    }

    /**
     * A new image of the given size with this one drawn scaled into it.
     */
    public NativeBitmap scale(int width, int height) {
        if (nativeInstance == 0) {
            return null;
        }
        NativeBitmap scaled = createBitmap(width, height);
        nativeDrawScaled(nativeInstance, scaled.nativeInstance);
        return scaled;
    }

    /**
     * Tells the engine that the content was replaced by another native call (for example a cache
     * read), so that it drops what it derived from the old content.
     */
    public void invalidate() {
        if (nativeInstance != 0) {
            nativeInvalidate(nativeInstance);
        }
    }

    public boolean isRecycled() {
        return nativeInstance == 0;
    }

    public synchronized void recycle() {
        if (nativeInstance != 0) {
            nativeRelease(nativeInstance);
            nativeInstance = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }
}
