/*
 * Tagged logging on top of android.util.Log.println. Each public method picks a priority and
 * passes its message, optional tag and throwable to print, which writes nothing while enabled is
 * false. setEnabled is package-private; in this package, LogManager's register and unregister are
 * what set it. The fields are volatile, so a switch or tag change made on one thread reaches
 * loggers that write on other threads.
 */
package com.renvozo.library.optimus.log;

import android.util.Log;

/**
 * A log channel with its own tag. It writes to logcat only while enabled (see {@link LogManager}
 * and {@link LogSwitch}); a new logger starts disabled.
 */
public class Logger {

    /**
     * The default tag, used whenever a method passes no tag or a null tag.
     */
    private volatile String tag = "Optimus";
    private volatile boolean enabled = false;

    public void setTag(String tag) {
        // A null tag is ignored, so the previous tag stays in place.
        if (tag != null) {
            this.tag = tag;
        }
    }

    public String getTag() {
        return tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void print(int priority, String tag, String msg, Throwable tr) {
        if (!enabled) {
            return;
        }
        // A null message becomes empty text. With a throwable, the stack trace follows after a
        // newline: message "x" gives "x\n" plus the trace, and no message gives "\n" plus the
        // trace.
        String text = msg == null ? "" : msg;
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        // A null tag argument falls back to the logger's own tag field.
        Log.println(priority, tag == null ? this.tag : tag, text);
    }

    public void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public void error(String tag, String msg) {
        print(Log.ERROR, tag, msg, null);
    }

    public void debug(String msg) {
        print(Log.DEBUG, null, msg, null);
    }

    public void debug(String msg, Throwable tr) {
        print(Log.DEBUG, null, msg, tr);
    }

    public void error(String msg, Throwable tr) {
        print(Log.ERROR, null, msg, tr);
    }

    public void warn(String msg, Throwable tr) {
        print(Log.WARN, null, msg, tr);
    }

    public void logException(Throwable tr) {
        print(Log.WARN, null, null, tr);
    }

    public void log(String msg) {
        print(Log.DEBUG, null, msg, null);
    }

    public void log(String msg, Throwable tr) {
        print(Log.DEBUG, null, msg, tr);
    }

    public void logThrowable(Throwable tr) {
        print(Log.WARN, null, null, tr);
    }

    public void info(String msg) {
        print(Log.INFO, null, msg, null);
    }

    public void info(String msg, Throwable tr) {
        print(Log.INFO, null, msg, tr);
    }

    public void warn(String msg) {
        print(Log.WARN, null, msg, null);
    }

    public void error(Throwable tr) {
        print(Log.ERROR, null, null, tr);
    }

    /**
     * An error worth reporting; written at error level.
     */
    public void report(String msg, Throwable tr) {
        print(Log.ERROR, null, msg, tr);
    }
}
