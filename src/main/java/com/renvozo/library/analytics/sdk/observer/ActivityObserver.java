package com.renvozo.library.analytics.sdk.observer;

/**
 * Told each time an event has been stored, with the stored event's type.
 */
public interface ActivityObserver {
    void onEventAdded(int eventType);
}
