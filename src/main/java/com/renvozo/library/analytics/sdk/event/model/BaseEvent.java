package com.renvozo.library.analytics.sdk.event.model;

/**
 * An event on its way to the StorageCenter.
 * <p>
 * Types: 1 custom event, 2 page, 4 crash, 101 app start, 102 app end, -101/-102 session start and
 * end markers (their name is the session id). The source tells producers of one type apart
 * (for pages 0 is the app's own page tracking, 1 the automatic activity pages).
 */
public class BaseEvent {
    private final int type;
    private final int source;
    private final String name;
    private final long time;
    private final long duration;
    private final Param[] params;

    /**
     * @param time event time in ms; 0 means the time the event is stored.
     */
    public BaseEvent(int type, int source, String name, long time, Param... params) {
        this(type, source, name, time, 0, params);
    }

    public BaseEvent(int type, int source, String name, long time, long duration, Param... params) {
        this.type = type;
        this.source = source;
        this.name = name;
        this.time = time;
        this.duration = duration;
        this.params = params;
    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * May be null.
     */
    public Param[] getParams() {
        return params;
    }

    public static class Param {
        public final String key;
        public final String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
