package com.renvozo.library.analytics;

import android.util.Log;

/**
 * Log levels for the SDK's console and file logs; a level lets through its own messages and the
 * more severe ones. The loggers know DEBUG to ASSERT, so VERBOSE lets everything through like
 * DEBUG, and NONE (ASSERT) lets nothing through.
 */
public enum AnalyticsLogLevel {
    VERBOSE(Log.DEBUG),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    NONE(Log.ASSERT);

    public static final AnalyticsLogLevel DEFAULT_CONSOLE_LEVEL = NONE;
    public static final AnalyticsLogLevel DEFAULT_FILE_LEVEL = ERROR;

    final int value;

    AnalyticsLogLevel(int value) {
        this.value = value;
    }
}
