/*
 * Drives a native real-time segmenter whose detect call passes only frame sizes and a timestamp,
 * with no pixel array from Java. The constructor creates the handle and one init overload
 * configures it. The static helpers check GL 3 support and preload shaders without needing an
 * instance.
 */
package com.renvozo.core.segment;

public class MteSegmentRealtimeDetector extends MteSegmentNativeBaseClass {
    private long nativeInstance;

    public MteSegmentRealtimeDetector() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nativeCreate();
            }
        });
    }

    /**
     * The id, 0 or 1, is what the native init and shader preload receive;
     * MteOpticalFlowSegmentRealtimeDetector also uses this enum.
     */
    static public enum ShaderPrecisionType {
        GL_SHADER_MEDIUM_PRECISION(0),
        GL_SHADER_HIGH_PRECISION(1);

        private ShaderPrecisionType(int nValue) {
            this.id = nValue;
        }
        public final int id;
    }

    /**
     * Defaults: enable true, no model_param, isOnline false and high precision (id 1).
     */
    public boolean init(String model_file) {
        return nativeInit(nativeInstance, model_file, true, null, false,  ShaderPrecisionType.GL_SHADER_HIGH_PRECISION.id);
    }

    public boolean init(String model_file, String model_param) {
        return nativeInit(nativeInstance, model_file, model_param);
    }

    public boolean init(String model_file, boolean enable, String model_param, boolean isOnline, ShaderPrecisionType shaderPrecisionType) {
        return nativeInit(nativeInstance, model_file, enable, model_param, isOnline,  shaderPrecisionType.id);
    }

    /**
     * Unlike the optical-flow variants, no orientation is computed here; the sizes and time go
     * straight to native code.
     */
    public void detect(int input_width, int input_height, int dest_width, int dest_height, float time_of_frame) {
        nativeSegmentRealtimeDetect(nativeInstance, input_width, input_height, dest_width, dest_height, time_of_frame);
    }

    public void release() {
        nativeRelease(nativeInstance);
    }

    @Override
    protected void finalize() throws Throwable {
        finalizer(nativeInstance);
        super.finalize();
    }

    /**
     * The && short-circuits, so nativeCheckGLSupport runs only after nativegl3stubInit returns
     * true.
     */
    public static boolean checkGL3Support() {
        return nativegl3stubInit() && nativeCheckGLSupport();
    }

    /**
     * Static, so it can run before any detector exists; a null shaderPrecisionType throws
     * NullPointerException when its id is read.
     */
    public static boolean loadShaderPre(String model_file, boolean enable, String model_param, ShaderPrecisionType shaderPrecisionType) {
        return nativeLoadShaderPre(model_file, enable, model_param, shaderPrecisionType.id);
    }

    private static native long nativeCreate();

    private static native boolean nativeInit(long handle, String proto, String model_file);
    private static native boolean nativeInit(long handle, String model_file, boolean enable, String model_param, boolean isOnline, int nValue);

    private static native boolean nativeLoadShaderPre(String model_file, boolean enable, String model_param, int nValue);

    private static native void nativeSegmentRealtimeDetect(long handle, int input_width, int input_height, int dest_width, int dest_height, float time_of_frame);

    private static native void nativeRelease(long handle);

    private static native boolean nativegl3stubInit();

    private static native boolean nativeCheckGLSupport();

    private static native void finalizer(long instance);
}
