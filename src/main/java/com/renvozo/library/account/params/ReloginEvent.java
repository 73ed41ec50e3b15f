/*
 * Posted on EventBus by the logout and relogin page handlers, carrying the Activity of the page.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

/**
 * 账号页面通知登录态已失效（退出登录或需要重新登录），宿主据此退出登录。
 */
public class ReloginEvent {
    public ReloginEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity activity;
}
