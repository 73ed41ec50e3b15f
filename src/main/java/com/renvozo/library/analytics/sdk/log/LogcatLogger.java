/*
 * Sends log lines to logcat under "[TeemoLog]-" plus the caller's tag, dropping any line below
 * minLevel. minLevel starts at ASSERT, so nothing prints until SdkLog.setLevels lowers it. Levels
 * with no case, such as ASSERT, print nothing.
 */
package com.renvozo.library.analytics.sdk.log;

import android.util.Log;

/**
 * Logcat输出
 * v:3~7
 */
class LogcatLogger implements com.renvozo.library.analytics.sdk.log.Logger {
    static int minLevel = Log.ASSERT;

    @Override
    public int getLevel() {
        return minLevel;
    }

    @Override
    public void println(int level, String tag, String msg) {
        if (level < minLevel) {
            return;
        }

        switch (level) {
            case Log.DEBUG:
                Log.d("[TeemoLog]-" + tag, msg);
                break;
            case Log.INFO:
                Log.i("[TeemoLog]-" + tag, msg);
                break;
            case Log.WARN:
                Log.w("[TeemoLog]-" + tag, msg);
                break;
            case Log.ERROR:
                Log.e("[TeemoLog]-" + tag, msg);
                break;
            default:
                break;
        }
    }
}
