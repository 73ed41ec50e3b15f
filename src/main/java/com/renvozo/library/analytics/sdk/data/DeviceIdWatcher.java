package com.renvozo.library.analytics.sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.http.HttpClient;
import com.renvozo.library.analytics.sdk.http.HttpClientFactory;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.module.ModuleSwitch;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.util.JsonUtils;
import com.renvozo.library.analytics.sdk.util.StringUtils;
import com.renvozo.library.analytics.sdk.utils.device.DeviceIdentifiers;
import com.renvozo.library.analytics.sdk.utils.device.NetworkIdentifiers;

import org.json.JSONObject;

/**
 * Keeps the device id (gid) that the gid server gives this install. The id and its version are
 * stored in the PropertyStore; a missing id, or one older than a day, is requested again on a
 * background thread, and a changed id is reported to the change listener set on the SDK builder.
 * <p>
 * Request: POST of a JSON object (app_key, android_id, imei, iccid, mac_addr, gid) to the gid
 * refresh URL. Answer: a JSON object with "gid" and "version".
 */
public class DeviceIdWatcher {
    private static final long REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;
    private volatile Thread refreshThread;

    /**
     * Returns the stored id and version; with refresh set, also starts a request when needed.
     */
    public ChangeInfo getDeviceInfo(AnalyticsSdk sdk, boolean refresh) {
        PropertyStore store = sdk.getPropertyStore();
        ChangeInfo info = readInfo(store);
        if (refresh) {
            refreshIfNeeded(sdk, info);
        }
        return info;
    }

    private static ChangeInfo readInfo(PropertyStore store) {
        int version = 0;
        String v = store.get(PropertyKeys.GID_VERSION);
        if (!TextUtils.isEmpty(v)) {
            try {
                version = Integer.parseInt(v);
            } catch (NumberFormatException ignored) {
            }
        }
        return new ChangeInfo(store.get(PropertyKeys.GID), version);
    }

    private void refreshIfNeeded(final AnalyticsSdk sdk, final ChangeInfo current) {
        // Like uploads and cloud control, debug builds never ask the server.
        if (sdk.isDebug() || refreshThread != null || !ModuleSwitch.isEnabled(sdk, "DeviceIdWatcher")) {
            return;
        }
        PropertyStore store = sdk.getPropertyStore();
        long last = store.getSharedPreferences().getLong(PropertyKeys.GID_REFRESH_TIME, 0);
        if (!TextUtils.isEmpty(current.getId()) && System.currentTimeMillis() - last < REFRESH_INTERVAL) {
            return;
        }
        synchronized (this) {
            if (refreshThread != null) {
                return;
            }
            refreshThread = new Thread("Teemo-DeviceIdWatcher") {
                @Override
                public void run() {
                    try {
                        refresh(sdk, current);
                    } finally {
                        refreshThread = null;
                    }
                }
            };
            refreshThread.start();
        }
    }

    private void refresh(AnalyticsSdk sdk, ChangeInfo current) {
        String url = sdk.getGidRefreshUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Context context = sdk.getAppContext();
        PropertyStore store = sdk.getPropertyStore();
        JsonUtils.JsonWrapper request = JsonUtils.wrap(new JSONObject())
                .put("app_key", sdk.getAppKey())
                .put("android_id", DeviceIdentifiers.getSystemId(context, ""))
                .put("imei", DeviceIdentifiers.getHardwareId(context, ""))
                .put("iccid", DeviceIdentifiers.getSimId(context, ""))
                .put("mac_addr", NetworkIdentifiers.getNetworkId(context, ""))
                .put("gid", current.getId());
        HttpClient.HttpResponse response = HttpClientFactory.create(url).post(url, request.getJson().toString().getBytes());
        byte[] body = response.getBody();
        if (response.getCode() != 200 || body == null || body.length == 0) {
            SdkLog.warn("DeviceIdWatcher", "Refresh gid failed, http code:" + response.getCode());
            return;
        }
        JsonUtils.JsonWrapper answer = JsonUtils.parse(new String(body));
        String gid = answer.get("gid", "");
        int version = answer.get("version", 0);
        if (TextUtils.isEmpty(gid)) {
            SdkLog.warn("DeviceIdWatcher", "Refresh gid answered no gid: " + new String(body));
            return;
        }
        store.put(PropertyKeys.GID, gid);
        store.put(PropertyKeys.GID_VERSION, String.valueOf(version));
        store.getSharedPreferences().edit().putLong(PropertyKeys.GID_REFRESH_TIME, System.currentTimeMillis()).apply();
        SdkLog.info("DeviceIdWatcher", "Refresh gid:%s version:%s", gid, version);
        if (StringUtils.isEqual(gid, current.getId()) && version == current.getVersion()) {
            return;
        }
        ChangeListener listener = sdk.getEventConfig();
        if (listener != null) {
            listener.onInfoChanged(new ChangeInfo(gid, version));
        }
    }

    /**
     * Told when the gid server gives this install another id or version.
     */
    public interface ChangeListener {
        void onInfoChanged(ChangeInfo info);
    }

    public static class ChangeInfo {
        private final String id;
        private final int version;

        public ChangeInfo(String id, int version) {
            this.id = id;
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }
    }
}
