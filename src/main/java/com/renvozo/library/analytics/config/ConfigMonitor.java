package com.renvozo.library.analytics.config;

import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.observer.StateObserver;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Applies the stored cloud control answers and keeps the device id fresh, once the SDK is set up
 * and each time the app comes to or leaves the foreground.
 * <p>
 * The cloud control and emergency cloud control answers (stored Base64 by their requesters) are
 * merged into one JSON object under CONTROL_CONFIG, emergency keys overriding: the collect
 * switches NETWORK, WIFI, LOCATION, APP_LIST (booleans), upload_interval (ms), upload_count and
 * disabled_modules (module names).
 */
public class ConfigMonitor implements NetworkObserver, StateObserver {

    @Override
    public void onConfigChanged(EventHolder<String> holder) {
        apply();
    }

    @Override
    public void onStart() {
        apply();
    }

    @Override
    public void onStop() {
        apply();
    }

    private void apply() {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        PropertyStore store = sdk.getPropertyStore();
        JSONObject merged = new JSONObject();
        copyInto(merged, decode(store.get(PropertyKeys.CLOUD_CONTROL)));
        copyInto(merged, decode(store.get(PropertyKeys.EMERGENCY_CONTROL)));
        if (merged.length() > 0) {
            String json = merged.toString();
            if (!json.equals(store.get(PropertyKeys.CONTROL_CONFIG))) {
                store.put(PropertyKeys.CONTROL_CONFIG, json);
                SdkLog.info("ConfigMonitor", "Control config applied: " + json);
            }
        }
        sdk.getLoggerConfig().getDeviceInfo(sdk, true);
    }

    private static JSONObject decode(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT)));
        } catch (IllegalArgumentException | JSONException e) {
            SdkLog.warn("ConfigMonitor", "Stored control config is not readable: " + e.getMessage());
            return null;
        }
    }

    private static void copyInto(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.get(key));
            } catch (JSONException ignored) {
            }
        }
    }
}
