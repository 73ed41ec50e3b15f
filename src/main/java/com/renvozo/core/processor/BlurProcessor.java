package com.renvozo.core.processor;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;

/**
 * Blur effects.
 */
public class BlurProcessor extends NativeBaseClass {

    private static native boolean nativeFilmFocus(long bitmap, long faceData, float focusRadius, float fadeRadius,
                                                  float centerY, float blurRadius1, float blurRadius2, float blurRadius3,
                                                  float strength, boolean isCircle);

    /**
     * Film-style focus: the faces (or the centre) stay sharp and the rest fades into blur in three
     * steps. Radii are relative to the image size.
     */
    public static boolean filmFocus(NativeBitmap bitmap, FaceData faceData, float focusRadius, float fadeRadius,
                                    float centerY, float blurRadius1, float blurRadius2, float blurRadius3,
                                    float strength, boolean isCircle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        return nativeFilmFocus(bitmap.nativeInstance(), faceData == null ? 0 : faceData.nativeInstance(),
                focusRadius, fadeRadius, centerY, blurRadius1, blurRadius2, blurRadius3, strength, isCircle);
    }
}
