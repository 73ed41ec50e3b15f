/*
 * Fetches the emergency control config on a background thread when it is due. onStart and
 * onConfigChanged call the synchronized requestIfNeeded. It skips debug mode, a disabled module or
 * a fetch in progress, and otherwise starts a thread once the time since the last successful fetch
 * reaches the interval. The thread downloads the emergency URL, stores the body as Base64-encoded
 * JSON under its own property key and writes its own timestamp. This keeps it independent of the
 * regular cloud control requester.
 */
package com.renvozo.library.analytics.control;

import android.content.SharedPreferences;
import android.util.Base64;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.http.HttpClient;
import com.renvozo.library.analytics.sdk.http.HttpClientFactory;
import com.renvozo.library.analytics.sdk.module.ModuleSwitch;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.observer.StateObserver;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyCloudControlRequester implements StateObserver, NetworkObserver {
    /**
     * Holds the running thread or null and is checked under the lock in requestIfNeeded, so at
     * most one emergency fetch runs per instance.
     */
    private volatile EmergencyRequestThread requestThread;

    private class EmergencyRequestThread extends Thread {
        EmergencyRequestThread() {
            // Set in the constructor, inside the caller's lock, so no second thread can start
            // between this check and start().
            EmergencyCloudControlRequester.this.requestThread = this;
            setName("Teemo-EmergencyCloudControlRequester");
        }

        @Override
        public void run() {
            // Only a successful fetch updates the timestamp, so failures are retried on the next
            // onStart or onConfigChanged.
            if (EmergencyCloudControlRequester.this.fetchEmergencyCloudControl()) {
                AnalyticsSdk.getInstance().getPropertyStore().getSharedPreferences().edit().putLong("EmergencyCloudLastRequestTime", System.currentTimeMillis()).apply();
                SdkLog.debug("EmergencyCloudControlRequester", "Refresh emergency cloud control success.");
            }
            // Reset last, after the timestamp is written, so a later trigger sees the new time
            // before it can start another fetch.
            EmergencyCloudControlRequester.this.requestThread = null;
        }
    }

    private synchronized void requestIfNeeded() {
        if (!AnalyticsSdk.getInstance().isDebug() && this.requestThread == null) {
            AnalyticsSdk sdk = AnalyticsSdk.getInstance();
            if (ModuleSwitch.isEnabled(sdk, "EmergencyCloudControlRequester")) {
                long interval;
                SharedPreferences preferences = sdk.getPropertyStore().getSharedPreferences();
                // A missing key reads as 0, which makes diff large enough to request on the first
                // check.
                long lastRequestTime = preferences.getLong("EmergencyCloudLastRequestTime", 0);
                long diff = System.currentTimeMillis() - lastRequestTime;
                // 5 minutes or 2 hours between requests
                if (sdk.hasConfigId()) {
                    interval = 300000L;
                } else {
                    interval = 7200000L;
                }
                // Example without a config id: a last success 90 minutes ago gives diff 5400000,
                // under 7200000, so no thread starts.
                if (diff >= interval) {
                    SdkLog.debug("EmergencyCloudControlRequester", "Request with timeout:[%s, %s]", Long.valueOf(diff), Long.valueOf(interval));
                    new EmergencyRequestThread().start();
                }
            }
        }
    }

    private boolean fetchEmergencyCloudControl() {
        AnalyticsSdk analyticsSdk = AnalyticsSdk.getInstance();
        String url = analyticsSdk.getEmergencyControlUrl();
        HttpClient.HttpResponse response = HttpClientFactory.create(url).get(url);
        // A null or empty body is a failure; the status code is only logged, not checked.
        if (response.getBody() != null && response.getBody().length > 0) {
            String content = new String(response.getBody());
            SdkLog.debug("EmergencyCloudControlRequester", "HttpCode:[%s] Body:%s", Integer.valueOf(response.getCode()), content);
            try {
                // Only a body that parses as a JSON object is stored, in its re-serialized and
                // Base64-encoded form.
                content = Base64.encodeToString(new JSONObject(content).toString().getBytes(), 0);
                analyticsSdk.getPropertyStore().put(PropertyKeys.EMERGENCY_CONTROL, content);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        requestIfNeeded();
    }

    @Override
    public void onConfigChanged(EventHolder<String> value) {
        requestIfNeeded();
    }

    @Override
    public void onStop() {
    }
}
