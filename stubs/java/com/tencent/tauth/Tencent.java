/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth; no registry serves it). Only the
 * members the project calls, written from its callers. Sign-in and sharing are handed to the QQ
 * client on the device (an activity of com.tencent.mobileqq started for a result); the client's
 * answer comes back through the caller's onActivityResult and onActivityResultData. Without the
 * client they report an error at once.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    /** Error code the QQ SDK uses when the QQ client is missing. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    /** Error code for an answer of the client that cannot be read. */
    public static final int ERROR_BAD_RESPONSE = -4;
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** Actions of the QQ client's activities. */
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
    public static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.action.SHARE_TO_QZONE";
    /** Request codes of the started client activities. */
    public static final int REQUEST_LOGIN = 0x5101;
    public static final int REQUEST_SHARE_TO_QQ = 0x5102;
    public static final int REQUEST_SHARE_TO_QZONE = 0x5103;
    /** Extras of the request: app id, login scope, share parameters. */
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_PARAMS = "params";
    /** Extras of the client's answer: the reply JSON, or an error code and message. */
    public static final String EXTRA_RESPONSE = "key_response";
    public static final String EXTRA_ERROR_CODE = "key_error_code";
    public static final String EXTRA_ERROR_MSG = "key_error_msg";
    public static final String EXTRA_ERROR_DETAIL = "key_error_detail";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public String getAppId() {
        return appId;
    }

    /** Asks the QQ client to sign the user in; its answer carries access_token, expires_in and openid. */
    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = request(ACTION_LOGIN);
        intent.putExtra(EXTRA_SCOPE, scope);
        return start(activity, intent, REQUEST_LOGIN, listener);
    }

    /** The client keeps the QQ session; the app only forgets its own token. */
    public void logout(Context context) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = request(ACTION_SHARE_TO_QQ);
        intent.putExtra(EXTRA_PARAMS, params);
        start(activity, intent, REQUEST_SHARE_TO_QQ, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = request(ACTION_SHARE_TO_QZONE);
        intent.putExtra(EXTRA_PARAMS, params);
        start(activity, intent, REQUEST_SHARE_TO_QZONE, listener);
    }

    /**
     * Reads the QQ client's answer to a request of this SDK and tells the listener.
     * @return false when the result belongs to another request
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE_TO_QQ && requestCode != REQUEST_SHARE_TO_QZONE) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra(EXTRA_ERROR_CODE)) {
            listener.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, ERROR_BAD_RESPONSE),
                    data.getStringExtra(EXTRA_ERROR_MSG), data.getStringExtra(EXTRA_ERROR_DETAIL)));
        } else {
            String response = data.getStringExtra(EXTRA_RESPONSE);
            try {
                listener.onComplete(new JSONObject(response == null ? "{}" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(ERROR_BAD_RESPONSE, "bad response from QQ", response));
            }
        }
        return true;
    }

    private Intent request(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtra(EXTRA_APP_ID, appId);
        return intent;
    }

    private int start(Activity activity, Intent intent, int requestCode, IUiListener listener) {
        if (listener == null) {
            return -1;
        }
        if (activity == null || !isQQInstalled()) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ client is not installed", null));
            return -1;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ client is not installed", e.getMessage()));
            return -1;
        }
        return 0;
    }

    private boolean isQQInstalled() {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
