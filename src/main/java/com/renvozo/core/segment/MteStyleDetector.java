/*
 * Runs a native style transform from a source Bitmap into a destination Bitmap. Two flags gate the
 * work: supported is set only by isSupport, and isInit by a loading constructor or an init
 * overload. run needs both flags, the stop-flag, memory and size queries need isInit, and setParam
 * needs neither. finalize passes the handle to native code.
 */
package com.renvozo.core.segment;

import android.graphics.Bitmap;
import android.util.Log;

public class MteStyleDetector extends MteSegmentNativeBaseClass {
    /**
     * Stays 0 if a loading constructor catches a Throwable before nativeCreate returns.
     */
    private long nativeInstance = 0;
    private boolean isInit = false;
    /**
     * Only isSupport writes this, so a detector built with a model still has run return false
     * until isSupport has returned true.
     */
    private boolean supported = false;
    private static final String TAG = "MteStyleDetector";

    /**
     * Only creates the handle; isSupport and then an init overload are needed before run does
     * work.
     */
    public MteStyleDetector() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nativeCreate();
            }
        });
    }

    /**
     * Any Throwable, including a link error, is logged and swallowed. isInit is set from
     * nativeInit's result, so it stays false when creation or init fails.
     */
    public MteStyleDetector(String modelPath, boolean needDecrypt) {
        try {
            nativeInstance = nativeCreate();
            isInit = nativeInit(nativeInstance, modelPath, needDecrypt);
        } catch (Throwable throwable) {
            Log.i(TAG, "error:public MteStyleDetector(String model_file, boolean needDeCrypt)");
        }
    }

    /**
     * Same flow as the other loading constructor, for a prototxt and model pair; errors are logged
     * and swallowed.
     */
    public MteStyleDetector(String protoTxt, String caffeModel) {
        try {
            nativeInstance = nativeCreate();
            isInit = nativeInit(nativeInstance, protoTxt, caffeModel);
        } catch (Throwable throwable) {
            Log.i(TAG, "error: public MteStyleDetector(String proto, String model) ");
        }
    }

    /**
     * Must be called, and return true, before init or run do anything. supported starts false.
     */
    public boolean isSupport() {
        supported = nativeIsSupport(nativeInstance);
        return supported;
    }

    public boolean init(String modelPath, boolean needDecrypt) {
        boolean result = false;
        // isInit is set before, and regardless of, the native result, while the returned value
        // reports that result; when supported is false, isInit is left as it was and false is
        // returned.
        if(supported){
            isInit = true;
            result = nativeInit(nativeInstance, modelPath, needDecrypt);
        }
        return result;
    }

    public boolean init(String protoTxt, String caffeModel) {
        boolean result = false;
        if(supported){
            isInit = true;
            result = nativeInit(nativeInstance, protoTxt, caffeModel);
        }
        return result;
    }

    public boolean run(Bitmap src, Bitmap dst, long intensityData, long featureKey, long param, double priority) {
        boolean result = false;
        if(supported && isInit){
            result = nativeStyleRun(nativeInstance, src, dst, intensityData, featureKey, param, priority);
        }
        return result;
    }

    /**
     * Not gated by either flag, so it reaches native code with whatever handle exists, including
     * 0.
     */
    public boolean setParam(long intensityData, long param) {
        return nativeSetParam(nativeInstance, intensityData, param);
    }

    public boolean runStopFlag() {
        return isInit ? nativeRunStopFlag(nativeInstance) : false;
    }

    public boolean setRunStopFlag(boolean runStop) {
        return isInit ? nativeSetRunStopFlag(nativeInstance, runStop) : false;
    }

    public boolean memFreeOk() {
        return isInit ? nativeMemFreeOk(nativeInstance) : false;
    }

    /**
     * Returns 0 before init instead of asking native code.
     */
    public long calMemSize(long width, long height) {
        return isInit ? nativeCalMaxMemSize(nativeInstance, width, height) : 0;
    }

    @Override
    protected void finalize() throws Throwable {
        finalizer(nativeInstance);
        super.finalize();
    }

    private static native long nativeCreate();
    private static native void finalizer(long instance);
    private static native boolean nativeInit(long instance, String modelPath, boolean needDecrypt);
    private static native boolean nativeInit(long instance, String protoTxt, String caffeModel);
    private static native boolean nativeIsSupport(long instance);
    private static native boolean nativeStyleRun(long instance, Bitmap src, Bitmap dst, long intensityData, long featureKey, long param, double priority);
    private static native boolean nativeSetParam(long instance, long intensityData, long param);
    private static native boolean nativeRunStopFlag(long instance);
    private static native boolean nativeSetRunStopFlag(long instance, boolean runStop);
    private static native boolean nativeMemFreeOk(long instance);
    private static native long nativeCalMaxMemSize(long instance, long width, long height);
}
