/*
 * Answers whether the app list and location may be collected by reading the merged control config
 * from the store on every call, so the latest stored answer applies at once. Each switch is off
 * unless the config sets its key to true.
 */
package com.renvozo.library.analytics.sdk.wifi;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.component.SessionTracker;
import com.renvozo.library.analytics.sdk.context.CollectType;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.util.JsonUtils;

/**
 * The app-list and location switches: off unless the merged control config turns them on.
 */
public class SessionTrackerImpl implements SessionTracker {
    private final PropertyStore store;

    public SessionTrackerImpl(@NonNull PropertyStore store) {
        this.store = store;
    }

    @Override
    public boolean isAppListAllowed() {
        return isAllowed(CollectType.APP_LIST);
    }

    @Override
    public boolean isLocationAllowed() {
        return isAllowed(CollectType.LOCATION);
    }

    private boolean isAllowed(CollectType type) {
        String json = store.get(PropertyKeys.CONTROL_CONFIG);
        // A missing or empty config means nothing is allowed, and no parsing happens.
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // The key comes from the CollectType, with false passed as the default for an absent key.
        return JsonUtils.parse(json).get(type.getKey(), false);
    }
}
