/*
 * Static front to android.util.Log with a single global threshold. Each debug, info, warning and
 * error overload ends in a three-argument form that logs only when the current level is at least
 * the message's own level. A null message is logged as "noMsg". Shorter overloads fill in
 * defaultTag as the tag, except warning(Throwable), which uses an empty tag.
 */
package com.renvozo.library.util.log;

import android.util.Log;

/**
 * 日志打印日志记录和异常报告
 */
public class Logger {
    private static String defaultTag = "Acme";
    private static String projectName = "Orion";
    /**
     * VERBOSE is the most detailed level, so every message is logged until setLevel is called.
     */
    private static LogLevel level = LogLevel.VERBOSE;

    public static void setLevel(LogLevel pLevel) {
        if (pLevel == null) {
            throw new IllegalArgumentException("pDebugLevel must not be null!");
        }
        level = pLevel;
    }

    /**
     * Only prints the stack trace; the level threshold does not apply here.
     */
    public static void reportException(Exception e) {
        e.printStackTrace();
    }

    public static void debug(final String _message) {
        debug(defaultTag, _message, null);
    }

    public static void debug(final String TAG, final String _message) {
        debug(TAG, _message, null);
    }

    public static void debug(final String TAG, final String _message, final Throwable _throwable) {
        if (level.isAtLeast(LogLevel.DEBUG)) {
            final String message = (_message != null) ? _message : "noMsg";
            if (_throwable == null) {
                Log.d(TAG, message);
            } else {
                Log.d(TAG, message, _throwable);
            }
        }
    }

    public static void debug(final String _message, final Throwable _throwable) {
        debug(defaultTag, _message, _throwable);
    }

    public static void debug(final Throwable _throwable) {
        // This resolves to debug(String, Throwable), so defaultTag is passed as the message as
        // well as the tag, and it appears as the log text.
        debug(defaultTag, _throwable);
    }

    public static void error(final String _message) {
        error(defaultTag, _message, null);
    }

    public static void error(final String TAG, final String _message) {
        error(TAG, _message, null);
    }

    public static void error(final String TAG, final String _message, final Throwable _throwable) {
        if (level.isAtLeast(LogLevel.ERROR)) {
            final String message = (_message != null) ? _message : "noMsg";
            if (_throwable == null) {
                Log.e(TAG, message);
            } else {
                Log.e(TAG, message, _throwable);
            }
        }
    }

    public static void error(final String TAG, final Throwable _throwable) {
        // The null message is logged as "noMsg" alongside the throwable's stack trace.
        error(TAG, null, _throwable);
    }

    public static void error(final Throwable _throwable) {
        error(defaultTag, _throwable);
    }

    public static void info(final String TAG, final String _message) {
        info(TAG, _message, null);
    }

    public static void info(final String TAG, final String _message, final Throwable _throwable) {
        if (level.isAtLeast(LogLevel.INFO)) {
            final String message = (_message != null) ? _message : "noMsg";
            if (_throwable == null) {
                Log.i(TAG, message);
            } else {
                Log.i(TAG, message, _throwable);
            }
        }
    }

    public static void warning(final String _message, final Throwable _throwable) {
        warning(defaultTag, _message, _throwable);
    }

    public static void warning(final Throwable _throwable) {
        warning("", _throwable);

    }

    public static void debug2(final String _tag, final String _message) {
        debug(_tag, _message);
    }

    public static void warning(final String TAG, final String _message, final Throwable _throwable) {
        if (level.isAtLeast(LogLevel.WARNING)) {
            final String message = (_message != null) ? _message : "noMsg";
            if (_throwable == null) {
                Log.w(TAG, message);
            } else {
                Log.w(TAG, message, _throwable);
            }
        }
    }

    public static void warning(final String TAG, final String _message) {
        warning(TAG, _message, null);
    }

    public enum LogLevel implements Comparable<LogLevel> {
        /**
         * Declaration order sets the threshold: with level WARNING, error and warning calls are
         * logged while info and debug calls are dropped; NONE drops all of them.
         */
        NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE;
        /**
         * A mutable static alias that points at VERBOSE.
         */
        public static LogLevel ALL = LogLevel.VERBOSE;

        public boolean isAtLeast(LogLevel pOther) {
            // Compares enum declaration order, so for example VERBOSE.isAtLeast(ERROR) is true and
            // NONE.isAtLeast(ERROR) is false.
            return (this.compareTo(pOther) >= 0);
        }
    }
}
