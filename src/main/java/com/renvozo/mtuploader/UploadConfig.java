/*
 * Serializable upload settings passed to MtUploadService inside a Bundle: a retry count, a
 * timeout, and three HTTP timeouts. They start at fixed defaults, with the HTTP timeouts taken
 * from HttpConfig.
 */
package com.renvozo.mtuploader;

import com.renvozo.http.core.HttpConfig;

import java.io.Serializable;

public class UploadConfig implements Serializable {
    private int retryCount = 10;
    private int timeout = 60;
    private long connectTimeout = HttpConfig.DEFAULT_CONNECT_TIMEOUT;
    private long readTimeout = HttpConfig.DEFAULT_READ_TIMEOUT;
    private long writeTimeout = HttpConfig.DEFAULT_WRITE_TIMEOUT;

    private UploadConfig() {

    }

    /*
     * Getters
     */

    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Has no setters, so build always returns the defaults, and repeated calls return the same
     * instance.
     */
    public static class Builder {
        private UploadConfig config = new UploadConfig();

        public UploadConfig build() {
            return config;
        }
    }
}
