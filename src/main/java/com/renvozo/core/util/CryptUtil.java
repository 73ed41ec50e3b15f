/*
 * Decrypts files, asset files and byte arrays into bytes or strings by forwarding to native
 * functions, with the isV3 flag passed through unchanged. Each public method guards its inputs in
 * Java and returns null instead of calling native code when an input is missing.
 */
package com.renvozo.core.util;

import android.content.res.AssetManager;
import android.support.annotation.Keep;

import com.renvozo.core.types.NDebug;

@Keep
public class CryptUtil {

    static {
        // The native library is loaded when the class initialises, so it is in place before any of
        // the native methods below is called.
        System.loadLibrary("mttypes");
    }

    public static byte[] deCryptFile2Bytes(String filePath, boolean isV3) {
        // A null path returns null silently, while the asset variants also log the path and the
        // manager.
        if (filePath != null) {
            return nativeDeCryptFile2Bytes(filePath, isV3);
        } else {
            return null;
        }
    }

    public static byte[] deCryptFile2BytesAssets(String filePath, boolean isV3, AssetManager assetsMgr) {
        // Both the path and the AssetManager are required. If either is null, both values are
        // logged and null is returned.
        if (filePath == null || assetsMgr == null) {
            NDebug.e("lier", "ERROR:file = " + filePath + "; assetManager = " + assetsMgr);
            return null;
        }
        return nativeDeCryptFile2BytesFromAssets(filePath, isV3, assetsMgr);
    }

    public static String deCryptFile2String(String filePath, boolean isV3) {
        if (filePath != null) {
            return nativeDeCryptFile2String(filePath, isV3);
        } else {
            return null;
        }
    }

    public static String deCryptFile2StringFromAssets(String filePath, boolean isV3, AssetManager assetsMgr) {
        if (filePath == null || assetsMgr == null) {
            NDebug.e("lier", "ERROR:file = " + filePath + "; assetManager = " + assetsMgr);
            return null;
        }
        return nativeDeCryptFile2StringFromAssets(filePath, isV3, assetsMgr);
    }

    public static byte[] deCryptBytes2Bytes(byte[] bytes, boolean isV3) {
        // Null and zero-length arrays both return null without a native call, so an empty input
        // never reaches native code.
        if (bytes != null && bytes.length > 0) {
            return nativeDeCryptBytes2Bytes(bytes, isV3);
        }
        return null;
    }

    public static String deCryptBytes2String(byte[] bytes, boolean isV3) {
        // Same guard as deCryptBytes2Bytes, but the native side decodes straight to a String.
        if (bytes != null && bytes.length > 0) {
            return nativeDeCryptBytes2String(bytes, isV3);
        }
        return null;
    }

    private static native byte[] nativeDeCryptFile2Bytes(String filePath, boolean isV3);

    private static native byte[] nativeDeCryptFile2BytesFromAssets(String filePath, boolean isV3, AssetManager assetsMgr);

    private static native String nativeDeCryptFile2String(String filePath, boolean isV3);

    private static native String nativeDeCryptFile2StringFromAssets(String filePath, boolean isV3, AssetManager assetsMgr);

    private static native byte[] nativeDeCryptBytes2Bytes(byte[] bytes, boolean isV3);

    private static native String nativeDeCryptBytes2String(byte[] bytes, boolean isV3);

}
