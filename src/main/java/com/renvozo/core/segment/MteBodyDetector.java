/*
 * Wraps one native body detector built from a model file and an XML file, and offers detect
 * overloads for Android Bitmap and NativeBitmap input. Each overload turns optional FaceData,
 * NativeBitmap or mask wrappers into native handles, using 0 when an argument is null. It then
 * calls the matching native routine and copies the four floats that routine fills into an optional
 * RectF. Every detect overload checks isInit, directly or through the overload it delegates to, so
 * none reaches native code unless construction produced a nonzero handle. finalize hands the
 * handle back to native code.
 */
package com.renvozo.core.segment;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

@Deprecated
public class MteBodyDetector extends MteSegmentNativeBaseClass {
    /**
     * Handle from nativeCreate; 0 means creation produced nothing, which keeps isInit false.
     */
    public long mNativeInstance;
    public boolean isInit = false;

    /**
     * Creation runs through trySyncRunNativeMethod, so an UnsatisfiedLinkError on the first try
     * reloads the libraries and retries once.
     */
    public MteBodyDetector(final String model_file, final String xml_file) {

        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                mNativeInstance = nativeCreate(model_file, xml_file);
            }
        });
        // Set only if nativeCreate returned a nonzero handle.
        isInit = mNativeInstance != 0;
    }

    /**
     * Same as the four-argument form with no rectangle output and mirroring on.
     */
    public Bitmap detect(Bitmap src, FaceData face) {
        if (isInit) {
            return detect(src, face, null, true);
        }
        return null;
    }

    public Bitmap detect(Bitmap src, FaceData face, RectF rect, boolean mirrror) {
        if (!isInit || src == null) {
            return null;
        }

        // The native side fills _rect as x, y, width, height; for {10, 20, 30, 40} the RectF
        // becomes left 10, top 20, right 40, bottom 60.
        float[] _rect = new float[4];
        long nativeFaceData = 0;
        if (face != null) {
            nativeFaceData = face.nativeInstance();
        }

        Bitmap result = nativeBodyDetect(mNativeInstance, nativeFaceData, src, _rect, mirrror);
        if (rect != null) {
            rect.left = _rect[0];
            rect.top = _rect[1];
            rect.right = _rect[0] + _rect[2];
            rect.bottom = _rect[1] + _rect[3];
        }
        return result;
    }

    public Bitmap detect(NativeBitmap src, FaceData face) {
        // Delegates with no rectangle and mirroring on; the isInit and null checks are done in the
        // callee.
        return detect(src, face, null, true);
    }

    public Bitmap detect(NativeBitmap src, FaceData face, RectF rect, boolean mirrror) {
        if (!isInit || src == null) {
            return null;
        }

        float[] _rect = new float[4];
        long nativeFaceData = 0;
        if (face != null) {
            nativeFaceData = face.nativeInstance();
        }

        long nativeSrc = 0;
        if (src != null) {
            nativeSrc = src.nativeInstance();
        }

        Bitmap result = nativeBitmapBodyDetect(mNativeInstance, nativeFaceData, nativeSrc, _rect, mirrror);
        if (rect != null) {
            rect.left = _rect[0];
            rect.top = _rect[1];
            rect.right = _rect[0] + _rect[2];
            rect.bottom = _rect[1] + _rect[3];
        }
        return result;
    }

    /**
     * Mask variant: the native call reports success as a boolean instead of returning a bitmap,
     * and a null bodyMask is passed as handle 0.
     */
    public boolean detect(NativeBitmap src, NativeBitmap bodyMask, FaceData face) {
        return detect(src, bodyMask, face, null, true);
    }

    public boolean detect(NativeBitmap src, NativeBitmap bodyMask, FaceData face, RectF rect, boolean mirrror) {
        if (!isInit || src == null) {
            return false;
        }

        float[] _rect = new float[4];
        long nativeFaceData = 0;
        if (face != null) {
            nativeFaceData = face.nativeInstance();
        }

        long nativeSrc = 0;
        if (src != null) {
            nativeSrc = src.nativeInstance();
        }

        long nativeBodyMask = 0;
        if (bodyMask != null) {
            nativeBodyMask = bodyMask.nativeInstance();
        }

        boolean result = nativeGetBitmapBodyDetect(mNativeInstance, nativeBodyMask, nativeFaceData, nativeSrc, _rect, mirrror);
        if (rect != null) {
            rect.left = _rect[0];
            rect.top = _rect[1];
            rect.right = _rect[0] + _rect[2];
            rect.bottom = _rect[1] + _rect[3];
        }
        return result;
    }

    /**
     * super.finalize runs in the finally block even if the native finalizer throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Log.e("MteBodyDetector", "java finalize render obj address="+mNativeInstance);
            finalizer(mNativeInstance);
        } finally {
            super.finalize();
        }
    }

    private static native long nativeCreate(String model_file, String xml_file);

    private static native void finalizer(long instance);

    private static native Bitmap nativeBodyDetect(long nativeInstance, long nativeFaceData, Bitmap bitmap, float[] rect, boolean mirrror);

    private static native Bitmap nativeBitmapBodyDetect(long nativeInstance, long nativeFaceData, long nativeBitmap, float[] rect, boolean mirrror);

    private static native boolean nativeGetBitmapBodyDetect(long nativeInstance, long nativeBodyMaskBitmap, long nativeFaceData, long nativeBitmap, float[] rect, boolean mirrror);
}
