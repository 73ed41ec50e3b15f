/*
 * Pairs the Activity of a failed third-party login with the page's message, which a receiver must
 * accept as empty or null.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

/**
 * 第三方账号授权登录失败，message 为账号页面给出的提示（可能为空）。
 */
public class ThirdPartyLoginFailureEvent {
    public ThirdPartyLoginFailureEvent(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public Activity activity;
    public String message;
}
