/*
 * Wraps the native methods of the mtcrypt library, which NativeBaseClass loads, in static entry
 * points named for DES, RSA, shift ciphering, APK validation and a security check. Most wrappers
 * call one native method. On UnsatisfiedLinkError they reload the library and repeat the call
 * once, so a second failure reaches the caller. Wrappers that take a value log and return null
 * (false for shiftCrypt) when it is null, without calling native code. The DES wrappers differ
 * only in the fixed flags they pass to two native methods.
 */
package com.renvozo.secret;

import android.content.Context;
import android.util.Log;

/**
 * Initializing this class first initializes NativeBaseClass, whose static block loads the library
 * before any method here runs.
 */
public class MtSecret extends NativeBaseClass {
    private static native String DesEncodeWithKeyIndex(String val, int index);

    private static native String desVsEncode(String val, boolean isDebuggable);

    private static native boolean apkValidate(Context context);

    /**
     * DesEnCrypt passes isDecode false and both DesDeCrypt overloads pass true; isSecond is false
     * except in the three-argument DesDeCrypt.
     */
    private static native String mtDesEncode(String val, String key, boolean isDecode, boolean isSecond);

    /**
     * Both wrappers below always pass z2 as false; only isDecode and isSecond vary between them.
     */
    private static native String mtDesEncodeWithSecondKey(String val, String key, boolean isDecode, boolean z2, boolean isSecond);

    private static native boolean mtShiftCrypt(String key);

    private static native byte[] mtShiftCryptPre100(byte[] data, boolean isEncode);

    private static native String nMtRsaDecrypt(String val, String key);

    private static native String nMtRsaEncrypt(String val, String key);

    private static native boolean debugMode();

    private static native boolean securityCheck();

    /**
     * The debugMode result is discarded, so the call only probes the library, and any Throwable
     * from it, not just a link error, triggers a load before apkValidate gets the usual single
     * retry.
     */
    public static boolean mpValidate(Context c) {
        try {
            MtSecret.debugMode();
        } catch (Throwable e) {
            MtSecret.loadSecretLibrary();
        }
        try {
            return MtSecret.apkValidate(c);
        } catch (UnsatisfiedLinkError e2) {
            MtSecret.loadSecretLibrary();
            return MtSecret.apkValidate(c);
        }
    }

    /**
     * Takes no input, so there is no null guard, only the reload-and-retry on a link error.
     */
    public static boolean mpScurityCheck() {
        try {
            return MtSecret.securityCheck();
        } catch (UnsatisfiedLinkError e) {
            MtSecret.loadSecretLibrary();
            return MtSecret.securityCheck();
        }
    }

    /**
     * A second UnsatisfiedLinkError after the reload is not caught and reaches the caller.
     */
    public static String ToolMtEncode(String val, boolean isDebuggable) {
        String ret = null;
        if (val != null) {
            try {
                ret = MtSecret.desVsEncode(val, isDebuggable);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                ret = MtSecret.desVsEncode(val, isDebuggable);
            }
        } else {
            Log.e("lier", "val is null");
        }
        return ret;
    }

    /**
     * A null key returns false, so false can mean either a null key or a false native result.
     */
    public static boolean shiftCrypt(String key) {
        if (key != null) {
            try {
                return MtSecret.mtShiftCrypt(key);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.mtShiftCrypt(key);
            }
        } else {
            Log.e("lier", "val is null");
            return false;
        }
    }

    /**
     * Unlike the other wrappers it passes data through unchecked and does not catch
     * UnsatisfiedLinkError.
     */
    public static byte[] shiftCryptPre100(byte[] data, boolean isEncode) {
        return MtSecret.mtShiftCryptPre100(data, isEncode);
    }

    public static String ToolDesEncodeWithKeyIndex(String val, int index) {
        if (val != null) {
            try {
                return MtSecret.DesEncodeWithKeyIndex(val, index);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.DesEncodeWithKeyIndex(val, index);
            }
        } else {
            Log.e("lier", "val is null");
            return null;
        }
    }

    /**
     * Both val and key must be non-null; if either is null, it logs the same message and returns
     * null.
     */
    public static String RsaEnCrypt(String val, String key) {
        if (val == null || key == null) {
            Log.e("lier", "val is null");
            return null;
        }
        try {
            return MtSecret.nMtRsaEncrypt(val, key);
        } catch (UnsatisfiedLinkError e) {
            MtSecret.loadSecretLibrary();
            return MtSecret.nMtRsaEncrypt(val, key);
        }
    }

    public static String RsaDeCrypt(String val, String key) {
        if (val == null || key == null) {
            Log.e("lier", "val is null");
            return null;
        }
        try {
            return MtSecret.nMtRsaDecrypt(val, key);
        } catch (UnsatisfiedLinkError e) {
            MtSecret.loadSecretLibrary();
            return MtSecret.nMtRsaDecrypt(val, key);
        }
    }

    /**
     * Only val is checked; key is passed to native code as is, even when null.
     */
    public static String DesEnCrypt(String val, String key) {
        if (val != null) {
            try {
                return MtSecret.mtDesEncode(val, key, false, false);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.mtDesEncode(val, key, false, false);
            }
        } else {
            Log.e("lier", "val is null");
            return null;
        }
    }

    /**
     * Same native call as DesEnCrypt with isDecode set to true.
     */
    public static String DesDeCrypt(String val, String key) {
        if (val != null) {
            try {
                return MtSecret.mtDesEncode(val, key, true, false);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.mtDesEncode(val, key, true, false);
            }
        } else {
            Log.e("lier", "val is null");
            return null;
        }
    }

    /**
     * DesDeCrypt(val, key) behaves like this overload called with isSecond false.
     */
    public static String DesDeCrypt(String val, String key, boolean isSecond) {
        if (val != null) {
            try {
                return MtSecret.mtDesEncode(val, key, true, isSecond);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.mtDesEncode(val, key, true, isSecond);
            }
        } else {
            Log.e("lier", "val is null");
            return null;
        }
    }

    /**
     * Encrypt direction of the second-key native, with isDecode false.
     */
    public static String DesEnCryptWithSecondKey(String val, String key, boolean isSecond) {
        if (val != null) {
            try {
                return MtSecret.mtDesEncodeWithSecondKey(val, key, false, false, isSecond);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.mtDesEncodeWithSecondKey(val, key, false, false, isSecond);
            }
        } else {
            Log.e("lier", "val is null");
            return null;
        }
    }

    /**
     * Decrypt counterpart of DesEnCryptWithSecondKey, differing only in isDecode true.
     */
    public static String DesDeCryptWithSecondKey(String val, String key, boolean isSecond) {
        if (val != null) {
            try {
                return MtSecret.mtDesEncodeWithSecondKey(val, key, true, false, isSecond);
            } catch (UnsatisfiedLinkError e) {
                MtSecret.loadSecretLibrary();
                return MtSecret.mtDesEncodeWithSecondKey(val, key, true, false, isSecond);
            }
        } else {
            Log.e("lier", "val is null");
            return null;
        }
    }
}
