package com.renvozo.library.analytics.sdk.wifi;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.component.ActivityTracker;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.util.JsonUtils;

/**
 * Reads the upload schedule ("upload_interval" in ms, "upload_count") from the merged control
 * config on every call, so a new cloud control answer applies at once.
 */
public class ActivityTrackerImpl implements ActivityTracker {
    private final PropertyStore store;

    public ActivityTrackerImpl(@NonNull PropertyStore store) {
        this.store = store;
    }

    @Override
    public int getUploadInterval(int defaultValue) {
        int value = readConfig().get("upload_interval", defaultValue);
        return value > 0 ? value : defaultValue;
    }

    @Override
    public int getUploadCount(int defaultValue) {
        int value = readConfig().get("upload_count", defaultValue);
        return value > 0 ? value : defaultValue;
    }

    private JsonUtils.JsonWrapper readConfig() {
        String json = store.get(PropertyKeys.CONTROL_CONFIG);
        return JsonUtils.parse(TextUtils.isEmpty(json) ? "{}" : json);
    }
}
