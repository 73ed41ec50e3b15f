package com.renvozo.core.face;

import com.renvozo.core.MteApplication;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

/**
 * Dense face points interpolated by the native engine (library mttypes) from an image and its
 * face detection, used by the beauty and filter effects. {@link #nativeInstance()} is the handle
 * those calls take.
 */
public class InterPoint {

    static {
        MteApplication.getInstance();
    }

    protected long nativeInstance = 0;

    private static native long nativeCreate();

    private static native void nativeRelease(long instance);

    private static native boolean nativeRun(long instance, long bitmap, long faceData);

    public InterPoint() {
        nativeInstance = nativeCreate();
    }

    public long nativeInstance() {
        return nativeInstance;
    }

    /**
     * Computes the points for the faces of faceData on bitmap.
     */
    public boolean run(NativeBitmap bitmap, FaceData faceData) {
        if (nativeInstance == 0 || bitmap == null || faceData == null) {
            return false;
        }
        return nativeRun(nativeInstance, bitmap.nativeInstance(), faceData.nativeInstance());
    }

    public synchronized void release() {
        if (nativeInstance != 0) {
            nativeRelease(nativeInstance);
            nativeInstance = 0;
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
}
