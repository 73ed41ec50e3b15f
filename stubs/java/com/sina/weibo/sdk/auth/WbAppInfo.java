/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in and sharing are handed to the Weibo client on
 * the device (com.sina.weibo), whose answers come back to the app; without it they fail.
 */
package com.sina.weibo.sdk.auth;

public class WbAppInfo {
    private final String packageName;

    public WbAppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    /** A client counts as legal when its package name is known. */
    public boolean isLegal() {
        return packageName != null && packageName.length() > 0;
    }
}
