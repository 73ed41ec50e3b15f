package com.renvozo.core.types;

import android.util.Log;

/**
 * Log of the native image engine (tag {@link #TAG}); debug and info lines are written only while
 * {@link #setDebug(boolean)} is on, warnings and errors always.
 */
public class NDebug {

    public static final String TAG = "mtimage";

    private static volatile boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
