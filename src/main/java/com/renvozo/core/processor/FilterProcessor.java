/*
 * Static wrappers hand an Android Bitmap, a NativeBitmap or raw pixel bytes to native filter
 * routines: LUT filters, online filters driven by a filter file, and a grain overlay. Each image
 * wrapper first rejects a null image or path. It then turns the optional FaceData and InterPoint
 * objects into native handles, using 0 when they are absent, and times only the native call with
 * wall-clock milliseconds. Finally it logs the image size and elapsed time through NDebug. The
 * shorter online overloads either delegate to longer ones or pass 0 and null for the inputs they
 * omit. None of the methods reads a field of this class.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

/**
 * 滤镜
 */
public class FilterProcessor extends NativeBaseClass {

    protected static String asset_sucai_path = "style";
    protected static final float DEFAULT_ALPHA = 1.0f;

    public static final int DEFAULT_RANDOM_ID = 1;
    /**
     * Render states for the int results of the online filters; the wrappers' own early return of
     * -1 for a null bitmap or path has the same value as STATE_RENDER_UPDATE.
     */
    public static final int STATE_RENDER_FAILED = 0;
    public static final int STATE_RENDER_OK = 1;
    public static final int STATE_RENDER_UPDATE = -1;

    /**
     * The long parameters of these native methods are handles taken from nativeInstance(); a face
     * data or interpolation point handle of 0 means the object was not supplied.
     */
    private static native boolean    nativeRenderBitmapLut(Bitmap bitmap, String lutfile, float alpha);
    private static native boolean    nativeRenderNativeBitmapLut(long bitmap, String lutfile, float alpha);
    private static native int        nativeRenderBitmap_online(Bitmap bitmap, long faceData, String onlienPath, boolean needFaceCompare, float alpha, long interPoint, Bitmap inTexMask, Bitmap inTexMap);
    /**
     * These two overloads differ only in whether the mask and map textures arrive as native
     * handles (long) or as Bitmaps, and Java picks between them by the static type of the
     * arguments.
     */
    private static native int        nativeRenderNativeBitmap_online(long bitmap, long faceData, String onlienPath, boolean needFaceCompare, float alpha, long interPoint, long inTexMask, long instTexMap);
    private static native int        nativeRenderNativeBitmap_online(long bitmap, long faceData, String onlienPath, boolean needFaceCompare, float alpha, long interPoint, Bitmap inTexMask, Bitmap inTexMap);
    private static native boolean    nativeRenderGrainFilter(byte[] oribitmap, byte[] grainbitmap, float alpha);

