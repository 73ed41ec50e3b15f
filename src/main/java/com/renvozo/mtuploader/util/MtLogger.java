/*
 * Static on/off switch in front of Android Log: each method writes only while the shared flag is
 * on, and it starts off, so nothing is logged until setEnabled(true) is called.
 */
package com.renvozo.mtuploader.util;

import android.util.Log;

/**
 * Log of the upload SDK; silent unless enabled.
 */
public class MtLogger {

    /**
     * Volatile so that a call to setEnabled on one thread is seen by logging calls on any other
     * thread.
     */
    private static volatile boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, Throwable tr) {
        if (enabled) {
            Log.d(tag, "", tr);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
