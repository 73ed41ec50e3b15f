/*
 * Wraps one native face-reshape instance by its long handle, which the constructor creates through
 * trySyncRunNativeMethod. setFaceData passes a FaceData's own handle with an image size,
 * setParameterValues passes a type code and a value array, and drawToTexture renders a chosen face
 * between GL texture and framebuffer pairs. All of them forward the handle without checking it.
 */
package com.renvozo.core.processor;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.FaceData;

/**
 * 单帧人脸美型 (native, drawn with OpenGL on the render thread)
 */
public class MTuneProcessor extends NativeBaseClass {

    private static native long nCreate();
    private static native void nInit(long instance);
    private static native void nRelease(long instance);
    private static native void nSetParameterValues(long instance, int type, float[] values);
    private static native void nSetFaceData(long instance, long faceData, int width, int height);
    private static native void nDrawToTexture(long instance, int faceID, int dstTexture, int dstFbo,
                                              int width, int height, int srcTexture, int srcFbo);
    private static native void nFinalize(long instance);

    /**
     * Reads the pixels of framebuffer fbo (x, y, width, height) into the native bitmap.
     */
    public static native boolean nGetNativeBitmapByReadPixelsFromFbo(long bitmap, int fbo, int x, int y, int width, int height);

    /**
     * Stays 0 until the constructor's Runnable runs nCreate; only finalize sets it back to 0.
     */
    private long nativeInstance;

    public MTuneProcessor() {
        nativeInstance = 0L;
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    /**
     * 必须在渲染线程中调用
     */
    public void init() {
        nInit(nativeInstance);
    }

    public void release() {
        nRelease(nativeInstance);
    }

    public void setParameterValues(int type, float[] values) {
        nSetParameterValues(nativeInstance, type, values);
    }

    public void setFaceData(FaceData faceData, int width, int height) {
        // A null FaceData is skipped without any native call and without an error.
        if (faceData != null) {
            nSetFaceData(nativeInstance, faceData.nativeInstance(), width, height);
        }
    }

    /**
     * Draws face faceID of the source texture, reshaped, into the destination texture.
     */
    public void drawToTexture(int faceID, int dstTexture, int dstFbo, int width, int height, int srcTexture, int srcFbo) {
        nDrawToTexture(nativeInstance, faceID, dstTexture, dstFbo, width, height, srcTexture, srcFbo);
    }

    @Override
    protected void finalize() throws Throwable {
        // nFinalize runs even when the handle is 0, and super.finalize is skipped if it throws.
        nFinalize(nativeInstance);
        nativeInstance = 0L;
        super.finalize();
    }
}
