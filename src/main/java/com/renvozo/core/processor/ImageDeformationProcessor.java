/*
 * Owns one native deformation object through a long handle and forwards each call to it with that
 * handle. The constructor creates the handle inside trySyncRunNativeMethod. After that, init,
 * release, the center, horizontal and vertical adjustments, and setValidRect pass the handle to
 * their native counterparts. finalize hands the handle to nFinalize and then zeroes it.
 */
package com.renvozo.core.processor;

import android.graphics.RectF;

import com.renvozo.core.NativeBaseClass;

/**
 * 形变调整
 */
public class ImageDeformationProcessor extends NativeBaseClass {

    private static native long nCreate();
    private static native void nInitialize(long instance);
    private static native void nRelease(long instance);
    private static native void nCenter(long instance, int w, int h, int x, int y, int r, float ratio);
    private static native void nHorizontal(long instance, int w, int h, int x, int y, int r, float ratio);
    private static native void nVertical(long instance, int w, int h, int x, int y, int r, float ratio);
    private static native void nFinalize(long instance);
    private static native void nSetValidRect(long instance, float[] valid);

    private long nativeInstance;

    public ImageDeformationProcessor() {
        // Set to 0 first, so the field holds 0 rather than being left unassigned if the runnable
        // does not store a new handle.
        nativeInstance = 0L;

        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                // The assignment happens inside the Runnable, so the handle is known only once
                // trySyncRunNativeMethod has run it.
                nativeInstance = nCreate();
            }
        });
    }

    public void init() {
        nInitialize(nativeInstance);
    }

    public void release() {
        nRelease(nativeInstance);
    }

    public void center(int w, int h, int x, int y, int r, float ratio) {
        nCenter(nativeInstance, w, h, x, y, r, ratio);
    }

    public void horizontal(int w, int h, int x, int y, int r, float ratio) {
        nHorizontal(nativeInstance, w, h, x, y, r, ratio);
    }

    public void vertical(int w, int h, int x, int y, int r, float ratio) {
        nVertical(nativeInstance, w, h, x, y, r, ratio);
    }

    public void setValidRect(RectF rect) {
        if (rect != null) {
            // The rect is packed as left, top, right, bottom; a null rect leaves the native valid
            // area unchanged.
            float[] valid = new float[]{rect.left, rect.top, rect.right, rect.bottom};
            nSetValidRect(nativeInstance, valid);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The handle is zeroed after nFinalize so the field no longer holds a handle that has been
        // finalized.
        nFinalize(nativeInstance);
        nativeInstance = 0L;
        super.finalize();
    }


}
