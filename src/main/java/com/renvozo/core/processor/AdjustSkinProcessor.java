/*
 * Static skin-tone operations for both Android Bitmap and NativeBitmap images. Every public method
 * follows one shape: a null image logs an error and returns false. Otherwise the work is timed
 * with currentTimeMillis, the image size and elapsed time are logged, and the boolean result is
 * returned. Optional FaceData and InterPoint arguments become handle 0 when null. The Bitmap
 * overloads hand the Java object itself to native code, and the NativeBitmap overloads pass its
 * nativeInstance handle. wheatColorProc delegates to FilterProcessor.renderLutProc with a fixed
 * LUT asset instead of calling a native method here.
 */
package com.renvozo.core.processor;

import android.graphics.Bitmap;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class AdjustSkinProcessor extends NativeBaseClass{
	/**
	 * Shared LUT asset path for both wheatColorProc overloads. The path is handed to
	 * FilterProcessor.renderLutProc unchanged.
	 */
	private static final String lut_wheat = "assets/style/wheatB.png";
    
    public static boolean adjustSkin(Bitmap orgBmp, FaceData faceData, float intensity) {
        // The start time is taken before the null check but is only read on the success path.
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            boolean ret = nativeAdjustSkin_bitmap(orgBmp, faceData == null ? 0 : faceData.nativeInstance(), intensity);
            long usetime = System.currentTimeMillis() - starttime;
            // For example, a 1080 by 1920 image that takes 35 ms logs effectcore
            // adjustSkin(1080*1920) use35 ms, with no space after use.
            NDebug.i(NDebug.TAG, "effectcore adjustSkin(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor adjustSkin,input image is null");
        }
        return false;
    }

    public static boolean adjustSkin(NativeBitmap orgBmp, FaceData faceData, float intensity) {
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            // Unlike the Bitmap overload, only the native handle of orgBmp crosses into native
            // code.
            boolean ret = nativeAdjustSkin(orgBmp.nativeInstance(), faceData == null ? 0 : faceData.nativeInstance(), intensity);
            long usetime = System.currentTimeMillis() - starttime;
            NDebug.i(NDebug.TAG, "effectcore adjustSkin(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor adjustSkin,input image is null");
        }
        return false;
    }

    public static boolean adjustSkinByLutBitmapAndMixFace(NativeBitmap orgBmp, FaceData faceData, InterPoint clipPoint,
                                                      String lutPath, float intensity, boolean isCutFace) {
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            // lutPath, intensity and isCutFace go to native code untouched. faceData and clipPoint
            // are optional and map to 0 when null.
            boolean ret = nativeAdjustSkinByLutBitmapAndMixFace(orgBmp.nativeInstance(), lutPath, intensity,
                    faceData == null ? 0 : faceData.nativeInstance(),
                    clipPoint == null ? 0 : clipPoint.nativeInstance(), isCutFace);
            long usetime = System.currentTimeMillis() - starttime;
            // This method also logs under the adjustSkin label, so its timing lines look the same
            // as those of the plain adjustSkin overloads.
            NDebug.i(NDebug.TAG, "effectcore adjustSkin(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor adjustSkin,input image is null");
        }
        return false;
    }

	public static boolean skinWhitening(Bitmap orgBmp, float intensity) {
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            // Whitening takes no face data, so it runs on the image alone.
            boolean ret = nativeSkinWhitening_bitmap(orgBmp, intensity);
            long usetime = System.currentTimeMillis() - starttime;
            NDebug.i(NDebug.TAG, "effectcore skinWhitening(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor skinWhitening,input image is null");
        }
        return false;
    }

    public static boolean skinWhitening(NativeBitmap orgBmp, float intensity) {
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            boolean ret = nativeSkinWhitening(orgBmp.nativeInstance(), intensity);
            long usetime = System.currentTimeMillis() - starttime;
            NDebug.i(NDebug.TAG, "effectcore skinWhitening(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor skinWhitening,input image is null");
        }
        return false;
    }
	
	public static boolean wheatColorProc(Bitmap orgBmp, float intensity) {
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            // No native call of this class is involved: the result is whatever renderLutProc
            // returns for the wheat LUT.
            boolean ret = FilterProcessor.renderLutProc(orgBmp, lut_wheat, intensity);
            long usetime = System.currentTimeMillis() - starttime;
            NDebug.i(NDebug.TAG, "effectcore wheatColorProc(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor wheatColorProc,input image is null");
        }
        return false;
	}

    public static boolean wheatColorProc(NativeBitmap orgBmp, float intensity) {
        long starttime = System.currentTimeMillis();
        if (orgBmp != null) {
            boolean ret = FilterProcessor.renderLutProc(orgBmp, lut_wheat, intensity);
            long usetime = System.currentTimeMillis() - starttime;
            NDebug.i(NDebug.TAG, "effectcore wheatColorProc(" + orgBmp.getWidth() + "*" + orgBmp.getHeight() + ") use" + usetime + " ms");
            return ret;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:AdjustSkinProcessor wheatColorProc,input image is null");
        }
        return false;
    }
	
    /**
     * The long parameters of these declarations are handles from nativeInstance(), with 0 standing
     * for an absent face or clip point.
     */
    private static native boolean nativeAdjustSkin_bitmap(Bitmap orgBmp, long faceData, float intensity);

    private static native boolean nativeAdjustSkin(long bitmap, long faceData, float intensity);

    private static native boolean nativeAdjustSkinByLutBitmapAndMixFace(long bitmap, String lutPath, float intensity, long mixFaceData, long clipPoint, boolean isCutFace);
    
	private static native boolean nativeSkinWhitening_bitmap(Bitmap orgBmp, float intensity);

    private static native boolean nativeSkinWhitening(long bitmap, float intensity);
}
