package com.renvozo.library.analytics.sdk.task;

/**
 * Remembers whether start() has run, so users can start the part lazily with ensureStarted().
 */
public abstract class BaseStartable implements Startable {
    private volatile boolean started;

    @Override
    public void start() {
        started = true;
    }

    protected void ensureStarted() {
        if (!started) {
            synchronized (this) {
                if (!started) {
                    start();
                }
            }
        }
    }
}
