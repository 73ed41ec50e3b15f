/*
 * Static helpers that forward image operations to native code: contrast equalization, drawing face
 * points or face data, min and max filtering, face brightness measurement and skin mask creation.
 * Several operations come in two forms. One takes an android Bitmap object directly, and the other
 * takes a NativeBitmap whose handle from nativeInstance() is passed as a long. Each public method
 * checks its inputs for null first and returns false or null instead of calling native code.
 * Otherwise it returns what the native routine reports, except the skin mask helpers, which return
 * a bitmap they allocate themselves.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

public class MteBaseEffectUtil extends NativeBaseClass {

    private native static boolean nativeCASDA(long pointer, int nWidthPix, int nHeightPix, int nThreshold);

    /**
     * 图像均衡对比度（clahe）
     *
     * @param bitmap
     * @param nWidthPix     千分比处理 500-1300
     * @param nHeightPix    千分比处理 500-1300
     * @param nThreshold    千分比处理 5-20
     * @return
     */
    private native static boolean nativeCASDA_bitmap(Bitmap bitmap, int nWidthPix, int nHeightPix, int nThreshold);

    /**
     * 图像均衡对比度（clahe）
     * @param bitmap
     * @param nWidthPix     千分比处理 500-1300
     * @param nHeightPix    千分比处理 500-1300
     * @param nThreshold    千分比处理 5-20
     * @return
     */
    public static boolean CASDA(Bitmap bitmap, int nWidthPix, int nHeightPix, int nThreshold) {
        if (bitmap != null) {
            return nativeCASDA_bitmap(bitmap, nWidthPix, nHeightPix, nThreshold);
        }
        return false;
    }

    /**
     * 图像均衡对比度（clahe）
     * @param bitmap
     * @param nWidthPix     千分比处理 500-1300
     * @param nHeightPix    千分比处理 500-1300
     * @param nThreshold    千分比处理 5-20
     * @return
     */
    public static boolean CASDA(NativeBitmap bitmap, int nWidthPix, int nHeightPix, int nThreshold) {
        if (null != bitmap) {
            return nativeCASDA(bitmap.nativeInstance(), nWidthPix, nHeightPix, nThreshold);
        }
        return false;
    }

    private native static boolean nativeDrawInterPoint(long pointer, long mf_token, int type, int pointSize, int color);

    /**
     * 绘制人脸关键点
     *
     * @param bitmap
     * @param mf_token  人脸检测Token
     * @param type      画点类型，目前支持 1 ：画点， 2强定位画点
     * @param pointSize 点的半径
     * @param color     点的颜色
     * @return
     */
    public static boolean drawInterPoint(NativeBitmap bitmap, InterPoint mf_token, int type, int pointSize, int color) {
        // Both the bitmap and the face token must be present; unlike the reshaping wrappers, a
        // null token is not turned into handle 0 but makes the call return false.
        if (null != bitmap && null != mf_token) {
            return nativeDrawInterPoint(bitmap.nativeInstance(), mf_token.nativeInstance(), type, pointSize, color);
        }
        return false;
    }

    private native static boolean nativeDrawFaceData(long pointer, long mf_token, int type, int pointSize, int rectWidth, int color);

    /**
     * 绘制FaceData人脸关键点
     *
     * @param bitmap
     * @param face_data
     * @param type       画点类型，见 FACE_DRAW_TYPE_*
     * @param pointSize  点的半径
     * @param rectWidth  画矩形的线框宽度
     * @param color      点的颜色
     * @return
     */
    public static boolean drawFaceData(NativeBitmap bitmap, FaceData face_data, int type, int pointSize, int rectWidth, int color) {
        // The type value should be one of the FACE_DRAW_TYPE_* constants below; it is forwarded as
        // a plain int, so other values reach native code unchecked.
        if (null != bitmap && null != face_data) {
            return nativeDrawFaceData(bitmap.nativeInstance(), face_data.nativeInstance(), type, pointSize, rectWidth, color);
        }
        return false;
    }

    ///////////////////////////////////////////////////////
    // 形态学处理
    private native static boolean nativeMinFilter_bitmap(Bitmap bitmap, int radius);

    /**
     * The radius is forwarded as is; the Bitmap and NativeBitmap overloads of minFilter and
     * maxFilter differ only in how the image reaches native code.
     */
    public static boolean minFilter(Bitmap bitmap, int radius) {
        if (bitmap != null) {
            return nativeMinFilter_bitmap(bitmap, radius);
        }
        return false;
    }

    private native static boolean nativeMaxFilter_bitmap(Bitmap bitmap, int radius);

    public static boolean maxFilter(Bitmap bitmap, int radius) {
        if (bitmap != null) {
            return nativeMaxFilter_bitmap(bitmap, radius);
        }
        return false;
    }

    ///////////////////////////////////////////////////////
    // 形态学处理
    private native static boolean nativeMinFilter(long bitmap, int radius);

    public static boolean minFilter(NativeBitmap bitmap, int radius) {
        if (null != bitmap) {
            return nativeMinFilter(bitmap.nativeInstance(), radius);
        }
        return false;
    }

    private native static boolean nativeMaxFilter(long bitmap, int radius);

    public static boolean maxFilter(NativeBitmap bitmap, int radius) {
        if (null != bitmap) {
            return nativeMaxFilter(bitmap.nativeInstance(), radius);
        }
        return false;
    }

    /**
     * Values for drawFaceData's type argument; they are plain ints, not an enum, so nothing ties
     * them to that parameter at compile time.
     */
    public static final int FACE_DRAW_TYPE_NONE = 0;
    public static final int FACE_DRAW_TYPE_RECT = 1;
    public static final int FACE_DRAW_TYPE_39 = 39;
    public static final int FACE_DRAW_TYPE_83 = 83;
    public static final int FACE_DRAW_TYPE_ORI = 3;

    ////////////////////////////////////////////////////
    // 计算平均人脸亮度
    private native static int[] nativeAvgFaceBright(long bitmap, long face_data, int threshold);

    /**
     * @param bitmap
     * @param face_data
     * @param threshold
     * @return int[0] 图片w， int[1] 图片h， int[2] 人脸平均亮度
     */
    public static int[] avgFaceBright(NativeBitmap bitmap, FaceData face_data, int threshold) {
        if (null != bitmap) {
            // A null face_data is sent as handle 0 rather than rejected; a null bitmap gives null
            // instead of an array, so callers must check before indexing.
            return nativeAvgFaceBright(bitmap.nativeInstance(), face_data == null ? 0 : face_data.nativeInstance(), threshold);
        }
        return null;
    }

    //////////////////////////////////////////////////////
    // 生成蒙板
    /*
     * threshold 阈值 */
    private native static boolean nativeCreateSkinMask(long bitmap, long face_data, long skin_mask, int threshold);


    /**
     * @param bitmap
     * @param face_data
     * @param threshold
     * @return
     */
    public static NativeBitmap createSkinMask(NativeBitmap bitmap, FaceData face_data, int threshold) {
        if (bitmap != null) {
            // The mask is a fresh NativeBitmap handed to the caller, and the boolean from
            // nativeCreateSkinMask is discarded, so the caller receives this mask whatever the
            // native call returns.
            NativeBitmap skin_mask = NativeBitmap.createBitmap();
            nativeCreateSkinMask(bitmap.nativeInstance(), face_data == null ? 0 : face_data.nativeInstance(), skin_mask.nativeInstance(), threshold);
            return skin_mask;
        }
        return null;
    }

    public static Bitmap createSkinMaskBitmap(NativeBitmap bitmap, FaceData face_data, int threshold) {
        Bitmap result = null;
        // Wraps createSkinMask and converts its result with getImage, then recycles the
        // intermediate NativeBitmap so only the android Bitmap is handed back; a null input bitmap
        // yields null.
        NativeBitmap skinMask = createSkinMask(bitmap, face_data, threshold);
        if (null != skinMask) {
            result = skinMask.getImage();
            skinMask.recycle();
        }
        return result;
    }
}
