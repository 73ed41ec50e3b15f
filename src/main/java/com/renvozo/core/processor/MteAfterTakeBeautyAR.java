/*
 * Static entry points that apply face-reshaping effects to a native bitmap by handing its native
 * handle, an optional landmark handle and a numeric effect id to native code. Every public method
 * follows the same path. A null bitmap is logged and yields false without touching native code.
 * Otherwise the native call is timed with System.currentTimeMillis, the bitmap size and elapsed
 * milliseconds are logged through NDebug, and the native boolean is returned unchanged. The
 * ARStretchType enum supplies the int id that each call sends as its last argument.
 */
package com.renvozo.core.processor;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class MteAfterTakeBeautyAR {
    /**
     * Only the id field crosses into native code, so constants with the same id cannot be told
     * apart there; stretchFace_2195_beautyplus and stretchJaw_2195_beautyplus both carry 21950.
     */
    public enum ARStretchType {
        stretchFace_2195_beautyplus(21950),
            stretchFace_2195_myxj(21951),
            scaleAlaNasi_2101_beautyplus(21010),
            scaleAlaNasi_2101_myxj(21011),
            stretchJaw_2195_beautyplus(21950),
            stretchJaw_2199_myxj(21991),
            controlEyes_2108_beautyplus(21080);

        public final int id;

        private ARStretchType(int id) {
            this.id = id;
        }
    }

    /**
     * eye 美目内参值
     *
     * @param bitmap
     * @param mf_token
     * @param ratio    美目强度
     * @return
     */

    static public boolean controlEyes(NativeBitmap bitmap, InterPoint mf_token, float ratio, ARStretchType type) {
        if (null != bitmap) {
            long start = System.currentTimeMillis();
            // A missing landmark object is sent as handle 0 rather than rejected, so the native
            // side receives the bitmap alone; the timing window wraps only this call, not the
            // logging.
            boolean result = nativeControlEyes(bitmap.nativeInstance(), mf_token == null ? 0 : mf_token.nativeInstance(), ratio, type.id);
            long end = System.currentTimeMillis();
            // With a 1080 by 1920 bitmap and a 35 ms call this logs "effectcore
            // controlEyes(1080*1920) use35 ms".
            NDebug.i(NDebug.TAG, "effectcore controlEyes(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end - start) + " ms");
            return result;
        } else {
            NDebug.i(NDebug.TAG, "effectcore controlEyes bitmap is null.");
        }
        // Reached only on the null-bitmap branch, so false here means nothing was sent to native
        // code; a false from the native call returns earlier.
        return false;
    }

    private static native boolean nativeControlEyes(long bitmap, long mf_token, float ratio, int type);

    /**
     * 拉伸脸型
     *
     * @param bitmap
     * @param pointer
     * @param ratio   长脸
     * @param ratio1  瘦脸
     * @param type
     * @return
     */
    static public boolean stretchFace(NativeBitmap bitmap, InterPoint pointer, float ratio, float ratio1, ARStretchType type) {
        if (null != bitmap) {
            long start = System.currentTimeMillis();
            boolean result = nativeStretchFace(bitmap.nativeInstance(), pointer == null ? 0 : pointer.nativeInstance(), ratio, ratio1, type.id);
            long end = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore stretchFace(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end - start) + " ms");
            return result;
        } else {
            NDebug.i(NDebug.TAG, "effectcore stretchFace bitmap is null.");
        }
        return false;
    }

    private static native boolean nativeStretchFace(long bitmap, long pointer, float ratio, float ratio1, int type);

    /**
     * 2195 拉伸脸型接口
     *
     * @param bitmap
     * @param pointer
     * @param ratio   瘦脸
     * @param ratio1  长脸
     * @param type
     * @return
     */
    static public boolean stretchFace2195(NativeBitmap bitmap, InterPoint pointer, float ratio, float ratio1, ARStretchType type) {
        if (null != bitmap) {
            long start = System.currentTimeMillis();
            boolean result = nativeStretchFace2195(bitmap.nativeInstance(), pointer == null ? 0 : pointer.nativeInstance(), ratio, ratio1, type.id);
            long end = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore stretchFace2195(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end - start) + " ms");
            return result;
        } else {
            NDebug.i(NDebug.TAG, "effectcore stretchFace2195 bitmap is null.");
        }
        return false;
    }

    private static native boolean nativeStretchFace2195(long bitmap, long pointer, float ratio, float ratio1, int type);

    /**
     * 缩放鼻翼
     *
     * @param bitmap
     * @param pointer
     * @param ratio
     * @param type
     * @return
     */
    static public boolean scaleAlaNasi(NativeBitmap bitmap, InterPoint pointer, float ratio, ARStretchType type) {
        if (null != bitmap) {
            long start = System.currentTimeMillis();
            boolean result = nativeScaleAlaNasi(bitmap.nativeInstance(), pointer == null ? 0 : pointer.nativeInstance(), ratio, type.id);
            long end = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore scaleAlaNasi(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end - start) + " ms");
            return result;
        } else {
            NDebug.i(NDebug.TAG, "effectcore scaleAlaNasi bitmap is null.");
        }
        return false;
    }

    private static native boolean nativeScaleAlaNasi(long bitmap, long pointer, float ratio, int type);

    /**
     * 拉伸下巴
     *
     * @param bitmap
     * @param pointer
     * @param ratio
     * @param type
     * @return
     */
    static public boolean stretchJaw(NativeBitmap bitmap, InterPoint pointer, float ratio, ARStretchType type) {
        if (null != bitmap) {
            long start = System.currentTimeMillis();
            boolean result = nativeStretchJaw(bitmap.nativeInstance(), pointer == null ? 0 : pointer.nativeInstance(), ratio, type.id);
            long end = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore stretchFace(" + bitmap.getWidth() + "*" + bitmap.getHeight() + ") use" + (end - start) + " ms");
            return result;
        } else {
            NDebug.i(NDebug.TAG, "effectcore stretchFace bitmap is null.");
        }
        return false;
    }

    private static native boolean nativeStretchJaw(long bitmap, long pointer, float ratio, int type);
}
