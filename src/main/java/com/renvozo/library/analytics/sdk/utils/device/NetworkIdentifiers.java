package com.renvozo.library.analytics.sdk.utils.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renvozo.library.analytics.device.DeviceUtils;

/**
 * Network identifiers of the device.
 */
public final class NetworkIdentifiers {
    private NetworkIdentifiers() {
    }

    /**
     * MAC address of the Wi-Fi interface; the default when ACCESS_WIFI_STATE is missing or no
     * address can be read.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getNetworkId(Context context, String defaultValue) {
        if (!DeviceUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return defaultValue;
        }
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return defaultValue;
            }
            WifiInfo info = manager.getConnectionInfo();
            return info == null ? defaultValue : DeviceIdentifiers.orDefault(info.getMacAddress(), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
