package com.renvozo.http.config;

/**
 * Default timeouts of the HTTP client, in milliseconds.
 */
public class TimeoutDefaults {

    public static final long CONNECT_TIMEOUT = 10 * 1000L;

    public static final long SOCKET_READ_TIMEOUT = 30 * 1000L;

    public static final long SOCKET_WRITE_TIMEOUT = 30 * 1000L;
}
