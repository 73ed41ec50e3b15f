/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in and sharing are handed to the Weibo client on
 * the device (com.sina.weibo), whose answers come back to the app; without it they fail.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    /** Extra of the client's reply intent: 0 success, 1 cancel, 2 failure. */
    public static final String EXTRA_RESULT_CODE = "_weibo_resp_errcode";
    /** Action of the Weibo client's share activity, and of the app's activity it answers. */
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    /** Extras of the share request. */
    public static final String EXTRA_PACKAGE = "packagename";
    public static final String EXTRA_REPLY_ACTION = "reply_action";
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_IMAGE_DATA = "image_data";
    public static final String EXTRA_MEDIA_URL = "media_url";
    public static final String EXTRA_MEDIA_TITLE = "media_title";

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
     * Hands the message to the Weibo client's share activity; the client answers by starting the
     * app's activity for ACTION_SDK_REQ_ACTIVITY with EXTRA_RESULT_CODE, which doResultIntent reads.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!registered || message == null) {
            Log.w("WbShareHandler", "no Weibo client to share to (registered=" + registered + ")");
            return;
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(WeiboAppManager.getInstance(activity).getWbAppInfo().getPackageName());
        intent.putExtra(EXTRA_PACKAGE, activity.getPackageName());
        intent.putExtra(EXTRA_REPLY_ACTION, ACTION_SDK_REQ_ACTIVITY);
        if (WbSdk.getAuthInfo() != null) {
            intent.putExtra(EXTRA_APP_KEY, WbSdk.getAuthInfo().getAppKey());
        }
        if (message.textObject != null) {
            intent.putExtra(EXTRA_TEXT, message.textObject.text);
        }
        if (message.imageObject != null) {
            intent.putExtra(EXTRA_IMAGE_PATH, message.imageObject.imagePath);
            intent.putExtra(EXTRA_IMAGE_DATA, message.imageObject.imageData);
        }
        if (message.mediaObject != null) {
            intent.putExtra(EXTRA_MEDIA_URL, message.mediaObject.actionUrl);
            intent.putExtra(EXTRA_MEDIA_TITLE, message.mediaObject.title);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("WbShareHandler", "Weibo client cannot take the share: " + e);
        }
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
