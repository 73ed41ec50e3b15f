package com.renvozo.library.analytics.sdk.entity;

/**
 * The last Wi-Fi connection reported by the WifiCollector.
 */
public class WifiRecord {
    public long time;
    public String bssid;
    public String ssid;
}
