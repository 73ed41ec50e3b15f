/*
 * Builds a string that names the currently connected network. The key is the connectivity type and
 * an underscore, followed by the Wi-Fi SSID for Wi-Fi, or by the subtype and extra info for any
 * other type. It returns an empty string when there is no application context, no connectivity
 * service or no connected network, and also when any step throws. As a result, every one of those
 * states shares the single key "".
 */
package com.renvozo.fastdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renvozo.fastdns.AppContextHolder;
import com.renvozo.fastdns.log.Logger;

/**
 * 当前活动网络的标识，用来区分不同网络下的解析缓存。
 */
public class ActiveNetwork {

    /**
     * "" when there is no connected network; otherwise the network type with the Wi-Fi SSID or
     * the mobile subtype / extra info.
     */
    public static String getNetworkKey() {
        Context context = AppContextHolder.getContext();
        // With no context there is nothing to query, so this counts the same as having no network.
        if (context == null) {
            return "";
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "";
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as no network. Only a fully
            // connected network gets a non-empty key.
            if (info == null || !info.isConnected()) {
                return "";
            }
            StringBuilder key = new StringBuilder();
            key.append(info.getType()).append('_');
            // For Wi-Fi the key is type, underscore, then the SSID, so two Wi-Fi networks with
            // different SSIDs get different keys.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                String ssid = null;
                // The SSID lookup has its own try block. If it fails, the key falls back to the
                // extra info instead of the whole method returning "".
                try {
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
                    ssid = wifiInfo == null ? null : wifiInfo.getSSID();
                } catch (Throwable e) {
                    Logger.debug(e);
                }
                key.append(ssid == null ? info.getExtraInfo() : ssid);
            } else {
                // StringBuilder appends a null extra info as the text "null". For example, type 0,
                // subtype 13 and no extra info give "0_13_null".
                key.append(info.getSubtype()).append('_').append(info.getExtraInfo());
            }
            return key.toString();
        } catch (Throwable e) {
            Logger.warn(e);
            return "";
        }
    }
}
