/*
 * Exposes a fixed SDK version string through a static getter.
 */
package com.renvozo.fastdns;

/**
 * Fastdns SDK 版本信息，随策略请求上报。
 */
public class SdkInfo {

    private static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
