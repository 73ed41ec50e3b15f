/*
 * Drives a native real-time segmenter that takes a destination size, a shader precision and a
 * segment model choice in addition to the frame bytes. The constructor creates the handle and init
 * configures it. detect runs per frame after turning rotate and mirror into an orientation code,
 * using the same table as the CPU variant. Enum constants carry the int ids that cross into native
 * code, and release and finalize both pass the handle to native code.
 */
package com.renvozo.core.segment;

public class MteOpticalFlowSegmentRealtimeDetector extends MteSegmentNativeBaseClass {
    private long nativeInstance;

    static public enum ShaderPrecisionType {
        GL_SHADER_MEDIUM_PRECISION(0),
        GL_SHADER_HIGH_PRECISION(1);

        private ShaderPrecisionType(int nValue) {
            this.id = nValue;
        }
        public final int id;
    }

    /**
     * Its id is the last argument of the native init; HEAD_STRAIGHT sends 0 and
     * WIDTH_BIGGER_HEIGHT sends 1.
     */
    static public enum SegmentModel {
        HEAD_STRAIGHT(0),
        WIDTH_BIGGER_HEIGHT(1);

        private SegmentModel(int nValue) {
            this.id = nValue;
        }
        public final int id;
    }

    public MteOpticalFlowSegmentRealtimeDetector() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nativeCreate();
            }
        });
    }

    /**
     * The precision type comes from MteSegmentRealtimeDetector, not from this class's enum; its id
     * is sent as an int, and the segment model defaults to HEAD_STRAIGHT.
     */
    public boolean init(String model_file, boolean enable, String model_param, boolean isOnline, MteSegmentRealtimeDetector.ShaderPrecisionType shaderPrecisionType) {
        return nativeInit(nativeInstance, model_file, enable, model_param, isOnline, shaderPrecisionType.id, SegmentModel.HEAD_STRAIGHT.id);
    }

    /**
     * A null shaderPrecisionType or segmentModel throws NullPointerException when its id is read,
     * before any native call.
     */
    public boolean init(String model_file, boolean enable, String model_param, boolean isOnline, MteSegmentRealtimeDetector.ShaderPrecisionType shaderPrecisionType, SegmentModel segmentModel) {
        return nativeInit(nativeInstance, model_file, enable, model_param, isOnline, shaderPrecisionType.id, segmentModel.id);
    }
    
    /**
     * dest_width and dest_height go through unchanged; only rotate and mirror are combined.
     */
    public void detect(int input_width, int input_height, int dest_width, int dest_height, byte[] input_data, int width, int height, int rotate, boolean mirror, boolean drop_frame, int mini_input_min, float time_of_frame) {
        // Any rotate outside 0, 90, 180 and 270 leaves 7; mirror with 180 gives 3, and no mirror
        // with 180 gives 4.
        int orientation = 7;
        if (mirror) {
            switch (rotate) {
                case 0: {
                    orientation = 1;
                    break;
                }
                case 90: {
                    orientation = 6;
                    break;
                }
                case 180: {
                    orientation = 3;
                    break;
                }
                case 270: {
                    orientation = 8;
                    break;
                }
            }
        } else {
            switch (rotate) {
                case 0: {
                    orientation = 2;
                    break;
                }
                case 90: {
                    orientation = 7;
                    break;
                }
                case 180: {
                    orientation = 4;
                    break;
                }
                case 270: {
                    orientation = 5;
                    break;
                }
            }
        }

        nativeSegmentRealtimeDetect(nativeInstance, input_width, input_height, dest_width, dest_height, input_data, width, height, orientation, drop_frame, mini_input_min, time_of_frame);
    }

    public void release() {
        nativeRelease(nativeInstance);
    }

    @Override
    protected void finalize() throws Throwable {
        finalizer(nativeInstance);
        super.finalize();
    }

    private static native long nativeCreate();
    private static native boolean nativeInit(long handle, String proto, String model_file, int precision);
    private static native boolean nativeInit(long handle, String cpuProtoTxtFilePath, boolean cpuModelArtifitialFilePath, String modelParam, boolean isOnline, int precision, int segmentModel);
    private static native void nativeSegmentRealtimeDetect(long handle, int input_width, int input_height, int dest_width, int dest_height, byte[] input_data,
                                                           int screen_width, int screen_height, int orientation, boolean drop_frame, int mini_input_min, float time_of_frame);
    private static native void nativeRelease(long handle);
    private static native void finalizer(long instance);
}
