/*
 * Moves images and face data between in-memory objects and cache files at a given path through
 * static native calls. The writers (image2cache, androidBitmap2Cache, faceData2Cache) null-check
 * their input, time the native write with System.currentTimeMillis, log the duration and return
 * the native result. The readers either fill an object the caller supplies or create one and hand
 * it back.
 */
package com.renvozo.core.util;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

@Keep
public class CacheUtil {

    public static boolean image2cache(NativeBitmap image, String cachePath) {
        long start = System.currentTimeMillis();
        // Only the native write is timed. A null image logs an error and returns false without
        // reaching native code.
        if (image != null) {
            boolean result = nativeImage2Cache(image.nativeInstance(), cachePath);
            long end = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore image2cache(" + image.getWidth() + "*" + image.getHeight() + ") use"
                    + (end - start) + " ms");
            return result;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:effectcore image2cache image is null");
        }
        return false;
    }

    public static boolean androidBitmap2Cache(Bitmap image, String cachePath) {
        long start = System.currentTimeMillis();
        if (image != null) {
            boolean result = nativeAndroidBtimap2Cache(image, cachePath);
            long end = System.currentTimeMillis();
            // Logs under the same image2cache text as the NativeBitmap variant, so log lines alone
            // do not tell the two writers apart.
            NDebug.i(NDebug.TAG, "effectcore image2cache(" + image.getWidth() + "*" + image.getHeight() + ") use"
                    + (end - start) + " ms");
            return result;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:effectcore image2cache image is null");
        }
        return false;
    }

    public static NativeBitmap cache2image(String cachePath) {
        // A fresh empty NativeBitmap is filled in place and returned even when the native load
        // reports false, so this overload gives callers no success signal.
        NativeBitmap image = NativeBitmap.createBitmap();
        cache2image(cachePath, image);
        return image;
    }

    public static boolean cache2image(String cachePath, NativeBitmap image) {
        if (image != null) {
            boolean result = nativeCache2Image(cachePath, image.nativeInstance());
            // invalidate runs after every native load, whether the load succeeded or not.
            image.invalidate();
            return result;
        }
        return false;
    }

    public static Bitmap cache2AndroidBitmap(String cachePath) {
        // Returns whatever Bitmap the native side produces, with no Java-side check of cachePath.
        return nativeCache2AndroidBtimap(cachePath);
    }

    public static boolean faceData2Cache(FaceData faceData, String cachePath) {
        long start = System.currentTimeMillis();
        if (faceData != null) {
            boolean result = nativeFaceData2Cache(faceData.nativeInstance(), cachePath);
            long end = System.currentTimeMillis();
            NDebug.i(NDebug.TAG, "effectcore faceData2Cache use" + (end - start) + " ms");
            return result;
        } else {
            NDebug.e(NDebug.TAG, "ERROR:faceData2Cache face data is null");
        }
        return false;
    }

    public static FaceData cache2FaceData(String cachePath) {
        FaceData faceData = new FaceData();
        // The boolean from the native load is dropped, so a FaceData is returned even if nothing
        // was read from cachePath.
        nativeCache2FaceData(cachePath, faceData.nativeInstance());
        return faceData;
    }

    public static boolean cache2FaceData(String cachePath, FaceData faceData) {
        // faceData must be non-null, because its native handle is read directly; the write path
        // instead returns false for null.
        return nativeCache2FaceData(cachePath, faceData.nativeInstance());
    }

    private static native boolean nativeImage2Cache(long image, String cachePath);

    private static native boolean nativeAndroidBtimap2Cache(Bitmap image, String cachePath);

    private static native boolean nativeCache2Image(String cachePath, long image);

    private static native Bitmap nativeCache2AndroidBtimap(String cachePath);

    private static native boolean nativeFaceData2Cache(long faceData, String cachePath);

    private static native boolean nativeCache2FaceData(String cachePath, long faceData);

}
