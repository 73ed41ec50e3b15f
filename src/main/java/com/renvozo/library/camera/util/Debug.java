/*
 * Logging for the camera device layer, sharing CameraLog's switch. d prints only when
 * CameraLog.isEnabled() is true, while w and e always print; null messages print as "null".
 */
package com.renvozo.library.camera.util;

import android.util.Log;

/**
 * 相机设备层（BaseCamera）的日志，与 CameraLog 共用开关：d 只在打开后输出。
 */
public class Debug {

    public static void d(String tag, String msg) {
        if (CameraLog.isEnabled()) Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
