/*
 * Declares callbacks for reading the device id, starting and stopping page tracking, tracking
 * custom events, and setting channel and uid.
 */
package com.renvozo.library.analytics.control;

import com.renvozo.library.analytics.CustomEvent;

public interface ControlCallback {
    String getDeviceId();

    void stopTrackPage(String pageName);

    void startTrackPage(String pageName);

    void trackEvent(CustomEvent customEvent);

    void setChannel(String channel);

    void setUid(String uid);
}
