package com.renvozo.library.analytics.sdk.component;

/**
 * The collect switches that only cloud control can turn on.
 */
public interface SessionTracker {
    boolean isAppListAllowed();

    boolean isLocationAllowed();
}
