/*
 * Java front end of a native face detector: the static block loads the native libraries, and
 * faceDetect_init creates the detector from a model path and the FDFAConfig. The faceDetect_*
 * methods pass raw byte arrays, Android Bitmaps or NativeBitmaps to it, and results land in a
 * FaceData through its native instance. Several variants also pass face rectangles as flat float
 * arrays, either given by the caller or built from eye and mouth points by
 * createFaceRectFromPoints. Detection uses the handle set by faceDetect_init, config edits reach
 * native code through flushConfig, and faceDetect_release frees the handle and zeroes it.
 */
package com.renvozo.core.facedetect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@Keep
public class FaceDetector {

    /**
     * Settings object shared with native code: passed to nativeInit and nativeFlushConfig, and
     * handed out by getConfig for editing.
     */
    private FDFAConfig mConfig;

    /**
     * Static, so the context saved by the most recent faceDetect_init is shared by every instance
     * and used by getAssetManager when the application has no context.
     */
    private static Context mContext;
    /**
     * Native detector handle; 0 until faceDetect_init succeeds and again after faceDetect_release.
     */
    private long nativeDetector;

    public enum PIXEL_FORMAT {
        PIXEL_FORMAT_GRAY(0),
        PIXEL_FORMAT_RGBA(1),
        PIXEL_FORMAT_NV12(2),
        PIXEL_FORMAT_NV21(3),
        PIXEL_FORMAT_I420(4);
        /**
         * Integer code handed to the native detect calls in place of the enum.
         */
        public final int format;

        PIXEL_FORMAT(int value) {
            this.format = value;
        }
    }

