/*
 * Holds a single CookieSyncManager built from the application context, so the wrapper does not
 * keep an Activity alive. createInstance must run before getInstance, which otherwise throws
 * IllegalStateException. Later createInstance calls return the existing wrapper and ignore their
 * context. syncCookies prints and swallows any exception from sync.
 */
package com.renvozo.webview.core;

import android.content.Context;

import com.tencent.smtt.sdk.CookieSyncManager;

public class CommonCookieSyncManager {
    private static CommonCookieSyncManager instance;

    private CookieSyncManager syncManager;

    private CommonCookieSyncManager(Context context) {
        syncManager = CookieSyncManager.createInstance(context.getApplicationContext());
    }

    public static synchronized CommonCookieSyncManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CommonCookieSyncManager::createInstance() needs to be called before CommonCookieSyncManager::getInstance()");
        }
        return instance;
    }

    public static synchronized CommonCookieSyncManager createInstance(Context context) {
        if (instance == null) {
            instance = new CommonCookieSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    public void syncCookies() {
        try {
            syncManager.sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
