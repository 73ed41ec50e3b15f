package com.renvozo.core.facedetect;

import android.content.Context;
import android.support.annotation.Keep;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.FaceData;

/**
 * @ClassName: MTFaceTracker
 * @Description: 人脸跟踪单例，封装原生人脸检测库
 */
@Keep
public class MTFaceTracker {

    /**
     * 输入图像数据的像素格式
     **/
    public static final int PIXEL_FORMAT_GRAY = 0;
    public static final int PIXEL_FORMAT_RGBA = 1;
    public static final int PIXEL_FORMAT_NV12 = 2;
    public static final int PIXEL_FORMAT_NV21 = 3;
    public static final int PIXEL_FORMAT_I420 = 4;

    private long nativeDetector;

    private MTFaceTracker() {

    }

    /**
     * Holder idiom: the JVM creates the single instance on first call, thread-safely. The static
     * library loading below runs before this returns.
     */
    public static MTFaceTracker instance() {
        return ApplicationConfigureHolder.sharedApplicationConfigure;
    }

    private static class ApplicationConfigureHolder {
        static final MTFaceTracker sharedApplicationConfigure = new MTFaceTracker();
    }

    static {
        // Load order matters: mttypes, then MTLabFace, then mtfacedetect. Only a MTLabFace failure
        // is swallowed; a failure on the other two escapes the static initializer. Without an
        // application context, System.loadLibrary is used instead.
        if (MteApplication.getInstance().getContext() != null) {
            ReLinker
                .loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            try {
                ReLinker
                    .loadLibrary(MteApplication.getInstance().getContext(), "MTLabFace");
            } catch (Throwable throwable) {

            }
            ReLinker
                .loadLibrary(MteApplication.getInstance().getContext(), "mtfacedetect");
        } else {
            System.loadLibrary("mttypes");
            try {
                System.loadLibrary("MTLabFace");
            } catch (Throwable throwable) {
            }
            System.loadLibrary("mtfacedetect");
        }

    }

    /**
     * @param context 上下文
     * @return context 为空时返回 false
     * @Title: faceDetect_init
     * @Description: 初始化算法，失败时抛出 RuntimeException
     */
    public synchronized boolean faceDetect_init(Context context) {
        if (context != null) {
            // The current handle goes in and is replaced by the returned one. A 0 result throws,
            // leaving nativeDetector at 0.
            nativeDetector = nativeInit(nativeDetector, context);
            if (nativeDetector == 0) {
                throw new RuntimeException("ERROR: face tracker init failed.");
            }
            return true;
        }
        return false;
    }

    /**
     * @Title: faceDetect_release
     * @Description: 释放算法，NDK对象数据清理
     */
    public synchronized void faceDetect_release() {
        nativeRelease(nativeDetector);
        // Zeroing the handle means later calls pass 0, never the released value. faceDetect_init
        // can then create a fresh detector.
        nativeDetector = 0;
    }

    /**
     * @param max 最大人脸数目
     * @Title: faceDetect_setMaxFaceCount
     * @Description: 设置需要检测的最大人脸数目
     */
    public synchronized void faceDetect_setMaxFaceCount(int max) {
        // Passes whatever handle is held, which is 0 before init or after release.
        nativeSetMaxFaceCount(nativeDetector, max);
    }

    /**
     * @return int
     * @Title: faceDetect_GetMaxFaceCount
     * @Description: 获取人脸最大检测数目值
     */
    public synchronized int faceDetect_GetMaxFaceCount() {
        return nativeGetMaxFaceCount(nativeDetector);
    }

    /**
     * @Title: faceDetect_StopTracking
     * @Description: 停止人脸跟踪
     */
    public synchronized void faceDetect_StopTracking() {
        nativeStopTracking(nativeDetector);
    }

    /**
     * @param image  图像数据
     * @param width  图像宽度
     * @param height 图像高度
     * @param format 像素格式
     * @param angle  旋转角度
     * @param resize 缩放参数
     * @param tData  人脸数据输出
     * @return tData 为空时返回 0
     * @Title: faceDetect_detect
     * @Description: 检测人脸，结果写入 tData
     */
    public synchronized int faceDetect_detect(byte[] image, int width, int height, int format, int angle, int resize, FaceData tData) {
        int ret;
        if (tData != null) {
            // The native order is format, width, height, unlike this method's width, height,
            // format. format takes one of the PIXEL_FORMAT_* values.
            ret = nativeTracking(nativeDetector, tData.nativeInstance(), image, format, width, height, angle, resize);
        } else {
            // A null tData skips the native call entirely and reports 0.
            ret = 0;
        }
        return ret;
    }

    /**
     * @Title: nativeInit
     * @Description: 算法初始化
     * @param: handle 算法句柄
     * @param: context 上下文
     */
    private static native long nativeInit(long handle, Context context);

    /**
     * @Title: nativeRelease
     * @Description: NDK释放
     * @param: handle 算法句柄
     */
    private static native void nativeRelease(long handle);

    /**
     * @Title: nativeSetMaxFaceCount
     * @Description: 设置最大人脸数目
     * @param: handle 算法句柄
     * @param: threshold 最大人脸数目
     */
    private static native void nativeSetMaxFaceCount(long handle, int threshold);

    /**
     * @Title: nativeGetMaxFaceCount
     * @Description: 获取最大人脸数目
     * @param: handle 算法句柄
     */
    private static native int nativeGetMaxFaceCount(long handle);

    /**
     * @Title: nativeStopTracking
     * @Description: 停止人脸跟踪
     * @param: handle 算法句柄
     */
    private static native void nativeStopTracking(long handle);

    /**
     * @param handle    算法句柄
     * @param pFaceData 人脸数据地址
     * @param data      图像数据
     * @param format    像素格式
     * @param width     图像宽度
     * @param height    图像高度
     * @param angle     旋转角度
     * @param resize    缩放参数
     * @Title: nativeTracking
     * @Description: NDK 检测人脸，输出人脸信息
     */
    private static native int nativeTracking(long handle, long pFaceData, byte[] data, int format, int width, int height,
                                             int angle, int resize);

}
