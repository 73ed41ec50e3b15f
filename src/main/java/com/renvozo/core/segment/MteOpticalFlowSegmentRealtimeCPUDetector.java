/*
 * Drives a native real-time segmenter from raw frame bytes on the CPU. The constructor creates the
 * native handle and one of the init overloads configures it. detect then runs per frame after
 * turning the camera rotation and mirror flag into a single orientation code. release and finalize
 * each pass the same handle to native code.
 */
package com.renvozo.core.segment;

public class MteOpticalFlowSegmentRealtimeCPUDetector extends MteSegmentNativeBaseClass {
    private long nativeInstance;

    public MteOpticalFlowSegmentRealtimeCPUDetector() {
        trySyncRunNativeMethod(new Runnable() {
            @Override
            public void run() {
                nativeInstance = nativeCreate();
            }
        });
    }

    /**
     * Both init overloads return the native result unchanged; nothing here records whether init
     * succeeded, so detect does not check it.
     */
    public boolean init(String model_file, boolean enable) {
        return nativeInit(nativeInstance, model_file, enable);
    }

    public boolean init(String cpuProtoTxtFilePath, String cpuModelArtifitialFilePath){
        return nativeInit(nativeInstance, cpuProtoTxtFilePath, cpuModelArtifitialFilePath);
    }

    public void detect(int input_width, int input_height, int input_stride, byte[] input_data,
                       int width, int height, int rotate, boolean mirror, boolean drop_frame, int mini_input_min, float time_of_frame) {
        // 7 is kept when rotate is not 0, 90, 180 or 270, which matches the unmirrored 90 case; so
        // rotate 45 behaves like rotate 90 without mirroring.
        int orientation = 7;
        // Mirrored frames map 0, 90, 180, 270 to 1, 6, 3, 8; unmirrored frames map them to 2, 7,
        // 4, 5. For example, mirror true with rotate 270 sends orientation 8.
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

        nativeSegmentRealtimeDetect(nativeInstance, input_width, input_height, input_stride, input_data, width, height, orientation, drop_frame, mini_input_min, time_of_frame);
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

    private static native boolean nativeInit(long handle, String proto, String model_file);

    private static native boolean nativeInit(long handle, String cpuProtoTxtFilePath, boolean cpuModelArtifitialFilePath);

    private static native void nativeSegmentRealtimeDetect(long handle, int input_width, int input_height, int input_stride, byte[] input_data,
                                                           int screen_width, int screen_height, int orientation, boolean drop_frame, int mini_input_min, float time_of_frame);

    private static native void nativeRelease(long handle);

    private static native void finalizer(long instance);
}
