/*
 * Acts as the SDK's static logging front end. Each method compares its level with the cached
 * level. If the message passes, it goes to CompositeLogger, which forwards it to the logcat logger
 * and then the buffered file logger. Each of those filters again by its own minLevel. setLevels
 * writes both loggers' static thresholds and then sets the cached level to the lower of the two,
 * so a call is dropped here only when neither sink would accept it. The format overloads call
 * String.format only after the check passes, so messages at disabled levels are never formatted.
 */
package com.renvozo.library.analytics.sdk.log;

import android.util.Log;

import com.renvozo.library.analytics.sdk.util.ChainNode;

/**
 * SDK 日志
 */
public final class SdkLog {

    /**
     * Starts at ERROR, the minimum of the two loggers' defaults (ASSERT and ERROR), so it agrees
     * with them before setLevels is called.
     */
    private static int level = Log.ERROR;

    public static void setLevels(int logcatLevel, int bufferdLevel) {

        // Logcat Logger
        //
        //   logcatLevel   是否输出到Logcat
        //   >= ASSERT         不输出
        //   >=  ERROR         输出ERROR
        //   >=  WARN          输出WARN
        //   >=  INFO          输出INFO
        //   >=  DEBUG         输出DEBUG
        //
        LogcatLogger.minLevel = (logcatLevel > Log.ASSERT || logcatLevel < Log.DEBUG) ? Log.ASSERT : logcatLevel;

        // Buffered Logger
        //
        //   bufferdLevel  是否输出到日志文件
        //   >= ASSERT         不输出
        //   >=  ERROR         输出ERROR
        //   >=  WARN          输出WARN
        //   >=  INFO          输出INFO
        //   >=  DEBUG         输出DEBUG
        //
        BufferedLogger.minLevel = (bufferdLevel > Log.ASSERT || bufferdLevel < Log.DEBUG) ? Log.ASSERT : bufferdLevel;

        // 取中最小
        level = CompositeLogger.instance.getLevel();
    }

    public static void debug(String tag, String msg) {
        if (Log.DEBUG >= level) {
            CompositeLogger.instance.println(Log.DEBUG, tag, msg);
        }
    }

    public static void debug(String tag, String format, Object... args) {
        if (Log.DEBUG >= level) {
            // The arguments are formatted only after the level check passes.
            CompositeLogger.instance.println(Log.DEBUG, tag, String.format(format, args));
        }
    }

    public static void info(String tag, String msg) {
        if (Log.INFO >= level) {
            CompositeLogger.instance.println(Log.INFO, tag, msg);
        }
    }

    public static void info(String tag, String format, Object... args) {
        if (Log.INFO >= level) {
            CompositeLogger.instance.println(Log.INFO, tag, String.format(format, args));
        }
    }

    public static void warn(String tag, String msg) {
        if (Log.WARN >= level) {
            CompositeLogger.instance.println(Log.WARN, tag, msg);
        }
    }

    public static void warn(String tag, String format, Object... args) {
        if (Log.WARN >= level) {
            CompositeLogger.instance.println(Log.WARN, tag, String.format(format, args));
        }
    }

    public static void error(String tag, String format, Object... args) {
        if (Log.ERROR >= level) {
            CompositeLogger.instance.println(Log.ERROR, tag, String.format(format, args));
        }
    }

    public static void error(String tag, String msg) {
        if (Log.ERROR >= level) {
            CompositeLogger.instance.println(Log.ERROR, tag, msg);
        }
    }

    static class CompositeLogger implements Logger {

        static volatile CompositeLogger instance = new CompositeLogger();

        private ChainNode<Logger> loggers;

        private CompositeLogger() {
            Logger first = new LogcatLogger();
            Logger next = new BufferedLogger();

            // The chain order fixes the output order: logcat first, then the file buffer.
            loggers = ChainNode.of(first).append(next);
        }

        @Override
        public int getLevel() {
            ChainNode<Logger> root = loggers;
            // Starting from ASSERT means the result can never exceed ASSERT; with DEBUG and ERROR
            // loggers it returns DEBUG.
            int level = Log.ASSERT;
            while (root != null) {
                level = Math.min(level, root.value.getLevel());
                root = root.getNext();
            }
            return level;
        }

        @Override
        public void println(int level, String tag, String msg) {
            ChainNode<Logger> node = loggers;
            while (node != null) {
                // Every logger receives every message that reaches here, and each applies its own
                // level check.
                node.value.println(level, tag, msg);
                node = node.getNext();
            }
        }
    }
}
