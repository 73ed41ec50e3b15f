/*
 * Decides whether the cloud control config is due and fetches it on one background thread at a
 * time. onStart and onConfigChanged both call the synchronized requestIfNeeded. It does nothing in
 * debug mode, when the module is disabled or while a fetch runs. Otherwise it compares the time
 * since the last success, kept in shared preferences, with an interval that depends on whether a
 * config id exists. The worker thread downloads the URL, stores the JSON as Base64 in the property
 * store, records the success time and then clears requestThread so a later trigger can fetch
 * again.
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

/**
 * Refreshes the cloud control config on a background thread. It is checked once the SDK is set up
 * and each time the app comes to the foreground, and runs at most once per interval.
 */
public class CloudControlRequester implements StateObserver, NetworkObserver {
    /**
     * Non-null while a fetch is running; requestIfNeeded only starts a thread when this is null,
     * so a trigger during a fetch is ignored.
     */
    private volatile CloudRequestThread requestThread;

    private class CloudRequestThread extends Thread {
        CloudRequestThread() {
            // Assigning here, while requestIfNeeded still holds its lock, closes the gap before
            // start() in which another trigger could see null and start a second thread.
            CloudControlRequester.this.requestThread = this;
            setName("Teemo-CloudControlRequester");
        }

        @Override
        public void run() {
            if (CloudControlRequester.this.fetchCloudControl()) {
                // The time is written only after a successful fetch, so a failed fetch leaves the
                // old time and the next trigger tries again.
                AnalyticsSdk.getInstance().getPropertyStore().getSharedPreferences().edit().putLong("CloudLastRequestTime", System.currentTimeMillis()).apply();
                SdkLog.debug("CloudControlRequester", "Refresh cloud control success.");
            }
            CloudControlRequester.this.requestThread = null;
        }
    }

    private synchronized void requestIfNeeded() {
        if (!AnalyticsSdk.getInstance().isDebug() && this.requestThread == null) {
            AnalyticsSdk sdk = AnalyticsSdk.getInstance();
            if (ModuleSwitch.isEnabled(sdk, "CloudControlRequester")) {
                long interval;
                SharedPreferences preferences = sdk.getPropertyStore().getSharedPreferences();
                // Reads 0 when no fetch has succeeded yet, so diff is the whole epoch time and the
                // first check requests.
                long lastRequestTime = preferences.getLong("CloudLastRequestTime", 0);
                long diff = System.currentTimeMillis() - lastRequestTime;
                // 5 minutes or 12 hours between requests
                if (sdk.hasConfigId()) {
                    interval = 300000L;
                } else {
                    interval = 43200000L;
                }
                // Example with a config id: a last success 4 minutes ago gives diff 240000, below
                // 300000, so nothing starts. A clock set behind the stored time gives a negative
                // diff, which also waits.
                if (diff >= interval) {
                    SdkLog.debug("CloudControlRequester", "Request with timeout:[%s, %s]", Long.valueOf(diff), Long.valueOf(interval));
                    new CloudRequestThread().start();
                }
            }
        }
    }

    private boolean fetchCloudControl() {
        AnalyticsSdk analyticsSdk = AnalyticsSdk.getInstance();
        String url = analyticsSdk.getCloudControlUrl();
        HttpClient.HttpResponse response = HttpClientFactory.create(url).get(url);
        // A null or empty body counts as failure; the HTTP code is only logged, so acceptance
        // depends on the body alone.
        if (response.getBody() != null && response.getBody().length > 0) {
            String content = new String(response.getBody());
            SdkLog.debug("CloudControlRequester", "HttpCode:[%s] Body:%s", Integer.valueOf(response.getCode()), content);
            try {
                // Going through JSONObject rejects bodies that are not a JSON object and stores
                // the re-serialized text, Base64 encoded with default flags.
                content = Base64.encodeToString(new JSONObject(content).toString().getBytes(), 0);
                analyticsSdk.getPropertyStore().put(PropertyKeys.CLOUD_CONTROL, content);
                return true;
            } catch (JSONException e) {
                // Invalid JSON leaves the stored config as it was and returns false, so no
                // timestamp is written.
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
