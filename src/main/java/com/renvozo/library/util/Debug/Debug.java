/*
 * Wraps android.util.Log behind one static threshold, level, that every log method checks before
 * writing. Each severity's overloads fill in the default tag or a null exception and end in one
 * three-argument method, which swaps a null message for "noMsg" and picks the Log call with or
 * without a throwable. setDebugLevel changes the threshold for all later calls; reportException
 * ignores it.
 */
package com.renvozo.library.util.Debug;

import android.util.Log;


public class Debug {
	/**
	 * Declaration order sets the ordinals, NONE lowest through VERBOSE highest; a higher
	 * configured level lets more severities through.
	 */
	public enum DebugLevel implements Comparable<DebugLevel> {
		NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE;

		public static DebugLevel ALL = VERBOSE;

		/**
		 * True when this configured level ranks at or above the message's level: with level INFO,
		 * INFO.compareTo(DEBUG) is -1 so debug output is dropped, while INFO.compareTo(ERROR) is 2
		 * so errors pass; NONE passes nothing.
		 */
		public boolean isSameOrLessThan(final DebugLevel level) {
			return this.compareTo(level) >= 0;
		}
	}

	private static String defaultTag = "ExampleCo";
	@SuppressWarnings("unused")
	private static String appName = "Jordan";

	/**
	 * Starts at VERBOSE, so every severity is written until setDebugLevel lowers it.
	 */
	private static DebugLevel level = DebugLevel.VERBOSE;

	public static void logDebug(final String message) {
		logDebug(defaultTag, message, null);
	}

	public static void logDebug(final String tag, final String message) {
		logDebug(tag, message, null);
	}

	public static void logDebug(final String tag, final String message, final Throwable exception) {
		if (Debug.level.isSameOrLessThan(DebugLevel.DEBUG)) {
			final String m = message != null ? message : "noMsg";
			if (exception == null) {
				Log.d(tag, m);
			} else {
				Log.d(tag, m, exception);
			}
		}
	}

	/**
	 * 在defaultTag下打印debug,tag作为message
	 */
	public static void logDebug(final String tag, final Throwable exception) {
		// The tag argument moves into the message slot, so it appears as text under the default
		// tag.
		logDebug(Debug.defaultTag, tag, exception);
	}

	/**
	 * 在defaultTag下打印debug,defaultTag作为message
	 */
	public static void logDebug(final Throwable exception) {
		logDebug(Debug.defaultTag, exception);
	}

	public static void logError(final String message) {
		logError(defaultTag, message, null);
	}

	public static void logError(final String tag, final String message) {
		logError(tag, message, null);
	}

	public static void logError(final String tag, final String message, final Throwable exception) {
		if (Debug.level.isSameOrLessThan(DebugLevel.ERROR)) {
			final String m = message != null ? message : "noMsg";
			if (exception == null) {
				Log.e(tag, m);
			} else {
				Log.e(tag, m, exception);
			}
		}
	}

	/**
	 * 在tag下打印异常，不带message
	 */
	public static void logError(final String tag, final Throwable exception) {
		// The null message is logged as noMsg next to the exception's trace.
		logError(tag, null, exception);
	}

	/**
	 * 在defaultTag下打印异常
	 */
	public static void logError(final Throwable exception) {
		logError(defaultTag, exception);
	}

	public static void logInfo(final String tag, final String message) {
		logInfo(tag, message, null);
	}

	public static void logInfo(final String tag, final String message, final Throwable exception) {
		if (Debug.level.isSameOrLessThan(DebugLevel.INFO)) {
			final String m = message != null ? message : "noMsg";
			if (exception == null) {
				Log.i(tag, m);
			} else {
				Log.i(tag, m, exception);
			}
		}
	}

	public static void logDebugTagged(final String tag, final String exceptionString) {
		Debug.logDebug(tag, exceptionString);
	}

	/**
	 * 处理一个重要的Exception
	 * 
	 * @param e
	 *            The important Exception
	 */
	public static void reportException(final Exception e) {
		// Ignores the threshold and writes to standard error, so it still prints when level is
		// NONE.
		e.printStackTrace();
	}

	/**
	 * 确定输出debug信息的等级
	 * 
	 * @param pDebugLevel
	 *            不能为null
	 */
	public static void setDebugLevel(final DebugLevel pDebugLevel) {
		// A null threshold would make every later log call throw inside isSameOrLessThan, so it is
		// rejected here.
		if (pDebugLevel == null) {
			throw new IllegalArgumentException("pDebugLevel must not be null!");
		}
		Debug.level = pDebugLevel;
	}

	public static void logWarning(final String tag, final String message) {
		Debug.logWarning(tag, message, null);
	}

	public static void logWarning(final String tag, final String message, final Throwable exception) {
		if (Debug.level.isSameOrLessThan(DebugLevel.WARNING)) {
			final String m = message != null ? message : "noMsg";
			if (exception == null) {
				Log.w(tag, m);
			} else {
				Log.w(tag, m, exception);
			}
		}
	}

	/**
	 * 在defaultTag下打印warning,tag作为message
	 */
	public static void logWarning(final String tag, final Throwable exception) {
		// As with logDebug, the tag argument becomes the message under the default tag.
		Debug.logWarning(Debug.defaultTag, tag, exception);
	}

	/**
	 * 在defaultTag下打印warning,message为空字符串
	 */
	public static void logWarning(final Throwable exception) {
		Debug.logWarning("", exception);

	}
}