    /**
     * Lut图片滤镜
     *
     * @return boolean 成功true, 失败false
     */
    public static boolean renderLutProc(Bitmap bitmap, String lutfile, float alpha) {
        // Stays false when the early return fires, so a null input and a native failure look the
        // same to callers.
        boolean result = false;
        if (bitmap == null || lutfile == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap or lut is null.");
            return result;
        }

        // The timer covers only the native call, not the null checks or the logging.
        long st = System.currentTimeMillis();
        // Alpha goes through unchecked here, unlike renderGrainFilter, which rejects alpha <= 0.
        result = nativeRenderBitmapLut(bitmap, lutfile, alpha);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * Lut图片滤镜 For NativeBitmap
     *
     * @return boolean 成功true, 失败false
     */
    public static boolean renderLutProc(NativeBitmap bitmap, String lutfile, float alpha) {
        boolean result = false;
        if (bitmap == null || lutfile == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc bitmap or lut is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        // Only the native handle of the NativeBitmap crosses into native code; the width and
        // height used in the log are read from the Java wrapper afterwards.
        result = nativeRenderNativeBitmapLut(bitmap.nativeInstance(), lutfile, alpha);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * 联网滤镜
     * @param bitmap: 调色图片
     * @param filePath: 滤镜文件路径
     * @param needProcessFace: 是否处理人脸
     * @param alpha: 透明度
     * @return 渲染结果状态，bitmap或filePath为空时返回-1
     */

    public static int renderProc_online(Bitmap bitmap, String filePath, boolean needProcessFace,float alpha) {
        // Delegates with null face data, which the next overload turns into a face handle of 0.
        return renderProc_online(bitmap, null, filePath, needProcessFace, alpha);
    }

    /**
     * 新网络滤镜
     * @param faceData 人脸数据，可为null
     */
    public static int renderProc_online(Bitmap bitmap, FaceData faceData, String filePath, boolean needProcessFace,float alpha) {
        // -1 is returned unchanged when the bitmap or filter path is null, and the native call is
        // skipped.
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        // With no interpolation point (0) and null mask and map textures, only the image, face
        // handle, path, face flag and alpha take effect.
        result = nativeRenderBitmap_online(bitmap, fd, filePath, needProcessFace, alpha, 0, null, null);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    public static int renderProc_online(NativeBitmap bitmap, String filePath, boolean needProcessFace,float alpha) {
        // Same delegation as the Bitmap form, ending in the NativeBitmap overload with a null
        // face.
        return renderProc_online(bitmap, null, filePath, needProcessFace, alpha);
    }

    /**
     * 新网络滤镜 For NativeBitmap
     * @param faceData 人脸数据，可为null
     */
    public static int renderProc_online(NativeBitmap bitmap, FaceData faceData, String filePath, boolean needProcessFace,float alpha) {
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        // The null texture literals cannot convert to long, so this call resolves to the
        // Bitmap-texture overload of nativeRenderNativeBitmap_online.
        result = nativeRenderNativeBitmap_online(bitmap.nativeInstance(), fd, filePath, needProcessFace, alpha, 0, null, null);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * Adds interpolation points to the NativeBitmap online filter; textures are still passed as
     * null.
     */
    public static int renderProc_online(NativeBitmap bitmap, FaceData faceData, InterPoint interPoint, String filePath, boolean needProcessFace,float alpha) {
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        // An absent InterPoint becomes handle 0, in the same way as an absent FaceData.
        long interPointdata = (interPoint == null) ? 0 : interPoint.nativeInstance();
        result = nativeRenderNativeBitmap_online(bitmap.nativeInstance(), fd, filePath, needProcessFace, alpha, interPointdata, null, null);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * Takes mask and map textures as NativeBitmaps and passes their handles to the long-texture
     * native overload.
     */
    public static int renderProc_online(NativeBitmap bitmap, FaceData faceData,InterPoint interPoint, String filePath, boolean needProcessFace,float alpha,NativeBitmap inTexMask, NativeBitmap inTexMap) {
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        long interPointdata = (interPoint == null) ? 0 : interPoint.nativeInstance();
        // inTexMask and inTexMap are dereferenced with no null check, so both must be non-null for
        // this overload; callers without textures use the overloads that pass null.
        result = nativeRenderNativeBitmap_online(bitmap.nativeInstance(), fd, filePath, needProcessFace, alpha, interPointdata, inTexMask.nativeInstance(), inTexMap.nativeInstance());
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * Takes textures as Bitmaps for a NativeBitmap target; they reach native code as given, null
     * included.
     */
    public static int renderProc_online(NativeBitmap bitmap, FaceData faceData,InterPoint interPoint, String filePath, boolean needProcessFace,float alpha,Bitmap inTexMask, Bitmap inTexMap) {
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        long interPointdata = (interPoint == null) ? 0 : interPoint.nativeInstance();
        // The Bitmap static type of the textures selects the Bitmap-texture native overload, even
        // though the image itself goes as a handle.
        result = nativeRenderNativeBitmap_online(bitmap.nativeInstance(), fd, filePath, needProcessFace, alpha, interPointdata, inTexMask, inTexMap);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * The widest Bitmap-target form: face data, interpolation points and both textures in one
     * call.
     */
    public static int renderProc_online(Bitmap bitmap,FaceData faceData,InterPoint interPoint, String filePath, boolean needProcessFace,float alpha,Bitmap inTexMask, Bitmap inTexMap) {
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        long interPointdata = (interPoint == null) ? 0 : interPoint.nativeInstance();
        result = nativeRenderBitmap_online(bitmap, fd, filePath, needProcessFace, alpha, interPointdata, inTexMask, inTexMap);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * The Bitmap-target form with interpolation points but no textures, which are passed as null.
     */
    public static int renderProc_online(Bitmap bitmap,FaceData faceData,InterPoint interPoint, String filePath, boolean needProcessFace,float alpha) {
        int result = -1;
        if (bitmap == null || filePath == null) {
            NDebug.i(NDebug.TAG, "effectcore renderProc_online bitmap or file is null.");
            return result;
        }

        long st = System.currentTimeMillis();
        long fd = (faceData == null) ? 0 : faceData.nativeInstance();
        long interPointdata = (interPoint == null) ? 0 : interPoint.nativeInstance();
        result = nativeRenderBitmap_online(bitmap, fd, filePath, needProcessFace, alpha, interPointdata, null, null);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "effectcore FilterProcessor(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" +
                "" + (ed - st) + " ms");
        return result;
    }

    /**
     * 添加颗粒滤镜
     */
    public static boolean renderGrainFilter(byte[] bitmapData, byte[] grainBitmapData,
                                            float alpha) {
        // Rejecting alpha <= 0 means a zero-strength grain returns false without a native call;
        // for example, alpha 0.0f gives false rather than an unchanged image and true.
        if (bitmapData == null || grainBitmapData == null || alpha <= 0) {
            return false;
        }

        // Unlike the other wrappers, this path neither times nor logs the native call; the result
        // is returned directly.
        return nativeRenderGrainFilter(bitmapData, grainBitmapData, alpha);

    }

}
