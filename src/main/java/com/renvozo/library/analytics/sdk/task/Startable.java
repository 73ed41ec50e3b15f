package com.renvozo.library.analytics.sdk.task;

/**
 * A part that must be started before use and can tell whether it is ready.
 */
public interface Startable {
    void start();

    boolean isReady();
}
