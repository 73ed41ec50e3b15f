/*
 * Carries a finished registration: the hosting Activity, the platform string and the raw data
 * string, all in public mutable fields with no checks.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

/**
 * 注册完成（账号页面 accountLoginConnect 的 type 为 2）。
 */
public class LoginConnectedEvent {
    public LoginConnectedEvent(Activity activity, String platform, String data) {
        this.activity = activity;
        this.platform = platform;
        this.data = data;
    }

    public Activity activity;
    public String platform;
    public String data;
}
