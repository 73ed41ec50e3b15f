/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in and sharing are handed to the Weibo client on
 * the device (com.sina.weibo), whose answers come back to the app; without it they fail.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String token;
    private final long expiresTime;
    private String uid;
    private String refreshToken;
    private final Bundle bundle = new Bundle();

    /**
     * @param expiresIn lifetime in seconds from now
     */
    public Oauth2AccessToken(String token, String expiresIn) {
        this.token = token;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (Exception e) {
            seconds = 0;
        }
        this.expiresTime = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L;
        bundle.putString("access_token", token);
        bundle.putString("expires_in", expiresIn);
    }

    public String getToken() {
        return token;
    }

    /** Absolute expiry time in milliseconds, 0 when unknown. */
    public long getExpiresTime() {
        return expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
        bundle.putString("uid", uid);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        bundle.putString("refresh_token", refreshToken);
    }

    /** The raw values of the authorization reply (never null). */
    public Bundle getBundle() {
        return bundle;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }
}
