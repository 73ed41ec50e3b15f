package com.renvozo.library.analytics.sdk.observer;

/**
 * Told once the SDK has finished its setup in this process; the holder carries the process id.
 */
public interface NetworkObserver {
    void onConfigChanged(EventHolder<String> holder);
}
