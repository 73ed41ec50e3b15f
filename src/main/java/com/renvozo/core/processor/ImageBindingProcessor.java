/*
 * Static wrappers pass a NativeBitmap base image, an Android Bitmap overlay, and point arrays to
 * native binding routines and return their boolean result. The two bindingBitmapSvg overloads
 * differ by an extra imgSeed and call different native functions: without imgSeed the call goes to
 * nativeBindingBitmapScale, and with it to nativeBindingBitmapSvg. Each overload rejects a null
 * base or overlay, then logs the base size and elapsed milliseconds.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

/**
 * 绑图滤镜
 *
 */
public class ImageBindingProcessor extends NativeBaseClass {


    /**
     * 绑定底图（可缩放）
     *
     * @param bitmapData 底图数据
     * @param svgDate 绑图svg数据
     * @param touchPoints 触摸范围
     * @return boolean 成功true, 失败false
     */
    public static boolean bindingBitmapSvg(NativeBitmap bitmapData, Bitmap svgDate, float[] touchPoints, float[] animationPoints, int seed) {
        // The clock starts before the null checks, but the early returns skip the log, so only
        // completed native calls are reported.
        long time = System.currentTimeMillis();
        if (bitmapData == null) {
            return false;
        }
        if (svgDate == null) {
            return false;
        }

        // The five-argument overload routes to the scale routine, not the svg one; touchPoints and
        // animationPoints are not checked and are passed as given.
        boolean res = nativeBindingBitmapScale(bitmapData.nativeInstance(), svgDate, touchPoints, animationPoints, seed);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "ImageBindingProcessor bindingBitmapScale(" + bitmapData.getWidth() + "*" + bitmapData.getHeight() + ") use" +
                "" + (ed - time) + " ms");
        return res;
    }

    /**
     * 绑定底图（svg）
     *
     * @param bitmapData 底图数据
     * @param svgDate 绑图svg数据
     * @param touchPoints 触摸范围
     * @return boolean 成功true, 失败false
     */
    public static boolean bindingBitmapSvg(NativeBitmap bitmapData, Bitmap svgDate, float[] touchPoints, float[] animationPoints, int seed, int imgSeed) {
        long time = System.currentTimeMillis();
        if (bitmapData == null) {
            return false;
        }
        if (svgDate == null) {
            return false;
        }

        // imgSeed is the only extra input here and is passed straight through next to seed.
        boolean res = nativeBindingBitmapSvg(bitmapData.nativeInstance(), svgDate, touchPoints, animationPoints, seed, imgSeed);
        long ed = System.currentTimeMillis();

        NDebug.i(NDebug.TAG, "ImageBindingProcessor bindingBitmapSvg(" + bitmapData.getWidth() + "*" + bitmapData.getHeight() + ") use" +
                "" + (ed - time) + " ms");
        return res;
    }

    private static native boolean nativeBindingBitmapScale(long bitmapData, Bitmap svgDate, float[] touchPoints, float[] animationPoints, int seed);

    private static native boolean nativeBindingBitmapSvg(long bitmapData, Bitmap svgDate, float[] touchPoints, float[] animationPoints, int seed, int imgSeed);
}
