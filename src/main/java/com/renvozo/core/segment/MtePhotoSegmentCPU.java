/*
 * Segments a single image on the CPU through a native instance. The constructor creates the
 * handle, and loadModel must succeed before any detect call does native work. release frees the
 * handle once and zeroes it, so later calls, including the one from finalize, skip the native
 * free.
 */
package com.renvozo.core.segment;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

/**
 * @description: 分割CPU版，用于单帧图片处理
 **/
public class MtePhotoSegmentCPU {

    public long mNativeInstance = 0;
    public boolean isInit = false;

    /**
     * Calling the static trySyncRunNativeMethod initializes MteSegmentNativeBaseClass, which loads
     * the segment libraries, even though this class does not extend it.
     */
    public MtePhotoSegmentCPU(){
        MteSegmentNativeBaseClass.trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                mNativeInstance = nativeCreate();
            }
        });
    }

    /**
     * isInit follows the latest result, so a failed reload turns detect off even after an earlier
     * success.
     */
    public boolean loadModel(String prefix_prototxt) {
        isInit = nativeLoadModel(mNativeInstance, prefix_prototxt);
        return isInit;
    }

    public Bitmap detect(Bitmap src) {
        if (isInit) {
            return nativeBodyDetect(mNativeInstance, src);
        }
        return null;
    }

    public Bitmap detect_nativeBitmap(NativeBitmap src) {
        if (isInit) {
            long nativeSrc = 0;
            if (src != null) {
                nativeSrc = src.nativeInstance();
            }
            return nativeBitmapBodyDetect(mNativeInstance, nativeSrc);
        }
        return null;
    }

    /**
     * Returns true whenever isInit holds; the boolean from the native call is not used, and a null
     * src or bodyMask is sent as handle 0.
     */
    @Deprecated
    public boolean detect_nativeBitmap(NativeBitmap src, NativeBitmap bodyMask) {
        if (!isInit) {
            return false;
        }

        long nativeSrc = 0;
        if (src != null) {
            nativeSrc = src.nativeInstance();
        }

        long nativeBodyMask = 0;
        if (bodyMask != null) {
            nativeBodyMask = bodyMask.nativeInstance();
        }

        nativeGetBitmapBodyDetect(mNativeInstance, nativeBodyMask, nativeSrc);
        return true;
    }


    public void release() {
        if (mNativeInstance != 0) {
            finalizer(mNativeInstance);
            mNativeInstance = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private static native long nativeCreate();

    private static native void finalizer(long instance);

    private static native boolean nativeLoadModel(long instance, String prefix);

    private static native Bitmap nativeBodyDetect(long nativeInstance, Bitmap bitmap);

    private static native Bitmap nativeBitmapBodyDetect(long nativeInstance, long nativeBitmap);

    private static native boolean nativeGetBitmapBodyDetect(long nativeInstance, long nativeBodyMaskBitmap, long nativeBitmap);

}
