/*
 * Lists the data kinds whose collection is gated, each with a key and a flag;
 * AnalyticsSdk.isCollectAllowed routes the cloud-control-only kinds to the session tracker and the
 * others to ControlConfig.
 */
package com.renvozo.library.analytics.sdk.context;

/**
 * 数据采集类型。
 */

public enum CollectType {
    /**
     * 网络
     */
    NETWORK("NETWORK", false),
    /**
     * 位置
     */
    LOCATION("LOCATION", true),
    /**
     * WIFI
     */
    WIFI("WIFI", false),
    /**
     * 应用列表
     */
    APP_LIST("APP_LIST", true),
    ;

    /**
     * Key used in ControlConfig's JSON; it matches the constant's name.
     */
    private String mName;
    private boolean cloudControlOnly;

    CollectType(String name, boolean cloudControlOnly) {
        mName = name;
        this.cloudControlOnly = cloudControlOnly;
    }

    public String getKey() {
        return mName;
    }
    public boolean isCloudControlOnly() {
        return cloudControlOnly;
    }
}
