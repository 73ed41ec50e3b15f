/*
 * Measures elapsed milliseconds on the elapsedRealtime clock, which counts from boot and is not
 * moved by changes to the wall clock. A watch is running from the moment it is created. Calling
 * stop() freezes the reading, and both elapsed getters return the live value while running and the
 * frozen value afterwards.
 */
package com.renvozo.fastdns.util;

import android.os.SystemClock;

/**
 * 计时器，以毫秒计。
 */
public final class Stopwatch {

    private long startMillis;
    /**
     * Set only by the first stop(). It is read only once running is false.
     */
    private long elapsedMillis;
    private boolean running;

    private Stopwatch() {
    }

    public static Stopwatch start() {
        return createStarted();
    }

    public static Stopwatch createStarted() {
        Stopwatch sw = new Stopwatch();
        sw.running = true;
        sw.startMillis = SystemClock.elapsedRealtime();
        return sw;
    }

    /**
     * Stops the watch and returns the elapsed millis; a second stop returns the same value.
     */
    public long stop() {
        // Only the first stop records a value. Later calls return the same frozen number rather
        // than measuring again.
        if (running) {
            elapsedMillis = SystemClock.elapsedRealtime() - startMillis;
            running = false;
        }
        return elapsedMillis;
    }

    public long elapsedMillis() {
        return running ? SystemClock.elapsedRealtime() - startMillis : elapsedMillis;
    }

    public long elapsed() {
        return elapsedMillis();
    }
}
