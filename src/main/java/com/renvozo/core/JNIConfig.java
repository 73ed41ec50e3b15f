/*
 * Exposes a native library's init, security, lite-mode, version and material-directory calls to
 * Java. Each call invokes a static native method and, on UnsatisfiedLinkError, loads the libraries
 * through the inherited loadImageEffectsLibrary and retries once, letting a second failure
 * propagate. ndkInit runs the security check, calls the debug check when that fails, ensures the
 * temp directory exists and passes the assets, APK path and temp path to native init.
 */
package com.renvozo.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.renvozo.core.types.NDebug;

import java.io.File;

/**
 * Initializing this class first runs NativeBaseClass's static initializer, which loads the native
 * libraries, so the catch-and-retry paths only run when a method was still unbound after that
 * load.
 */
public class JNIConfig extends NativeBaseClass {
    private static final String TAG = "JNIConfig";
    public static final String NATIVE_VERSION = "1.1";
    public static final String NATIVE_MIN_REVISION_VERSION = "1";
    private static JNIConfig makeupJNIConfig = null;

    private static native boolean nInit(Context context, AssetManager assetManager, String sourceDir, String tempPath);

    private static native boolean nCheckDebug(Context context);

    private static native boolean nCheckSecurity();

    private static native boolean nCheckLite();

    private static native String nGetNativeVersion();

    private static native boolean nSetMaterialDir(String dir);

    public String getNativeVersion() {
        try {
            return nGetNativeVersion();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            return nGetNativeVersion();
        }
    }

    /**
     * A null context only logs at first so the security check still runs; the method then creates
     * the temp directory and returns false before native init.
     */
    public boolean ndkInit(Context context, String tempPath) {
        AssetManager am = null;
        if (context == null) {
            NDebug.e(TAG, "ndkInit error: context is null");
        } else {
            am = context.getAssets();
        }

        boolean b;
        try {
            b = nCheckSecurity();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            b = nCheckSecurity();
        }

        // A failed security check leads to the native debug check, and any Throwable from it,
        // including a link error, is swallowed so init continues.
        if (!b) {
            try {
                nCheckDebug(context);
            } catch (Throwable e) {
            }
        }

        // tempPath is mandatory: null throws, unlike a null context, which returns false.
        if (tempPath == null) {
            throw new RuntimeException("ndkInit error: tempPath is null");
        } else {
            File tempFile = new File(tempPath);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            if (context == null) {
                return false;
            }

            PackageManager packageManager = context.getPackageManager();
            String sourceDir = null;

            ApplicationInfo info;
            try {
                info = packageManager.getApplicationInfo(context.getPackageName(), 0);
                if (info != null) {
                    // sourceDir is the installed APK path; it stays null if getApplicationInfo
                    // returned null.
                    sourceDir = info.sourceDir;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An unknown package name aborts with an exception instead of returning false.
                throw new RuntimeException("Unable to locate assets, aborting...");
            }

            try {
                return nInit(context, am, sourceDir, tempPath);
            } catch (UnsatisfiedLinkError e) {
                loadImageEffectsLibrary();
                return nInit(context, am, sourceDir, tempPath);
            }
        }
    }

    /**
     * Creates the directory if missing, then hands the same path to native code; a null dir throws
     * with a message that reuses the ndkInit prefix.
     */
    public boolean setMaterialDir(String dir) {
        if (dir == null) {
            throw new RuntimeException("ndkInit error: dir is null");
        } else {
            File tempFile = new File(dir);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }

            try {
                return nSetMaterialDir(dir);
            } catch (UnsatisfiedLinkError e) {
                loadImageEffectsLibrary();
                return nSetMaterialDir(dir);
            }
        }
    }

    /**
     * Expects the native string as major|revision|extra, e.g. "1.1|3|x" splits into
     * {"1.1","3","x"} and passes because the major part equals "1.1" and 3 >= 1. A failed test
     * throws, and a null string skips the check.
     */
    private static void checkNativeVersion() {
        String strVersion = null;

        try {
            strVersion = nGetNativeVersion();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            strVersion = nGetNativeVersion();
        }

        if (strVersion != null) {
            String[] versionInfo = strVersion.split("\\|");
            boolean testPass = true;
            testPass = testPass && versionInfo[0].equals("1.1");
            // The revision is compared as an integer, so "10" passes while a non-numeric revision
            // throws NumberFormatException.
            testPass = testPass && Integer.parseInt(versionInfo[1]) >= Integer.parseInt("1");
            if (!testPass) {
                throw new RuntimeException("Native Version ERROR:require min version:1.1.1 ,current is " + versionInfo[0] + "." + versionInfo[1] + "[" + versionInfo[2] + "]");
            }

            NDebug.i(NDebug.TAG, "Native Version: " + versionInfo[0] + "." + versionInfo[1] + "[" + versionInfo[2] + "]");
        }

    }

    /**
     * Runs the same native security check as ndkInit, without the follow-up debug check.
     */
    public static boolean isApplicationLegal() {
        try {
            return nCheckSecurity();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            return nCheckSecurity();
        }
    }

    public static boolean checkLite() {
        try {
            return nCheckLite();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            return nCheckLite();
        }
    }

    /**
     * Needs MteApplication to yield a context; a null instance or context makes this throw
     * NullPointerException.
     */
    public static AssetManager getAssetManager() {
        return MteApplication.getInstance().getContext().getAssets();
    }

    /**
     * Lazily creates the shared instance on the first call and returns the same one afterwards.
     */
    public static JNIConfig instance() {
        if (makeupJNIConfig == null) {
            makeupJNIConfig = new JNIConfig();
        }

        return makeupJNIConfig;
    }
}
