/*
 * A static switch in front of android.util.Log under the tag "Apm". d and e print only while the
 * switch is on, and it starts off. The flag is volatile, so enable or disable on one thread
 * reaches callers on other threads.
 */
package com.renvozo.library.optimus.apm.util;

import android.util.Log;

/**
 * Log of the APM reporter; silent until {@link #enable()}.
 */
public class ApmLog {

    private static final String TAG = "Apm";
    private static volatile boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void d(String msg) {
        if (enabled) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg, Throwable tr) {
        if (enabled) {
            Log.e(TAG, String.valueOf(msg), tr);
        }
    }
}
