package com.renvozo.library.analytics.sdk.component;

/**
 * Receives the activity lifecycle steps the SDK dispatches (see ActivityAsyncDispatcher).
 */
public interface ObserverList<T> {
    void onCreated(T event);

    void onStarted(T event);

    void onStopped(T event);

    void onDestroyed(T event);
}
