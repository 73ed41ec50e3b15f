package com.renvozo.library.analytics.sdk.observer;

/**
 * A source of notifications. The dispatcher hands it the registry whose observers it must notify.
 */
public interface Observable<T> {
    void setListener(ObserverRegistry<T> registry);
}
