/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth; no registry serves it). Only the
 * members the project calls. No QQ client can be reached from this build: sign-in and sharing
 * report an error when QQ is not installed and end as cancelled otherwise.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    /** Error code the QQ SDK uses when the QQ client is missing. */
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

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

    public int login(Activity activity, String scope, IUiListener listener) {
        return answer(listener);
    }

    /** Sign-in never succeeds here, so there is no session to end. */
    public void logout(Context context) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener);
    }

    /** login and share answer at once, so no activity result is ever pending. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private int answer(IUiListener listener) {
        if (listener == null) {
            return -1;
        }
        if (!isQQInstalled()) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ client is not installed", null));
            return -1;
        }
        listener.onCancel();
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