    static {
        // Loads mttypes first and mtfacedetect last. Any Throwable from loading mtnn and MTLabFace
        // in between is swallowed, so the class still loads without them. ReLinker is used when
        // the application context exists, otherwise System.loadLibrary.
        if (MteApplication.getInstance().getContext() != null) {
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            try {
                ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mtnn");
                ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "MTLabFace");
            } catch (Throwable throwable) {
            }
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mtfacedetect");
        } else {
            System.loadLibrary("mttypes");
            try {
                System.loadLibrary("mtnn");
                System.loadLibrary("MTLabFace");
            } catch (Throwable throwable) {
            }
            System.loadLibrary("mtfacedetect");
        }
    }

    /**
     * Detection settings read by native code at init and on flushConfig; every field is 0 unless
     * the caller sets it.
     */
    public static class FDFAConfig {
        public int detectInterval;
        public int faceLimit;
        public float smoothThreshold;
        public float scoreThreshold;
    }

    public FaceDetector() {
        mConfig = new FDFAConfig();
    }

    /**
     * Prefers the application context, falls back to the one saved by faceDetect_init, and returns
     * null if neither exists.
     */
    public static AssetManager getAssetManager() {
        Context context = MteApplication.getInstance().getContext() != null ? MteApplication.getInstance().getContext() : mContext;
        if (context != null) {
            return context.getAssets();
        } else {
            return null;
        }
    }

    public void Reset() {
        nativeReset(nativeDetector);
    }

    /**
     * Zeroing the handle after release means later calls pass 0 rather than the freed value.
     */
    public void faceDetect_release() {
        nativeRelease(nativeDetector);
        nativeDetector = 0;
    }


    /**
     * Never returns false: a missing context or a zero handle from nativeInit both throw
     * RuntimeException. A null context falls back to the application context, and a null or empty
     * model path becomes models/fdfa. The current handle is passed into nativeInit, so a repeated
     * call hands it the existing detector.
     */
    public boolean faceDetect_init(Context context, @NonNull String modelPath) {
        String _modelPath = modelPath;
        if (context == null) {
            context = MteApplication.getInstance().getContext();
        }
        FaceDetector.mContext = context;

        if (FaceDetector.mContext == null)
            throw new RuntimeException("ERROR:faceDetect_init context is null ,please make sure context is not null. Or make sure BaseApplication class in package:com.renvozo.library.application  exist");

        if (modelPath == null || modelPath.equals("")) {
            _modelPath = "models/fdfa";
        }
        nativeDetector = nativeInit(nativeDetector, context, _modelPath, mConfig);

        if (nativeDetector == 0) {
            throw new RuntimeException("ERROR: face detector init failed.");
        }

        return true;

    }

    /**
     * Turns on the timing logs written by the detect methods.
     */
    boolean showLog = false;

    public void isShowLog(boolean showLog) {
        this.showLog = showLog;
    }

    public FDFAConfig getConfig() {
        return mConfig;
    }

    /**
     * Pushes the current mConfig fields to the native detector; edits made through getConfig have
     * no native effect until this call or a new faceDetect_init.
     */
    public void flushConfig() {
        nativeFlushConfig(nativeDetector, mConfig);
    }


    /**
     * Frame counter and accumulated milliseconds for the averaged timing log of the
     * reusable-FaceData byte-array overload, shared across its calls.
     */
    int Count = 0;
    long sum = 0;

    /**
     * Fills reuseData in place when given, otherwise a new FaceData that the caller never sees, so
     * only the face count comes back; null data returns 0.
     */
    public synchronized int faceDetect_Data(byte[] data, int width, int height, PIXEL_FORMAT format, int stride, int exif_orientation, FaceData reuseData) {
        if (data != null) {
            FaceData out_data = null;
            if (reuseData == null) {
                out_data = new FaceData();
            } else {
                out_data = reuseData;
            }
            long start_time = System.currentTimeMillis();
            nativeDetectData(nativeDetector, out_data.nativeInstance(), data, format.format, width, height, stride, exif_orientation);
            sum += System.currentTimeMillis() - start_time;
            Count++;
            // average time over every 20 frames
            if (Count >= 20) {
                // sum / 20 is integer division, e.g. 20 frames totalling 330 ms log 16 ms; both
                // counters reset whether or not logging is on.
                if (showLog)
                    Log.i("FDFA", "RGBA tracking 1 frame time: " + sum / 20 + "ms, width = " + width + " height = " + height + " format = " + format + " stride = " + stride + " exif = " + exif_orientation);
                Count = 0;
                sum = 0;
            }
            return out_data.getFaceCount();
        }
        return 0;

    }

    /**
     * Takes the image split into a ByteBuffer and a separate luminance array; if either is null, 0
     * is returned without a native call. No pixel format code is sent on this path.
     */
    public synchronized int faceDetect_Data(ByteBuffer buffer, int width, int height, byte[] luminance, int stride, int exif_orientation, FaceData reuseData) {
        if (buffer != null && luminance != null) {
            FaceData out_data = null;
            if (reuseData == null) {
                out_data = new FaceData();
            } else {
                out_data = reuseData;
            }
            nativeDetectWithMultiDataBuffer(nativeDetector, out_data.nativeInstance(), buffer, luminance, width, height, stride, exif_orientation);
            return out_data.getFaceCount();
        }
        return 0;
    }
    /**
     * Same as the ByteBuffer overload but with two byte arrays, luminance and chrominance; either
     * being null returns 0.
     */
    public synchronized int faceDetect_Data(byte[] luminance, int width, int height, byte[] chrominance, int stride, int exif_orientation, FaceData reuseData) {
        if (luminance != null && chrominance != null) {
            FaceData out_data = null;
            if (reuseData == null) {
                out_data = new FaceData();
            } else {
                out_data = reuseData;
            }
            nativeDetectWithMultiData(nativeDetector, out_data.nativeInstance(), luminance, chrominance, width, height, stride, exif_orientation);
            return out_data.getFaceCount();
        }
        return 0;
    }

    /**
     * Derives the stride from the format: 4 bytes per pixel for RGBA and 1 for every other format,
     * e.g. width 640 gives 2560 or 640.
     */
    public synchronized FaceData faceDetect_Data(int fileDescriptor, byte[] data, int width, int height, PIXEL_FORMAT format,
                                                 int exif_orientation) {
        if (data != null) {
            int stride = format == PIXEL_FORMAT.PIXEL_FORMAT_RGBA ? width * 4 : width;
            return faceDetect_Data(data, width, height, format, stride, exif_orientation);
        }
        return null;
    }

    /**
     * Always allocates a fresh FaceData and returns it, or null for null data; each call is timed
     * on its own rather than averaged.
     */
    public synchronized FaceData faceDetect_Data(byte[] data, int width, int height, PIXEL_FORMAT format, int stride,
                                                 int exif_orientation) {
        if (data != null) {
            FaceData out_data = new FaceData();
            long start_time = System.currentTimeMillis();
            nativeDetectData(nativeDetector, out_data.nativeInstance(), data, format.format, width, height, stride, exif_orientation);
            if (showLog)
                Log.i("FDFA", "faceDetect_Data time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + width + " height = " + height + " format = " + format + " stride = " + stride + " exif = " + exif_orientation);
            return out_data;
        }
        return null;
    }

    /**
     * Each Rect becomes four floats in the order left, top, right, bottom, so two rects give 8
     * floats; rects must be non-null. The exif orientation sent is fixed at 1.
     */
    public synchronized FaceData faceDetect_Data_withFace(byte[] data, int width, int height, PIXEL_FORMAT format, int stride, ArrayList<Rect> rects) {
        if (data != null) {
            FaceData out_data = new FaceData();
            float[] arr_rects = new float[rects.size() * 4];
            int index = 0;
            for (Rect r : rects) {
                arr_rects[0 + 4 * index] = r.left;
                arr_rects[1 + 4 * index] = r.top;
                arr_rects[2 + 4 * index] = r.right;
                arr_rects[3 + 4 * index] = r.bottom;
                index++;
            }
            long start_time = System.currentTimeMillis();
            nativeDetectDataOutFace(nativeDetector, out_data.nativeInstance(), data, format.format, width, height, stride, 1, arr_rects);
            if (showLog)
                Log.i("FDFA", "faceDetect_Data_withFace time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + width + " height = " + height + " format = " + format + " stride = " + stride);
            return out_data;
        }
        return null;
    }

    public synchronized FaceData faceDetect_Bitmap(Bitmap bitmap) {
        if (bitmap != null) {
            FaceData out_data = new FaceData();
            long start_time = System.currentTimeMillis();
            nativeDetectBitmap(nativeDetector, bitmap, out_data.nativeInstance());
            if (showLog)
                Log.i("FDFA", "faceDetect_Bitmap time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
            return out_data;
        }
        return null;
    }

    /**
     * Bitmap counterpart of faceDetect_Data_withFace, packing rects the same way; no exif value is
     * sent.
     */
    public synchronized FaceData faceDetect_Bitmap_withFace(Bitmap bitmap, ArrayList<Rect> rects) {
        if (bitmap != null) {
            FaceData out_data = new FaceData();
            float[] arr_rects = new float[rects.size() * 4];
            int index = 0;
            for (Rect r : rects) {
                arr_rects[0 + 4 * index] = r.left;
                arr_rects[1 + 4 * index] = r.top;
                arr_rects[2 + 4 * index] = r.right;
                arr_rects[3 + 4 * index] = r.bottom;
                index++;
            }
            long start_time = System.currentTimeMillis();
            nativeDetectBitmapWithOutFace(nativeDetector, bitmap, out_data.nativeInstance(), arr_rects);
            if (showLog)
                Log.i("FDFA", "faceDetect_Data_withFace time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + bitmap.getWidth() + " height = " + bitmap.getHeight() + " rects = " + rects);
            return out_data;
        }
        return null;
    }

    /**
     * Detects on the NativeBitmap's native instance; returns null only for a null bitmap.
     */
    public synchronized FaceData faceDetect_NativeBitmap(NativeBitmap bitmap) {
        if (bitmap != null) {
            FaceData out_data = new FaceData();
            long start_time = System.currentTimeMillis();
            nativeDetect(nativeDetector, bitmap.nativeInstance(), out_data.nativeInstance());
            if (showLog)
                Log.i("FDFA", "faceDetect_NativeBitmap time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
            return out_data;
        }
        return null;
    }

    /**
     * Packs rects as left, top, right, bottom per face before passing them with the NativeBitmap's
     * native instance.
     */
    public synchronized FaceData faceDetect_NativeBitmap_withFace(NativeBitmap bitmap,
                                                                  ArrayList<Rect> rects) {
        if (bitmap != null) {
            FaceData out_data = new FaceData();
            float[] arr_rects = new float[rects.size() * 4];
            int index = 0;
            for (Rect r : rects) {
                arr_rects[0 + 4 * index] = r.left;
                arr_rects[1 + 4 * index] = r.top;
                arr_rects[2 + 4 * index] = r.right;
                arr_rects[3 + 4 * index] = r.bottom;
                index++;
            }
            long start_time = System.currentTimeMillis();
            nativeDetectWithOutFace(nativeDetector, bitmap.nativeInstance(), out_data.nativeInstance(), arr_rects);
            if (showLog)
                Log.i("FDFA", "faceDetect_NativeBitmap_withFace time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + bitmap.getWidth() + " height = " + bitmap.getHeight() + " rects = " + rects);
            return out_data;
        }
        return null;
    }

    /**
     * Builds one square box per face from normalized eye and mouth points scaled by the image
     * size; returns null if any list is null or the three sizes differ. The box is centred halfway
     * between the eye midpoint and the mouth, with a half-side equal to the eye distance. Example
     * on 100x100: eyes (0.4,0.4) and (0.6,0.4) with mouth (0.5,0.6) give eye midpoint (50,40),
     * centre (50,50), distance 20 and box [30,30,70,70].
     */
    public float[] createFaceRectFromPoints(ArrayList<PointF> leftEyes, ArrayList<PointF> rightEyes,
                                            ArrayList<PointF> mouth, int mTmpWidth, int mTmpHeight) {
        if (null == leftEyes || null == rightEyes || null == mouth || leftEyes.size() != rightEyes.size() || leftEyes.size() != mouth.size()) {
            return null;
        } else {
            int resultSize = leftEyes.size();
            float face_Rect[] = new float[resultSize * 4];
            for (int i = 0; i < resultSize; ++i) {
                PointF leftEyePoint = new PointF(leftEyes.get(i).x * mTmpWidth, leftEyes.get(i).y * mTmpHeight);

                PointF rightEyePoint = new PointF(rightEyes.get(i).x * mTmpWidth, rightEyes.get(i).y * mTmpHeight);

                PointF mouthPoint = new PointF(mouth.get(i).x * mTmpWidth, mouth.get(i).y * mTmpHeight);

                PointF middlePoint = new PointF((leftEyePoint.x + rightEyePoint.x) * 0.5f, (leftEyePoint.y + rightEyePoint.y) * 0.5f);

                PointF centralPoint = new PointF((middlePoint.x + mouthPoint.x) * 0.5f, (middlePoint.y + mouthPoint.y) * 0.5f);

                float interval = (float) Math.sqrt((double) (leftEyePoint.x - rightEyePoint.x) * (leftEyePoint.x - rightEyePoint.x) + (leftEyePoint.y - rightEyePoint.y) * (leftEyePoint.y - rightEyePoint.y));

                float start_x = centralPoint.x - interval, start_y = centralPoint.y - interval;

                float end_x = centralPoint.x + interval, end_y = centralPoint.y + interval;
                // fall back to the central half of the image when the box is degenerate
                if (end_x <= start_x || end_x - start_x < 20) {
                    start_x = mTmpWidth / 4;
                    end_x = mTmpWidth * 3 / 4;
                }
                if (end_y <= start_y || end_y - start_y < 20) {
                    start_y = mTmpHeight / 4;
                    end_y = mTmpHeight * 3 / 4;
                }

                // Truncates to whole pixels and clamps into [0, width] or [0, height], so a box
                // running past the edge is cut there, e.g. start_x -5.7 becomes 0.
                start_x = Math.min(mTmpWidth, Math.max(0, (int) start_x));
                start_y = Math.min(mTmpHeight, Math.max(0, (int) start_y));
                end_x = Math.min(mTmpWidth, Math.max(0, (int) end_x));
                end_y = Math.min(mTmpHeight, Math.max(0, (int) end_y));
                face_Rect[i * 4 + 0] = start_x;
                face_Rect[i * 4 + 1] = start_y;
                face_Rect[i * 4 + 2] = end_x;
                face_Rect[i * 4 + 3] = end_y;
                NDebug.i("alex", "faceDetectByManual faceIndex : " + i + " FaceRect[" + face_Rect[0] + "," + face_Rect[1] + "," + face_Rect[2] + "," + face_Rect[3] + "]");
            }
            return face_Rect;
        }
    }

    /**
     * Builds face boxes from the point lists and runs the bitmap-with-faces detection on them;
     * when the lists are null or mismatched, the rectangle array passed on is null.
     */
    public synchronized FaceData faceDetectByManual_bitmap(Bitmap mBitmap, ArrayList<PointF> leftEyes, ArrayList<PointF> rightEyes, ArrayList<PointF> mouth
    ) {
        if (mBitmap != null) {
            FaceData out_data = new FaceData();
            float[] face_Rect = createFaceRectFromPoints(leftEyes, rightEyes, mouth, mBitmap.getWidth(), mBitmap.getHeight());
            long start_time = System.currentTimeMillis();
            nativeDetectBitmapWithOutFace(nativeDetector, mBitmap, out_data.nativeInstance(), face_Rect);

            if (showLog)
                Log.i("FDFA", "faceDetectByManual_bitmap time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight() + " leftEyes = " + leftEyes + " rightEyes = " + rightEyes + " leftEyes = " + mouth);
            return out_data;
        }
        return null;
    }

    /**
     * NativeBitmap version of faceDetectByManual_bitmap; a recycled bitmap returns null just as a
     * null one does.
     */
    public synchronized FaceData faceDetectByManual_NativeBitmap(NativeBitmap mBitmap, ArrayList<PointF> leftEyes, ArrayList<PointF> rightEyes, ArrayList<PointF> mouth) {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            FaceData out_data = new FaceData();
            float[] face_Rect = createFaceRectFromPoints(leftEyes, rightEyes, mouth, mBitmap.getWidth(), mBitmap.getHeight());
            long start_time = System.currentTimeMillis();
            nativeDetectWithOutFace(nativeDetector, mBitmap.nativeInstance(), out_data.nativeInstance(), face_Rect);
            if (showLog)
                Log.i("FDFA", "faceDetectByManual_NativeBitmap time: " + (System.currentTimeMillis() - start_time) + "ms, width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight() + " leftEyes = " + leftEyes + " rightEyes = " + rightEyes + " leftEyes = " + mouth);
            return out_data;
        }
        return null;
    }

    /**
     * Passes the mode's int code to native code and returns its success flag.
     */
    public boolean setFaceDetectMode(MTFaceConstant.FaceDetectMode mode) {
        return nativeSetFaceDetectMode(nativeDetector, mode.mode);
    }

    public boolean setFeatureDetectType(int type) {
        return nativeSetFeatureDetectType(nativeDetector, type);
    }

    private static native long nativeInit(long detector, Context context, String modelPath, FDFAConfig config);

    private static native int nativeDetect(long detector, long nativeBitmapInstance, long faceInstance);

    private static native int nativeDetectBitmap(long detector, Bitmap bitmap, long faceInstance);

    private static native int nativeDetectWithOutFace(long detector, long nativeBitmapInstance, long faceInstance, float[] facesRect);

    private static native int nativeDetectBitmapWithOutFace(long detector, Bitmap bitmap, long faceInstance, float[] facesRect);

    private static native int nativeDetectData(long detector, long faceInstance, byte[] data, int format, int width, int height, int stride, int exif);

    private static native int nativeDetectWithMultiDataBuffer(long detector, long faceInstance, ByteBuffer data0, byte[] data1, int width, int height, int stride, int exif);

    private static native int nativeDetectWithMultiData(long detector, long faceInstance, byte[] data0, byte[] data1, int width, int height, int stride, int exif);

    private static native int nativeDetectDataOutFace(long detector, long faceInstance, byte[] data, int format, int width, int height, int stride, int exif, float[] facesRect);

    private static native void nativeRelease(long detector);

    private static native void nativeFlushConfig(long detector, FDFAConfig config);

    private static native void nativeReset(long detector);

    private static native boolean nativeSetFaceDetectMode(long detector, int mode);

    private static native boolean nativeSetFeatureDetectType(long detector, int type);

}
