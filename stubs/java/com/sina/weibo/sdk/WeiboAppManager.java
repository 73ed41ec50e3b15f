/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in and sharing are handed to the Weibo client on
 * the device (com.sina.weibo), whose answers come back to the app; without it they fail.
 */
package com.sina.weibo.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.WbAppInfo;

public class WeiboAppManager {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static WeiboAppManager instance;

    private final Context context;

    private WeiboAppManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WeiboAppManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeiboAppManager(context);
        }
        return instance;
    }

    /** Information about the installed Weibo client, or null when it is not installed. */
    public WbAppInfo getWbAppInfo() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return new WbAppInfo(info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
