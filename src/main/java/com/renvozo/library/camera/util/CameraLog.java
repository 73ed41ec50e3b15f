/*
 * Static logging for the camera library behind one process-wide switch. debug and d print only
 * while it is on; warn, error and e always print. Debug reads the same switch.
 */
package com.renvozo.library.camera.util;

import android.util.Log;

/**
 * 相机库日志。debug/d 只在打开后输出，warn/error/e 总是输出。
 */
public class CameraLog {
    /**
     * volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it is passed to Log.
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
