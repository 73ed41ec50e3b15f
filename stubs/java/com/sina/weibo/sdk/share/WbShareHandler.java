/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. No Weibo client can be reached from this build: the
 * SDK reports the client as not installed and sign-in as failed or cancelled.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    /** Extra of the client's reply intent: 0 success, 1 cancel, 2 failure. */
    public static final String EXTRA_RESULT_CODE = "_weibo_resp_errcode";

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    /** Registers with the Weibo client; false when no client is installed. */
    public boolean registerApp() {
        registered = activity != null && WeiboAppManager.getInstance(activity).getWbAppInfo() != null;
        return registered;
    }

    /**
     * Hands the message to the Weibo client. Callers check that a client is installed first;
     * this build has none to hand it to, so the message goes nowhere.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Log.w("WbShareHandler", "no Weibo client to share to (registered=" + registered + ")");
    }

    /** Reads the client's reply from the intent it sent back and reports it to the callback. */
    public boolean doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null) {
            return false;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey(EXTRA_RESULT_CODE)) {
            return false;
        }
        switch (extras.getInt(EXTRA_RESULT_CODE, -1)) {
            case 0:
                callback.onWbShareSuccess();
                break;
            case 1:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
        return true;
    }
}
