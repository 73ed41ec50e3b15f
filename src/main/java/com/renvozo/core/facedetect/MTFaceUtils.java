/*
 * Wraps native face-analysis routines for Java callers: each wrapper unwraps FaceData and
 * NativeBitmap objects into their long native handles and passes them, with plain numbers and
 * arrays, to a private native method. The static initializer loads the native libraries the first
 * time the class is used, so every wrapper runs only after that loading is done. The two eye-blink
 * checks are the only logic computed in Java; they read landmark points from FaceData and compare
 * an eye's height-to-width ratio against a fixed threshold. Apart from the null checks in a few
 * methods, arguments go to the native side unchecked.
 */
package com.renvozo.core.facedetect;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.Keep;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

import java.util.ArrayList;

@Keep
public class MTFaceUtils {

    static {
        // With an application context the libraries load through ReLinker.loadLibrary; without
        // one, System.loadLibrary is used. Both branches load the same libraries in the same
        // order.
        if (MteApplication.getInstance().getContext() != null) {
            // This first library is loaded outside any try block, so if it fails, class
            // initialization fails and the class cannot be used.
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            // The two libraries in this block are allowed to be missing. If the first one fails,
            // the second is skipped, because the exception leaves the block.
            try {
                ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mtnn");
                ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "MTLabFace");
            } catch (Throwable e) {
                // optional libraries, failures are ignored
            }
            // Loaded after the optional pair, whether or not they succeeded. A failure here also
            // aborts class initialization.
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mtfacedetect");
        } else {
            System.loadLibrary("mttypes");
            try {
                System.loadLibrary("mtnn");
                System.loadLibrary("MTLabFace");
            } catch (Throwable e) {
                // optional libraries, failures are ignored
            }
            System.loadLibrary("mtfacedetect");
        }
    }

    /**
     * Returns nothing, so any rotation happens to the native object behind the FaceData handle.
     */
    public static void rotateFaceDataByExifOrientation(FaceData faceData, int mOrientation) {
        nativeRotateFaceDataByExifOrientation(faceData.nativeInstance(), mOrientation);
    }

    public static boolean computeFaceTransParamAndcomputeWarpFAPoints(FaceData faceData, int width, int height) {
        return nativeComputeFaceTransParamAndcomputeWarpFAPoints(faceData.nativeInstance(), width, height);
    }

    public static boolean checkFaceDataIsValid(FaceData faceData) {
        return nativeCheckFaceDataIsValid(faceData.nativeInstance());
    }

    public static void cutFaceData(FaceData faceData, Rect rect) {
        // The Rect is passed as its left, top, width and height, taken from width() and height().
        nativeCutFaceData(faceData.nativeInstance(), rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Returns false for a null FaceData, for one with no faces, or for an index at or above the
     * face count.
     */
    public static boolean isRightEyeBlink(FaceData faceData, int index) {
        if (faceData != null && faceData.getFaceCount() > 0 && index < faceData.getFaceCount()) {
            // The landmark indices read below go up to 16, so a non-empty list also needs at least
            // 17 points.
            ArrayList<PointF> allPnts = faceData.getFaceLandmark(index, 2, faceData.getDetectWidth(), faceData.getDetectHeight());
            if (allPnts != null && allPnts.size() > 0) {
                // The ratio is the eye's vertical gap (point 16 minus point 14) over its
                // horizontal span (point 13 minus point 15). For example, a gap of 3 and a span of
                // 20 give 0.15, which is below 0.25, so the eye counts as closed. A zero span
                // gives an infinity or NaN, and only negative infinity passes the test.
                float l_up_y = allPnts.get(14).y;
                float l_down_y = allPnts.get(16).y;
                float l_y = l_down_y - l_up_y;
                float l_x = allPnts.get(13).x - allPnts.get(15).x;
                float val_2 = l_y / l_x;
                if (val_2 < 0.25f / 1.0f) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLeftEyeBlink(FaceData faceData, int index) {
        if (faceData != null && faceData.getFaceCount() > 0 && index < faceData.getFaceCount()) {
            ArrayList<PointF> allPnts = faceData.getFaceLandmark(index, 2, faceData.getDetectWidth(), faceData.getDetectHeight());
            if (allPnts != null && allPnts.size() > 0) {
                // Same test as the right eye, using points 5 and 7 for height and points 6 and 4
                // for width. Here the width is point 6 minus point 4, the opposite order from the
                // right eye's points.
                float l_up_y = allPnts.get(5).y;
                float l_down_y = allPnts.get(7).y;
                float l_y = l_down_y - l_up_y;
                float l_x = allPnts.get(6).x - allPnts.get(4).x;
                float val_2 = l_y / l_x;
                if (val_2 < 0.25f / 1.0f) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void spliceFaceData(FaceData source_faceData, Point offset_point, int mask_width, int mask_height) {
        // The offset point is split into its x and y parts, followed by the mask size.
        nativeSpliceFaceData(source_faceData.nativeInstance(), offset_point.x, offset_point.y, mask_width, mask_height);
    }

    public static void scaleFaceData(FaceData faceData, float scale_ratio) {
        nativeScaleFaceData(faceData.nativeInstance(), scale_ratio);
        return;
    }

    /**
     * Returns null without any native call if the bitmap or either FaceData is null. Otherwise it
     * creates a fresh NativeBitmap for the native side to write the crop into, and the caller gets
     * that new bitmap.
     */
    public static NativeBitmap cropFaceImage(NativeBitmap src_bmp, FaceData src_faceData, FaceData dst_faceData, int mask_width, int mask_height) {
        if (src_bmp != null && src_faceData != null && dst_faceData != null) {
            NativeBitmap nativeBitmap = NativeBitmap.createBitmap();
            nativeCropFaceImage(src_bmp.nativeInstance(), src_faceData.nativeInstance(), nativeBitmap.nativeInstance(), dst_faceData.nativeInstance(), mask_width, mask_height);
            return nativeBitmap;
        }
        return null;
    }

    public static boolean calculateFaceCluster(ArrayList<FaceData> facedatas) {
        // An empty list returns false without a native call. A null list throws here.
        if (facedatas.size() <= 0) {
            return false;
        }
        long[] pointers = new long[facedatas.size()];
        // The handles keep the list's order, so native results line up with the list positions.
        for (int i = 0; i < facedatas.size(); i++) {
            pointers[i] = facedatas.get(i).nativeInstance();
        }
        return nativeCalculateFaceCluster(pointers);
    }

    public static boolean CheekShape(NativeBitmap nativeBitmap, FaceData faceData, int[] data) {
        // The caller's int array is passed straight through, and the boolean comes from the native
        // side.
        return nativeDetectCheek(nativeBitmap.nativeInstance(), faceData.nativeInstance(), data);
    }

    public static boolean JawShape(NativeBitmap nativeBitmap, FaceData faceData, int[] data) {
        return nativeDetectJaw(nativeBitmap.nativeInstance(), faceData.nativeInstance(), data);
    }

    public static boolean FacialRatio(float[] keyPoints, int width, int[] data, float[] ratio) {
        // The point array, width and the two output-style arrays are passed through unchanged.
        return nativeFacialRatio(keyPoints, width, data, ratio);
    }

    public static boolean JawLength(float[] keyPoints, int width, int[] data, float[] length) {
        return nativeJawLength(keyPoints, width, data, length);
    }

    public static boolean convertFaceDataByType(FaceData faceData, int type) {
        return nativeConvertFaceDataByType(faceData.nativeInstance(), type);
    }

    public static boolean runPoseEstimate(FaceData faceData) {
        return nativeRunPoseEstimate(faceData.nativeInstance());
    }

    public static boolean calculateAvgBrightnessBigFace(byte[] image, int width, int height, int rowbytes, FaceData faceData) {
        // Only faceData is checked. A null image array or bad dimensions go to the native side as
        // they are.
        if (faceData == null) {
            return false;
        }
        return nativeCalculateAvgBrightnessBigFace(faceData.nativeInstance(), image, width, height, rowbytes);
    }

    public static boolean calculateAvgBrightnessByGrayData(byte[] image, int width, int height, int rowbytes, FaceData faceData) {
        // Same guard as the big-face variant. The image bytes, dimensions and row stride go
        // through unchanged.
        if (faceData == null) {
            return false;
        }
        return nativeCalculateAvgBrightnessByGrayData(faceData.nativeInstance(), image, width, height, rowbytes);
    }

    /*
     * the following functions are family of native functions
     * */

    private static native void nativeRotateFaceDataByExifOrientation(long faceData, int mOrientation);

    private static native boolean nativeComputeFaceTransParamAndcomputeWarpFAPoints(long faceData, int width, int height);

    private static native boolean nativeCheckFaceDataIsValid(long faceData);

    private static native void nativeCutFaceData(long faceData, int left, int top, int right, int bottom);

    private static native void nativeSpliceFaceData(long source_faceData, int offset_width, int offset_height, int mask_width, int mask_height);

    private static native void nativeScaleFaceData(long faceData, float scale_ratio);

    private static native void nativeCropFaceImage(long src_bmp, long src_faceData, long nativeBitmap, long dst_faceData, int mask_width, int mask_height);

    private static native boolean nativeCalculateFaceCluster(long[] faceDatas);

    private static native boolean nativeSearchFaceByFace(long[] faceDatas, long src_faceData, int[] size_array, int[] confidence_array);

    private static native boolean nativeDetectCheek(long nativeBitmap, long faceData, int[] data);

    private static native boolean nativeDetectJaw(long nativeBitmap, long faceData, int[] data);

    private static native boolean nativeFacialRatio(float[] keyPoints, int width, int[] data, float[] ratio);

    private static native boolean nativeJawLength(float[] keyPoints, int width, int[] data, float[] length);

    private static native boolean nativeConvertFaceDataByType(long faceData, int type);

    private static native boolean nativeRunPoseEstimate(long faceData);

    private static native boolean nativeCalculateAvgBrightnessBigFace(long faceData, byte[] image, int width, int height, int rowbytes);

    private static native boolean nativeCalculateAvgBrightnessByGrayData(long faceData, byte[] image, int width, int height, int rowbytes);
}
