/*
 * Wraps android.util.Log so that every tag gets the prefix "meiyin_log:" and most messages carry
 * the caller's source file and line. The plain variants append one stack frame, and the variants
 * ending in "2" append three: the caller and the two callers above it. Frames are taken from a new
 * Throwable's stack, so the fixed depth indexes hold only while each public method calls the
 * append helper directly. The Throwable-only overloads add no location.
 */
package com.renvozo.meiyin.util;

import android.util.Log;

public class TraceLog {
    private static final int INDEX = 2;
    private static final String GLOBAL_TAG = "meiyin_log";

    public static void d(String tag, String msg) {
        Log.d(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg));
    }

    public static void d(String tag, Throwable tr) {
        // Logs an empty message with no caller location; Log prints tr's own stack trace instead.
        Log.d(GLOBAL_TAG + ":" + tag, "", tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg), tr);
    }

    public static void d2(String tag, String msg) {
        Log.d(GLOBAL_TAG + ":" + tag, appendMultipleTrace(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg));
    }

    public static void e(String tag, Throwable tr) {
        Log.e(GLOBAL_TAG + ":" + tag, "", tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg), tr);
    }

    public static void e2(String tag, String msg) {
        Log.e(GLOBAL_TAG + ":" + tag, appendMultipleTrace(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg));
    }

    public static void i2(String tag, String msg) {
        Log.i(GLOBAL_TAG + ":" + tag, appendMultipleTrace(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg));
    }

    public static void w(String tag, Throwable tr) {
        Log.w(GLOBAL_TAG + ":" + tag, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg), tr);
    }

    public static void v(String tag, String msg) {
        Log.v(GLOBAL_TAG + ":" + tag, appendSingleTrace(msg));
    }

    public static void v2(String tag, String msg) {
        Log.v(GLOBAL_TAG + ":" + tag, appendMultipleTrace(msg));
    }

    public static void w2(String tag, String msg) {
        Log.w(GLOBAL_TAG + ":" + tag, appendMultipleTrace(msg));
    }

    private static String appendSingleTrace(String msg) {
        // Depth 3 is the caller: index 0 is getTrace, 1 is this helper, 2 the public log method, 3
        // the code that called it.
        return msg + " (" + getTrace(3) + ")";
    }

    private static String appendMultipleTrace(String msg) {
        // Depths 4 and 5 are the caller's caller and the frame above that.
        return msg + " (" + getTrace(3) + ") - " + getTrace(4) + " - " + getTrace(5);
    }

    private static String getTrace(int level) {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        // A stack too short for the level yields an empty string rather than an exception, giving
        // output such as "msg ()".
        if (ste.length <= level) {
            return "";
        } else {
            // Frames compiled without debug info can report a null file name or a negative line
            // number.
            return ste[level].getFileName() + ":" + ste[level].getLineNumber();
        }
    }

}
