/*
 * Event type the facade builds for caller-defined keys; it passes fixed values as the first two
 * superclass arguments.
 */
package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.event.model.BaseEvent;

public final class CustomEvent extends BaseEvent {
    public CustomEvent(String s, long time, BaseEvent.Param... params) {
        super(1, 0, s, time, params);
    }
}
