/*
 * Runs skin beautification in two phases that share a native proxy tool held in static fields.
 * preSkinBeauty replaces any previous tool with a new one, runs the first phase, and stores the
 * native result in gAmbientLight. skinBeautyAfterPreBeauty runs the second phase with that tool
 * and flag, then releases the tool and zeroes the field. The calls must come in that order, and
 * because the state is static, all callers share one pending tool. The MteDict overloads only read
 * their settings from keys and forward them.
 */
package com.renvozo.core.processor;

import com.renvozo.core.NativeBaseClass;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

public class BeautySubfunctionProcessor extends NativeBaseClass {
    private static long gBeautyTool;
    /**
     * Holds the boolean returned by nativePreSkinBeauty, not the caller's ambientLight argument,
     * and the second phase receives this value.
     */
    private static boolean gAmbientLight;
    
    public static boolean preSkinBeauty(NativeBitmap image, FaceData faceData, InterPoint mixFace, MteDict parseDic) {
        if (parseDic == null) {
            return false;
        }

        // A null parseDic returns false before any key is read. phoneType is used only by the
        // first phase.
        boolean ambientLight = parseDic.booleanValueForKey("ambientLight");
        int phoneType = parseDic.intValueForKey("phoneType");
        boolean bAbroad = parseDic.booleanValueForKey("bAbroad");
        return preSkinBeauty(image, faceData, mixFace, ambientLight, phoneType, bAbroad);
    }

    public static boolean preSkinBeauty(NativeBitmap image, FaceData faceData, InterPoint mixFace, boolean ambientLight, int phoneType, boolean bAbroad) {
        if (image == null) {
            NDebug.i(NDebug.TAG, "effectcore preSkinBeauty bitmap is null.");
            return false;
        }

        long starttime = System.currentTimeMillis();
        // A new proxy tool is created on every call and kept in gBeautyTool until
        // skinBeautyAfterPreBeauty or the next preSkinBeauty call releases it.
        if (gBeautyTool != 0) {
            nativeReleaseProxyTool(gBeautyTool);
        }
        gBeautyTool = nativeCreateProxyTool();
        gAmbientLight = nativePreSkinBeauty(gBeautyTool, image.nativeInstance(),
            faceData == null ? 0 : faceData.nativeInstance(), mixFace == null ? 0 : mixFace.nativeInstance(),
            ambientLight, phoneType, bAbroad);
        long usetime = System.currentTimeMillis() - starttime;
        NDebug.i(NDebug.TAG, "effectcore preSkinBeauty(" + image.getWidth() + "*" + image.getHeight() + ") use" + usetime + " ms");
        // Success reflects only whether nativeCreateProxyTool gave a non-zero handle. The
        // first-phase result goes to gAmbientLight instead.
        return gBeautyTool != 0;
    }

    public static boolean skinBeautyAfterPreBeauty(NativeBitmap image, FaceData faceData, InterPoint mixFace, MteDict parseDic, float intensity) {
        if (parseDic == null) {
            return false;
        }
        boolean bAbroad = parseDic.booleanValueForKey("bAbroad");
        return skinBeautyAfterPreBeauty(image, faceData, mixFace, intensity, bAbroad);
    }

    public static boolean skinBeautyAfterPreBeauty(NativeBitmap image, FaceData faceData, InterPoint mixFace, float intensity, boolean bAbroad) {
        if (image == null) {
            NDebug.i(NDebug.TAG, "effectcore preSkinBeauty bitmap is null.");
            return false;
        }

        // Without a preceding successful preSkinBeauty, or once the tool has already been
        // consumed, this returns false and no native call touches the image.
        if (gBeautyTool != 0) {
            long starttime = System.currentTimeMillis();
            boolean skinRet = nativeSkinBeautyAfterPreBeuaty(gBeautyTool, image.nativeInstance(), faceData == null ? 0 : faceData.nativeInstance(),
                    mixFace == null ? 0 : mixFace.nativeInstance(), gAmbientLight, intensity, bAbroad);
            // The tool is freed right after one use, so each preSkinBeauty supports exactly one
            // second-phase call.
            nativeReleaseProxyTool(gBeautyTool);
            gBeautyTool = 0;
            long usetime = System.currentTimeMillis() - starttime;
            NDebug.i(NDebug.TAG, "effectcore preSkinBeauty(" + image.getWidth() + "*" + image.getHeight() + ") use" + usetime + " ms");
            return skinRet;
        }
        return false;
    }

    private static native long nativeCreateProxyTool();
    
    private static native void nativeReleaseProxyTool(long beautyTool);
    
    private static native boolean nativePreSkinBeauty(long beautyTool, long orgBmp, long faceData, long mixFace, boolean ambientLight, int phoneType, boolean bAbroad);

    private static native boolean nativeSkinBeautyAfterPreBeuaty(long beautyTool, long orgBmp, long faceData, long mixFace, boolean ambientLight, float intensity, boolean bAbroad);
}
