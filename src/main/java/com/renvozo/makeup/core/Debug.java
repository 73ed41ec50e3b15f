/*
 * A static log switch for the makeup engine. d and i print only while setEnabled(true) was the
 * last call, and e always prints. A null message is logged as the text "null".
 */
package com.renvozo.makeup.core;

import android.util.Log;

/**
 * Log of the makeup engine; debug and info lines only while enabled.
 */
public class Debug {

    public static final String TAG = "mtmakeup";

    private static volatile boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    /**
     * This method has no enabled check, so errors reach logcat even while debug output is off.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
