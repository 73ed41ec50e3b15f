/*
 * Wraps one native body-reshape instance identified by a long handle. The constructor obtains the
 * handle through the inherited trySyncRunNativeMethod. Every public method then passes that handle
 * and its arguments unchanged to the matching native call, with no checks on either. Textures and
 * framebuffers travel as integer GL ids, mostly as texture and framebuffer pairs for the
 * destination, source and mask. finalize hands the handle to nFinalize and zeroes it.
 */
package com.renvozo.core.processor;

import com.renvozo.core.NativeBaseClass;

/**
 * 人体美型 (native, drawn with OpenGL on the render thread)
 */
public class MTPoseProcessor extends NativeBaseClass {

    /**
     * The returned handle is the first argument of every other native call in this class.
     */
    private static native long nCreate();
    private static native void nInit(long instance);
    private static native void nRelease(long instance);
    private static native void nReset(long instance);
    /**
     * count travels alongside values; nothing here compares it with values.length.
     */
    private static native void nSetParameterValues(long instance, int type, float[] values, int count);
    private static native void nDrawToTexture(long instance, int poseID, int dstTexture, int dstFbo, int width, int height,
                                              int srcTexture, int srcFbo, int maskTexture, int maskFbo, int displayLineLevel);
    private static native float[] nGetOrigEdgePoseLandmarks(long instance, int index);
    private static native int[] nGetPoseEffectCapacity(long instance, int poseID, int poseCount);
    private static native int[] nGetRealOutputRect(long instance);
    private static native int[] nGetRectForOutputTex(long instance);
    /**
     * Sets the reference pose from the landmark array with its length and pose count, the source
     * and mask as texture and framebuffer pairs, and a width and height.
     */
    private static native void nSetBasePoseLandmarks(long instance, int texture, int fbo, int maskTexture, int maskFbo,
                                                     float[] poseLandmarks, int length, int poseCount, int width, int height);
    private static native void nSetDebug(long instance, int debug);
    private static native void nSetFaceLandmarks(long instance, float[] faceLandmarks, int poseID, int faceID);
    private static native void nSetMaxTexWHInfo(long instance, int width, int height);
    private static native void nSetOriginWHInfo(long instance, int width, int height, int outputWidth, int outputHeight);
    private static native void nSetBackgroundColor(long instance, float r, float g, float b, float a);
    private static native void nSetCurveCircleTex(long instance, int texture);
    private static native void nFinalize(long instance);

    /**
     * Stays 0 until nCreate has run inside the constructor's Runnable; release leaves it
     * unchanged, and only finalize resets it.
     */
    private long nativeInstance;

    public MTPoseProcessor() {
        nativeInstance = 0L;
        // The handle is assigned from inside this anonymous Runnable, which is why the field
        // cannot be final.
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nCreate();
            }
        });
    }

    public void init() {
        nInit(nativeInstance);
    }

    public void release() {
        // Leaves nativeInstance set, so the same handle still reaches any later call and finalize.
        nRelease(nativeInstance);
    }

    public void reset() {
        nReset(nativeInstance);
    }

    public void setParameterValues(int type, float[] values, int count) {
        nSetParameterValues(nativeInstance, type, values, count);
    }

    /**
     * Draws pose poseID from the source pair into the destination pair at width x height;
     * displayLineLevel is forwarded untouched.
     */
    public void drawToTexture(int poseID, int dstTexture, int dstFbo, int width, int height, int srcTexture, int srcFbo,
                              int maskTexture, int maskFbo, int displayLineLevel) {
        nDrawToTexture(nativeInstance, poseID, dstTexture, dstFbo, width, height, srcTexture, srcFbo,
                maskTexture, maskFbo, displayLineLevel);
    }

    /**
     * @return x0,y0,x1,y1...
     */
    public float[] getOrigEdgePoseLandmarks(int index) {
        // Values come in x, y pairs, so the number of points is half the array length.
        return nGetOrigEdgePoseLandmarks(nativeInstance, index);
    }

    public int[] getPoseEffectCapacity(int poseID, int poseCount) {
        return nGetPoseEffectCapacity(nativeInstance, poseID, poseCount);
    }

    /**
     * @return [left, top, width, height]
     */
    public int[] getRealOutputRect() {
        return nGetRealOutputRect(nativeInstance);
    }

    /**
     * @return [left, top, width, height]
     */
    public int[] getRectForOutputTex() {
        return nGetRectForOutputTex(nativeInstance);
    }

    public void setBasePoseLandmarks(int texture, int fbo, int maskTexture, int maskFbo, float[] poseLandmarks,
                                     int length, int poseCount, int width, int height) {
        nSetBasePoseLandmarks(nativeInstance, texture, fbo, maskTexture, maskFbo, poseLandmarks, length, poseCount, width, height);
    }

    public void setDebug(int debug) {
        nSetDebug(nativeInstance, debug);
    }

    public void setFaceLandmarks(float[] faceLandmarks, int poseID, int faceID) {
        nSetFaceLandmarks(nativeInstance, faceLandmarks, poseID, faceID);
    }

    public void setMaxTexWHInfo(int width, int height) {
        nSetMaxTexWHInfo(nativeInstance, width, height);
    }

    public void setOriginWHInfo(int width, int height, int outputWidth, int outputHeight) {
        nSetOriginWHInfo(nativeInstance, width, height, outputWidth, outputHeight);
    }

    public void setBackgroundColor(float r, float g, float b, float a) {
        nSetBackgroundColor(nativeInstance, r, g, b, a);
    }

    public void setCurveCircleTex(int texture) {
        nSetCurveCircleTex(nativeInstance, texture);
    }

    @Override
    protected void finalize() throws Throwable {
        // Called whatever the handle's value; no try/finally wraps it, so super.finalize is
        // skipped if nFinalize throws.
        nFinalize(nativeInstance);
        nativeInstance = 0L;
        super.finalize();
    }
}
