/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in and sharing are handed to the Weibo client on
 * the device (com.sina.weibo), whose answers come back to the app; without it they fail.
 */
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static volatile boolean enabled;

    public static void enableLog() {
        enabled = true;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
