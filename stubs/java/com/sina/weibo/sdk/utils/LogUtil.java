/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. No Weibo client can be reached from this build: the
 * SDK reports the client as not installed and sign-in as failed or cancelled.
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
