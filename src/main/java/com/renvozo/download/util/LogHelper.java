/*
 * Holds one Logger shared by the download code and formats the current thread id, such as
 * "[Thread-12]", for prefixing log lines.
 */
package com.renvozo.download.util;

import com.renvozo.library.optimus.log.Logger;

public class LogHelper {

    public static final Logger LOGGER = new Logger();

    /**
     * 当前线程tag格式
     */
    public static String threadTag() {
        return "[Thread-" + Thread.currentThread().getId() + "]";
    }
}
