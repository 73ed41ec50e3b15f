/*
 * Records the connected Wi-Fi network as a wifi_info event whenever it changes. Unless the SDK is
 * in debug mode, onConfigChanged registers or unregisters a network-state receiver according to
 * the WIFI collect switch. Each broadcast re-checks the current connection, and for a new BSSID it
 * stores the record and inserts an event into EventDatabase on the TaskExecutor. The registered
 * flag makes repeated register and unregister calls no-ops.
 */
package com.renvozo.library.analytics.sdk.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.library.analytics.device.DeviceUtils;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.context.CollectType;
import com.renvozo.library.analytics.sdk.context.ControlConfig.ControlListener;
import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.entity.EventRecord;
import com.renvozo.library.analytics.sdk.entity.WifiRecord;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;

/**
 * WiFi信息采集，如果没有权限则不采集。
 */

public class WifiCollector implements ControlListener, NetworkObserver {

    /**
     * Each network-state broadcast re-checks the current connection instead of reading the
     * intent's extras.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateWifiInfo(context.getApplicationContext());
        }
    };
    /**
     * Read and written only inside the synchronized register and unregister methods, so the
     * receiver is added or removed once.
     */
    private boolean registered = false;
    private Context appContext;
    /**
     * Last reported network; used only to skip repeats of the same BSSID.
     */
    private WifiRecord wifiRecord;

    public WifiCollector(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * In debug mode nothing is registered or removed. Otherwise a disallowed WIFI switch also
     * removes a receiver that is already registered.
     */
    private void collectIfAllowed() {
        if (!AnalyticsSdk.getInstance().isDebug()) {
            if (!isWifiCollectAllowed()) {
                unregisterReceiver();
                return;
            }
            registerReceiver();
        }
    }

    /**
     * Reports only a completed association that has a non-empty BSSID other than the all-zero one
     * and a non-empty SSID.
     */
    private void updateWifiInfo(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return;
        }
        WifiInfo wifi = getWifiInfo(context);
        if (wifi == null) {
            return;
        }

        if (wifi.getSupplicantState() == null || wifi.getSupplicantState() != SupplicantState.COMPLETED) {
            return;
        }

        String bssid = wifi.getBSSID();
        if (TextUtils.isEmpty(bssid)) {
            return;
        }

        if (bssid.equalsIgnoreCase("00:00:00:00:00:00")) {
            return;
        }

        String ssid = wifi.getSSID();
        if (TextUtils.isEmpty(ssid)) {
            return;
        }

        // Because BSSIDs are compared, reconnecting to the same access point is not reported,
        // while moving to another access point with the same SSID is.
        WifiRecord preWifiRecord = wifiRecord;
        if (preWifiRecord != null && TextUtils.equals(preWifiRecord.bssid, bssid)) {
            return;
        }

        WifiRecord record = new WifiRecord();
        record.time = System.currentTimeMillis();
        record.bssid = bssid;
        record.ssid = ssid;
        // Stored before the asynchronous insert, so a broadcast for the same BSSID that arrives
        // meanwhile is already skipped.
        this.wifiRecord = record;
        reportWifiInfo(context, record);
    }

    /**
     * Only the SSID goes into the event params; the BSSID is kept only in wifiRecord.
     */
    private void reportWifiInfo(@NonNull final Context context, @NonNull final WifiRecord record) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                EventRecord eventRecord = new EventRecord.Builder()
                        .setTime(record.time)
                        .setType(3)
                        .setSubType(1)
                        .setEventName("wifi_info")
                        .putParam("wifi_name", record.ssid)
                        .build();
                EventDatabase.insert(context, eventRecord);
            }
        });
    }

    /**
     * Returns null for a null context or application context, a service that is not a WifiManager,
     * Wi-Fi not enabled, or a failing getConnectionInfo, whose exception is printed.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    private static WifiInfo getWifiInfo(Context context) {
        if (context == null) {
            return null;
        }
        if (context.getApplicationContext() == null) {
            return null;
        }

        WifiInfo wifi = null;
        Object service = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (service != null) {
            if (!(service instanceof WifiManager)) {
                return null;
            }
            WifiManager wifiMgr = (WifiManager) service;
            int state = wifiMgr.getWifiState();
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                try {
                    wifi = wifiMgr.getConnectionInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return wifi;
    }

    private boolean isWifiCollectAllowed() {
        return AnalyticsSdk.getInstance().isCollectAllowed(CollectType.WIFI);
    }

    /**
     * Called with the process-id holder from Dispatcher.notifyNetworkState; the holder's content
     * is not used.
     */
    @Override
    public void onConfigChanged(EventHolder<String> holder) {
        collectIfAllowed();
    }

    private synchronized void registerReceiver() {
        if (registered) {
            return;
        }

        IntentFilter filter = new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        appContext.registerReceiver(stateReceiver, filter);
        registered = true;

        SdkLog.debug("WifiCollector", "Start get wifi info.");
    }

    private synchronized void unregisterReceiver() {
        if (!registered) {
            return;
        }
        appContext.unregisterReceiver(stateReceiver);
        registered = false;
    }
}
