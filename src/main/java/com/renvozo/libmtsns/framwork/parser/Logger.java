/*
 * Writes library messages to Android's log under one tag, printing a message only when its level's
 * ordinal is at least the configured level's. Example: with WARN, info is dropped and error is
 * printed; NONE, the default, silences all output.
 */
package com.renvozo.libmtsns.framwork.parser;

import android.util.Log;

/**
 * SNS库日志，按级别过滤输出。
 */
public class Logger {
	private static final String TAG = "libmtsns";

	public enum Level {
		ALL, DEBUG, INFO, WARN, ERROR, NONE
	}

	private static volatile Level level = Level.NONE;

	public static void setLevel(Level newLevel) {
		level = newLevel == null ? Level.NONE : newLevel;
	}

	private static boolean enabled(Level target) {
		return level.ordinal() <= target.ordinal();
	}

	public static void debug(String msg) {
		if (enabled(Level.DEBUG)) Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		if (enabled(Level.INFO)) Log.i(TAG, String.valueOf(msg));
	}

	public static void warn(String msg) {
		if (enabled(Level.WARN)) Log.w(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		if (enabled(Level.ERROR)) Log.e(TAG, String.valueOf(msg));
	}
}
