package com.renvozo.library.analytics.sdk.component;

import com.renvozo.library.analytics.sdk.event.model.BaseEvent;
import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.observer.Observable;

/**
 * Stores events in the analytics database and tells the event observers about each one.
 */
public interface StorageCenter extends Observable<ActivityObserver> {
    void add(BaseEvent event);
}
