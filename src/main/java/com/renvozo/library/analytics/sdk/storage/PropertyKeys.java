package com.renvozo.library.analytics.sdk.storage;

/**
 * Keys of the values kept in the PropertyStore.
 */
public final class PropertyKeys {
    /** IMEI seen first on this install. */
    public static final String HARDWARE_ID = "hardware_id";
    /** ICCID seen first on this install. */
    public static final String SIM_ID = "sim_id";
    /** Android id seen first on this install. */
    public static final String SYSTEM_ID = "system_id";
    /** Wi-Fi MAC address seen first on this install. */
    public static final String NETWORK_ID = "network_id";
    /** Last cloud control answer, Base64 of its JSON. */
    public static final String CLOUD_CONTROL = "cloud_control";
    /** Last emergency cloud control answer, Base64 of its JSON. */
    public static final String EMERGENCY_CONTROL = "emergency_control";
    /** Cloud and emergency control merged into one JSON object, written by ConfigMonitor. */
    public static final String CONTROL_CONFIG = "control_config";
    /** Device id (gid) given by the gid server, its version and the time it was last refreshed. */
    public static final String GID = "gid";
    public static final String GID_VERSION = "gid_version";
    public static final String GID_REFRESH_TIME = "gid_refresh_time";
    /** Device state collected when the app comes to the foreground. */
    public static final String RAM_INFO = "ram_info";
    public static final String ROM_INFO = "rom_info";
    public static final String BATTERY_INFO = "battery_info";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    /** Time the installed-app list was last collected. */
    public static final String APP_LIST_TIME = "app_list_time";
    /** App version code seen on the previous start. */
    public static final String APP_VERSION_CODE = "app_version_code";

    private PropertyKeys() {
    }
}
