package com.renvozo.library.analytics.sdk.observer;

/**
 * Carries one value to observers, together with the time it was created.
 */
public class EventHolder<T> {
    private final T data;
    private final long time;

    public EventHolder(T data) {
        this.data = data;
        this.time = System.currentTimeMillis();
    }

    public T getData() {
        return data;
    }

    public long getTime() {
        return time;
    }
}
