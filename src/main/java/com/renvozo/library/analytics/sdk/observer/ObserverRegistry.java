package com.renvozo.library.analytics.sdk.observer;

/**
 * A set of observers of one interface type. getNotifier returns one object of that type whose
 * every call is passed on to all observers added so far.
 */
public interface ObserverRegistry<T> {
    void add(T observer);

    int size();

    T getNotifier();
}
