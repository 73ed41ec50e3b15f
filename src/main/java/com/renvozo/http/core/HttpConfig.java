/*
 * Holds the connect, read and write timeouts in milliseconds that HttpClient uses to build its
 * OkHttp client. Each timeout starts at the value from TimeoutDefaults and can be set directly, or
 * merged from an Option in which only positive values count.
 */
package com.renvozo.http.core;

import com.renvozo.http.config.TimeoutDefaults;

/**
 * Timeouts (milliseconds) for {@link HttpClient}.
 */
public class HttpConfig {

    public static final long DEFAULT_CONNECT_TIMEOUT = TimeoutDefaults.CONNECT_TIMEOUT;
    public static final long DEFAULT_READ_TIMEOUT = TimeoutDefaults.SOCKET_READ_TIMEOUT;
    public static final long DEFAULT_WRITE_TIMEOUT = TimeoutDefaults.SOCKET_WRITE_TIMEOUT;

    private long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private long readTimeout = DEFAULT_READ_TIMEOUT;
    private long writeTimeout = DEFAULT_WRITE_TIMEOUT;

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    /**
     * Takes the timeouts of a request option; values of 0 or less keep the current ones.
     */
    public void setOption(Option option) {
        // A null option leaves all three timeouts unchanged.
        if (option == null) {
            return;
        }
        // Each field is merged on its own. For example, an option with a connect timeout of 5000
        // and a read timeout of 0 gives connect 5000, while read keeps its current value, 30000 by
        // default.
        if (option.connectTimeout > 0) {
            connectTimeout = option.connectTimeout;
        }
        if (option.readTimeout > 0) {
            readTimeout = option.readTimeout;
        }
        if (option.writeTimeout > 0) {
            writeTimeout = option.writeTimeout;
        }
    }

    /**
     * Per-request timeouts in milliseconds.
     */
    public static class Option {
        public long connectTimeout;
        public long readTimeout;
        public long writeTimeout;
    }
}
