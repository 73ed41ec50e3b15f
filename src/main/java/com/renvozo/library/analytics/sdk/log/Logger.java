/*
 * Defines the contract each log sink implements: getLevel reports the lowest level the sink
 * accepts, and println receives one message with an android.util.Log level.
 */
package com.renvozo.library.analytics.sdk.log;

import android.support.annotation.IntRange;
import android.util.Log;

/**
 * 日志输出
 */
public interface Logger {

    @IntRange(
            from = Log.DEBUG,
            to = Log.ASSERT
    )
    int getLevel();

    /**
     * 输出日志
     *
     * @param level @see {@link android.util.Log}.#DEBUG,.#INFO,.#ERROR...
     */
    void println(@IntRange(from = Log.DEBUG, to = Log.ASSERT) int level, String tag, String msg);
}
