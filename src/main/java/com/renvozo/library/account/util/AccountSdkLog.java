/*
 * Sends the module's log lines to Logcat under one tag. d, debug and log are the same debug-level
 * call and print only when AccountSdk.isDebug is true. w, e and error always print.
 */
package com.renvozo.library.account.util;

import android.util.Log;

/**
 * 账号模块日志，调试模式（AccountSdk.isDebug）下输出 debug 级别。
 */
public class AccountSdkLog {
    private static final String TAG = "AccountSdk";

    public static void d(String msg) {
        // String.valueOf turns a null message into the text null before it reaches Log.
        if (AccountSdk.isDebug()) Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        d(msg);
    }

    public static void log(String msg) {
        d(msg);
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(msg);
    }
}
