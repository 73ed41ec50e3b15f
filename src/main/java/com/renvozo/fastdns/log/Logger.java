/*
 * Static logging front end. The level shortcuts funnel into logWithThrowable, which drops messages
 * below the minimum level, prefixes the caller's class and method, and formats the parameters. It
 * then appends any stack trace and hands the line to a registered LogListener, or else to
 * android.util.Log under the tag "fastdns".
 */
package com.renvozo.fastdns.log;

import android.text.TextUtils;
import android.util.Log;

import java.text.MessageFormat;

/**
 * Fastdns 日志类
 */
public class Logger {

    /**
     * Defaults to Log.INFO, so debug calls print nothing until setMinLevel lowers it.
     */
    private static volatile int minLevel = Log.INFO;
    private static LogListener listener;

    public static void setMinLevel(int level) {
        minLevel = level;
    }

    public static void log(int level, String message, Object... params) {
        logWithThrowable(level, null, message, params);
    }

    public static void logWithThrowable(int level, Throwable tr, String message, Object... params) {
        if (level < minLevel) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Depth 1 becomes stack index 6 inside getCallerLocation, which is meant to skip the
        // logging frames and land on the code that called debug, info, warn or error.
        String location = getCallerLocation(1);
        location = "[" + location + "] ";
        sb.append(location);

        // Without parameters the message is used as is, so a literal '%' or '{' needs no escaping.
        if (params != null && params.length > 0) {
            // A message containing '%' is formatted printf-style, and any other with
            // MessageFormat's {0} placeholders. For example, "length[%d]" with 3 gives
            // "length[3]", and "host {0}" with "a" gives "host a".
            if (!TextUtils.isEmpty(message) && message.contains("%")) {
                message = String.format(message, params);
            } else {
                message = MessageFormat.format(message, params);
            }
        }
        sb.append(message);
        if (tr != null) {
            sb.append("\n");
            sb.append(Log.getStackTraceString(tr));
        }
        // While a listener is set it replaces the platform log entirely, and nothing reaches
        // Log.println.
        if (listener != null) {
            listener.onLog(level, "fastdns", sb.toString());
        } else {
            Log.println(level, "fastdns", sb.toString());
        }
    }

    public static void setListener(LogListener listener) {
        Logger.listener = listener;
    }

    public static void debug(String message, Object... params) {
        log(Log.DEBUG, message, params);
    }

    public static void debug(Object message) {
        log(Log.DEBUG, String.valueOf(message));
    }

    public static void info(String message, Object... params) {
        log(Log.INFO, message, params);
    }

    public static void info(Object message) {
        log(Log.INFO, String.valueOf(message));
    }

    public static void warn(String message, Object... params) {
        log(Log.WARN, message, params);
    }

    public static void warn(Object message) {
        log(Log.WARN, String.valueOf(message));
    }

    public static void error(String message, Object... params) {
        log(Log.ERROR, message, params);
    }

    public static void error(Object message) {
        log(Log.ERROR, String.valueOf(message));
    }

    public static void error(Throwable t, String message, Object... params) {
        logThrowable(Log.ERROR, t, message, params);
    }

    private static void logThrowable(int level, Throwable tr, String message, Object... params) {
        logWithThrowable(level, tr, message, params);
    }

    /**
     * Get the name of the class and method that called the logger.
     *
     * @param callStackDepth it is 1, if method it called directly from the logger
     * @return the name of the class and method that called the Logger
     */
    private static String getCallerLocation(int callStackDepth) {
        // The stack trace can be different depending on JVM.
        // However, the part related with the log module mostly ends with the following frames:
        // {logger_call}, log, getCallerLocation
        callStackDepth += 5;
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // When the stack is not deeper than the requested index, the location is empty and the
        // line starts with "[] ".
        if (stackTraceElements == null || stackTraceElements.length <= callStackDepth) {
            return "";
        } else {
            StackTraceElement stackTraceElement = stackTraceElements[callStackDepth];
            return stackTraceElement.getClassName() + "#" + stackTraceElement.getMethodName();
        }
    }
}
