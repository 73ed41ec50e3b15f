/*
 * Wraps the SDK's process-wide CookieManager in a lazily created singleton, so callers set, clear,
 * flush and query cookies through one object. Each call catches any exception, prints its stack
 * trace and carries on, so failures never reach the caller.
 */
package com.renvozo.webview.core;

import com.tencent.smtt.sdk.CookieManager;

public class CommonCookieManager {

    private CookieManager cookieManager;
    private static CommonCookieManager instance;

    private CommonCookieManager() {
        cookieManager = CookieManager.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls create only one wrapper; the SDK manager is
     * fetched once, in the constructor, and kept.
     */
    public static synchronized CommonCookieManager getInstance() {
        if (instance == null) {
            instance = new CommonCookieManager();
        }
        return instance;
    }

    public void setCookie(String key, String value) {
        try {
            cookieManager.setCookie(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setAcceptCookies(boolean accept) {
        try {
            cookieManager.setAcceptCookie(accept);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllCookies() {
        try {
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void flushCookies() {
        try {
            cookieManager.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasCookies() {
        try {
            return cookieManager.hasCookies();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hasCookies throws, so an error reads the same as an empty cookie
        // store.
        return false;
    }
}
