package com.renvozo.library.analytics.sdk.observer;

/**
 * Told when the app comes to the foreground (start) and leaves it (stop).
 */
public interface StateObserver {
    void onStart();

    void onStop();
}
