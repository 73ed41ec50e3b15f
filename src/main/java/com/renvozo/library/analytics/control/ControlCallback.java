package com.renvozo.library.analytics.control;

import com.renvozo.library.analytics.CustomEvent;

/**
 * Only getDeviceId reads a value; each other method passes one value in.
 */
public interface ControlCallback {
    String getDeviceId();

    void setAppKey(String str);

    void setChannel(String str);

    void setDelegate(CustomEvent customEvent);

    void setSessionId(String str);

    void setUid(String str);
}
