/*
 * Blends, masks and cuts out images by checking NativeBitmap, Android Bitmap and FaceData inputs
 * in Java, then passing their native handles to static native routines that write the result into
 * one of the images. Most entry points return false when a required argument is null. The mixing
 * routines also compare the width and height of the two main images and, on a mismatch, log both
 * sizes and throw a RuntimeException. The shorter overloads only fill in defaults, such as a true
 * alpha flag or DEFAULT_GAUSSIAN_BLUR_LENGTH, before reaching the same native routines.
 */
package com.renvozo.core.util;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class MixingUtil extends NativeBaseClass {
    // clear alpha的模糊默认窗口长度
    public static final int DEFAULT_GAUSSIAN_BLUR_LENGTH = 32;

    /**
     *  根据蒙板图片 cutout effect
     * @param effect 要处理的effect
     * @param mask   蒙版图片(蒙版图片必须与effect 等尺寸)
     * @param useMaskFilterAlpha 是否在处理完边界系数后，根据原蒙版透明通道值clear alpha
     * @return 是否处理成功
     */
    public static boolean cutoutWithMask(NativeBitmap effect, Bitmap mask, boolean useMaskFilterAlpha) {
        // Only nullness is checked here. Unlike alphaMix, there is no Java-side size comparison
        // between effect and mask, so matching sizes are the caller's duty.
        if (effect != null && mask != null) {
            return nativeCutoutWithMask(effect.nativeInstance(), mask, useMaskFilterAlpha);
        }
        return false;
    }

    /**
     * 根据蒙板图片 cutout effect(Alpha会根据蒙板图片做模糊后进行clear alpha)
     * @param effect   要处理的effect
     * @param maskBitmap   蒙版图片(蒙版图片必须与effect 等尺寸)
     * @return 是否处理成功
     */
    public static boolean cutoutWithMask(NativeBitmap effect, Bitmap maskBitmap) {
        if (effect != null && maskBitmap != null) {
            // Same as the three-argument overload with useMaskFilterAlpha fixed to true, but it
            // calls the native routine directly.
            return nativeCutoutWithMask(effect.nativeInstance(), maskBitmap, true);
        }
        return false;
    }

    /**
     *  alpha近似条件下的 混合
     * @param effectBitmap  效果effectBitmap
     * @param dstImage  要混合的dstImage
     * @param alpha     混合权重
     * @return 混合结果 存储在effectBitmap
     * @throws Exception  当effectBitmap 和 dstImage 尺寸不一致时会抛出异常
     */
    public static boolean alphaMix(NativeBitmap effectBitmap, NativeBitmap dstImage, float alpha)
            throws Exception{
        // Null inputs give false without throwing. Only a differing width or height throws.
        if (effectBitmap != null && dstImage != null) {
            if (effectBitmap.getWidth() != dstImage.getWidth()
                    || effectBitmap.getHeight() != dstImage.getHeight()) {
                NDebug.e(NDebug.TAG, "ERROR:MixingUtil alphaMix the bitmap size is not equal with each other");
                // The throw is an unchecked RuntimeException, raised when either dimension
                // differs: a 640*480 effect with a 640*360 dstImage throws because the heights
                // differ even though the widths match.
                throw new RuntimeException("ERROR:size error ,effectBitmap size =" + effectBitmap.getWidth() + "*" + effectBitmap.getHeight() + ",  dstImage size=" + dstImage.getWidth() + "*" + dstImage.getHeight());
            } else {
                return nativeAlphaMix(effectBitmap.nativeInstance(), dstImage.nativeInstance(), alpha);
            }
        }
        return false;
    }

    /**
     *  alpha近似条件下的 混合
     * @param resultImage 混合结果的存储image
     * @param effectBitmap  效果effectBitmap
     * @param dstImage  要混合的dstImage
     * @param alpha     混合权重
     * @return  混合结果 存储在resultImage
     * @throws Exception  当effectBitmap 和 dstImage 尺寸不一致时会抛出异常
     */
    public static boolean alphaMix_result(NativeBitmap resultImage, NativeBitmap effectBitmap, NativeBitmap dstImage, float alpha)
            throws Exception{
        // Only effectBitmap and dstImage are null-checked and size-compared. resultImage must be
        // non-null, since its native handle is read once the sizes match, and its size is never
        // compared here.
        if (effectBitmap != null && dstImage != null) {
            if (effectBitmap.getWidth() != dstImage.getWidth()
                    || effectBitmap.getHeight() != dstImage.getHeight()) {
                NDebug.e(NDebug.TAG, "ERROR:MixingUtil alphaMix the bitmap size is not equal with each other");
                throw new RuntimeException("ERROR:size error ,effectBitmap size =" + effectBitmap.getWidth() + "*" + effectBitmap.getHeight() + ",  dstImage size=" + dstImage.getWidth() + "*" + dstImage.getHeight());
            } else {
                return nativeAlphaMix_result(resultImage.nativeInstance(), effectBitmap.nativeInstance(), dstImage.nativeInstance(), alpha);
            }
        }
        return false;
    }

    /**
     * 按照effect 给dstImage 赋alpha 值
     * @param effectBitmap 存储过mark alpha的 bitmap ,方便下次用
     * @param dstImage  需要分析背面图像
     * @return 是否分析成功
     */
    public static boolean blendWithAlphaOfEffect(NativeBitmap effectBitmap, NativeBitmap dstImage) {
        // No size comparison happens in Java for this pair; both handles go to native code as they
        // are.
        if (effectBitmap != null && dstImage != null) {

            return nativeBlendWithAlphaOfEffect(effectBitmap.nativeInstance(), dstImage.nativeInstance());
        }
        return false;
    }


    /**
     * 使用四点位置计算出来的 personMask层 和effect和四点位置 绘制的mask 进行两次color混合 得到的效果更加真实
     * @param effect  四点位置+effect 绘制的图片
     * @param dstImage 实景+personMask 绘制的前面部分图像
     * @param faceData  四点数据
     * @return  是否处理成功
     * @throws Exception  当effect 和 dstImage 尺寸不一致时会抛出异常
     */
    public static boolean mixWithSkinMask(NativeBitmap effect, NativeBitmap dstImage, FaceData faceData)
            throws Exception{
        // All three inputs are required. faceData is only null-checked, while effect and dstImage
        // must also match in width and height.
        if (effect != null && dstImage != null && faceData != null) {
            if (effect.getWidth() != dstImage.getWidth()
                    || effect.getHeight() != dstImage.getHeight()) {
                NDebug.e(NDebug.TAG, "ERROR:MixingUtil mixWithSkinMask the bitmap size is not equal with each other");
                throw new RuntimeException("ERROR:size error ,effectBitmap size =" + effect.getWidth() + "*" + effect.getHeight() + ",  dstImage size=" + dstImage.getWidth() + "*" + dstImage.getHeight());
            } else {
                return nativeMixWithSkinMask(effect.nativeInstance(), dstImage.nativeInstance(), faceData.nativeInstance());
            }
        }
        return false;
    }

    /**
     * 精确在dstImage 上选择性的赋予dstImage 一定比例的srcImage 值
     * @param srcImage    主要的srcImage 如人物
     * @param dstImage    要修改的目标图像
     * @param mask        用于在migDstImage和srcImage混合权重图像
     * @param alpha       基础的混合权重
     * @return  是否处理成功   修改后的数据存在于dstImage
     * @throws Exception  如果尺寸不一致会抛异常
     */
    public static boolean mixingWidthMask(NativeBitmap srcImage, NativeBitmap dstImage, NativeBitmap mask, float alpha,
                                          int windowLength, int iteration)
            throws Exception{
        // The mask is null-checked but not size-compared, and windowLength and iteration reach
        // native code unchanged. Unlike the mixing methods above, which return false silently, a
        // null input here is logged before returning false.
        if (srcImage != null && dstImage != null && mask != null) {
            if (srcImage.getWidth() != dstImage.getWidth()
                    || srcImage.getHeight() != dstImage.getHeight()) {
                NDebug.e(NDebug.TAG, "ERROR:MixingUtil mixingWidthMask the bitmap size is not equal with each other");
                throw new RuntimeException("ERROR:size error ,effectBitmap size =" + srcImage.getWidth() + "*" + srcImage.getHeight() + ",  dstImage size=" + dstImage.getWidth() + "*" + dstImage.getHeight());
            } else {
                return nativeMixingWidthMask(srcImage.nativeInstance(), dstImage.nativeInstance(), mask.nativeInstance(), alpha
                        , windowLength, iteration);
            }
        }else {
            NDebug.e(NDebug.TAG, "ERROR:MixingUtil mixingWidthMask ,input object should not be NULL");
            return false;
        }
    }

    /**
    * 精确在dstImage 上选择性的赋予dstImage 一定比例的srcImage 值
    * @param srcImage    主要的srcImage 如人物
    * @param dstImage    要修改的目标图像
    * @param mask        用于在migDstImage和srcImage混合权重图像
    * @param alpha       基础的混合权重
    * @return  是否处理成功   修改后的数据存在于dstImage
     * @throws Exception  如果尺寸不一致会抛异常
    */
    public static boolean mixingWidthMask(NativeBitmap srcImage, NativeBitmap dstImage, NativeBitmap mask, float alpha, int windowLength, boolean useDefaultSmooth)
            throws Exception{
        // iteration stays -1 unless useDefaultSmooth is set, in which case it becomes
        // DEFAULT_GAUSSIAN_BLUR_LENGTH. For example, useDefaultSmooth true forwards iteration 32
        // while leaving the caller's windowLength untouched.
        int iteration = -1;
        if (useDefaultSmooth) {
            iteration = DEFAULT_GAUSSIAN_BLUR_LENGTH;
        }
        return mixingWidthMask(srcImage,dstImage,mask,alpha,windowLength, iteration);
    }

    /**
     * 精确在dstImage 上选择性的赋予dstImage 一定比例的srcImage 值
     * @param srcImage    主要的srcImage 如人物
     * @param dstImage    要修改的目标图像
     * @param maskBitmap        用于在migDstImage和srcImage混合权重图像
     * @param alpha       基础的混合权重
     * @return  是否处理成功   修改后的数据存在于dstImage
     * @throws Exception  如果尺寸不一致会抛异常
     */
    public static boolean mixingWidthMask(NativeBitmap srcImage, NativeBitmap dstImage, Bitmap maskBitmap, float alpha)
            throws Exception{
        // Supplies DEFAULT_GAUSSIAN_BLUR_LENGTH (32) as the window length for the Android Bitmap
        // mask overload.
        return mixingWidthMask(srcImage,dstImage,maskBitmap,alpha, DEFAULT_GAUSSIAN_BLUR_LENGTH);
    }

    /**
     * Android Bitmap mask counterpart of the six-argument overload. It has the same null logging
     * and size check, but no iteration value is passed to native code.
     */
    public static boolean mixingWidthMask(NativeBitmap srcImage, NativeBitmap dstImage, Bitmap maskBitmap, float alpha, int windowLength)
            throws Exception{
        if (srcImage != null && dstImage != null && maskBitmap != null) {
            if (srcImage.getWidth() != dstImage.getWidth()
                    || srcImage.getHeight() != dstImage.getHeight()) {
                NDebug.e(NDebug.TAG, "ERROR:MixingUtil mixingWidthMask the bitmap size is not equal with each other");
                throw new RuntimeException("ERROR:size error ,effectBitmap size =" + srcImage.getWidth() + "*" + srcImage.getHeight() + ",  dstImage size=" + dstImage.getWidth() + "*" + dstImage.getHeight());
            } else {
                return nativeMixingWidthMask_bitmap(srcImage.nativeInstance(), dstImage.nativeInstance(), maskBitmap, alpha
                        , windowLength);
            }
        }else {
            NDebug.e(NDebug.TAG, "ERROR:MixingUtil mixingWidthMask ,input object should not be NULL");
            return false;
        }
    }

    /**
     * Works entirely on Android Bitmaps. Both must be non-null, no size comparison is made in
     * Java, and the native result is returned as it is.
     */
    public static boolean cutoutWithMask_bitmap(Bitmap effect, Bitmap mask, boolean useMaskFilterAlpha) {
        if (effect != null && mask != null) {
            return nativeCutoutWithMask_bitmap(effect, mask, useMaskFilterAlpha);

        }
        return false;
    }

    /**
     * Image arguments of type long are the handles from nativeInstance(), while Bitmap arguments
     * are passed as Android objects.
     */
    private static native boolean nativeCutoutWithMask(long effect, Bitmap mask, boolean useMaskFilterAlpha);

    private static native boolean nativeAlphaMix(long effectBitmap, long dstImage, float alpha);

    private static native boolean nativeBlendWithAlphaOfEffect(long effectBitmap, long dstImage);

    private static native boolean nativeAlphaMix_result(long resultImage, long effectBitmap, long dstBitmap, float alpha);

    private static native boolean nativeMixWithSkinMask(long effect, long dstImage, long faceData);

    private static native boolean nativeMixingWidthMask(long srcImage, long dstImage, long mask, float alpha, int windowLength, int iteration);

    private static native boolean nativeMixingWidthMask_bitmap(long srcImage, long dstImage, Bitmap mask, float alpha, int windowLength);

    private static native boolean nativeCutoutWithMask_bitmap(Bitmap effect, Bitmap mask, boolean useMaskFilterAlpha);

}
