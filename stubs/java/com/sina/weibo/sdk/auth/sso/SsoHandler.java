/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in is handed to the Weibo client on the device
 * (an activity of com.sina.weibo started for a result); its answer comes back through the
 * caller's onActivityResult and authorizeCallBack. Without the client it fails at once.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    /** Action of the Weibo client's sign-in activity. */
    public static final String ACTION_SSO = "com.sina.weibo.sdk.action.SSO";
    public static final int REQUEST_SSO = 0x5201;
    /** Extras of the request. */
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_REDIRECT_URI = "redirectUri";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_PACKAGE = "packagename";
    /** Extras of the client's answer: access_token, expires_in (seconds), uid, refresh_token, userName; or an error. */
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ERROR_CODE = "error_code";

    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        if (listener == null) {
            return;
        }
        WeiboAppManager manager = activity == null ? null : WeiboAppManager.getInstance(activity);
        if (manager == null || manager.getWbAppInfo() == null) {
            listener.onFailure(new WbConnectErrorMessage("-1", "Weibo client is not installed"));
            return;
        }
        AuthInfo info = WbSdk.getAuthInfo();
        Intent intent = new Intent(ACTION_SSO);
        intent.setPackage(manager.getWbAppInfo().getPackageName());
        if (info != null) {
            intent.putExtra(EXTRA_APP_KEY, info.getAppKey());
            intent.putExtra(EXTRA_REDIRECT_URI, info.getRedirectUrl());
            intent.putExtra(EXTRA_SCOPE, info.getScope());
        }
        intent.putExtra(EXTRA_PACKAGE, activity.getPackageName());
        this.listener = listener;
        try {
            activity.startActivityForResult(intent, REQUEST_SSO);
        } catch (ActivityNotFoundException e) {
            this.listener = null;
            listener.onFailure(new WbConnectErrorMessage("-1", "Weibo client is not installed"));
        }
    }

    /** Reads the Weibo client's answer to authorize and tells its listener. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WbAuthListener l = listener;
        if (requestCode != REQUEST_SSO || l == null) {
            return;
        }
        listener = null;
        Bundle extras = data == null ? null : data.getExtras();
        if (resultCode != Activity.RESULT_OK || extras == null) {
            l.cancel();
        } else if (extras.containsKey(EXTRA_ERROR)) {
            l.onFailure(new WbConnectErrorMessage(extras.getString(EXTRA_ERROR_CODE), extras.getString(EXTRA_ERROR)));
        } else {
            Oauth2AccessToken token = new Oauth2AccessToken(extras.getString("access_token"), extras.getString("expires_in"));
            token.setUid(extras.getString("uid"));
            token.setRefreshToken(extras.getString("refresh_token"));
            token.getBundle().putAll(extras);
            l.onSuccess(token);
        }
    }
}
