/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. No Weibo client can be reached from this build: the
 * SDK reports the client as not installed and sign-in as failed or cancelled.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without a Weibo client the sign-in fails at once; a client present on the device cannot be
     * driven from this build, so that sign-in ends as cancelled.
     */
    public void authorize(WbAuthListener listener) {
        if (listener == null) {
            return;
        }
        if (activity == null || WeiboAppManager.getInstance(activity).getWbAppInfo() == null) {
            listener.onFailure(new WbConnectErrorMessage("-1", "Weibo client is not installed"));
        } else {
            listener.cancel();
        }
    }

    /** authorize never leaves a client sign-in pending, so no activity result belongs to it. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
