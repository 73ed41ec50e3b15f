package com.renvozo.library.analytics.sdk.collection.event;

import com.renvozo.library.analytics.sdk.event.model.BaseEvent;

/**
 * Public names for tracking custom events.
 */
public final class EventTracker {
    private EventTracker() {
    }

    /**
     * One key/value parameter of a custom event.
     */
    public static class EventParam extends BaseEvent.Param {
        public EventParam(String key, String value) {
            super(key, value);
        }
    }
}
