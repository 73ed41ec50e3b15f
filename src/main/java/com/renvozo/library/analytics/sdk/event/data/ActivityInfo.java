package com.renvozo.library.analytics.sdk.event.data;

/**
 * What the lifecycle callbacks get to know of an activity: its class name, its identity (to tell
 * two instances of one class apart) and the time of the lifecycle step.
 */
public class ActivityInfo {
    private final String name;
    private final int identity;
    private final long time;

    public ActivityInfo(String name, int identity, long time) {
        this.name = name;
        this.identity = identity;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public int getIdentity() {
        return identity;
    }

    public long getTime() {
        return time;
    }
}
