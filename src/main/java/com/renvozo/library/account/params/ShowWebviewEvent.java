/*
 * Carries only the Activity whose account page needs to be brought into view.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

/**
 * 账号页面需要显示出来（例如第三方登录后需要补充资料）。
 */
public class ShowWebviewEvent {
    public ShowWebviewEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity activity;
}
