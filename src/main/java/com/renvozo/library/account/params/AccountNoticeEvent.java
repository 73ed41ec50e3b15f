/*
 * Carries one accountNotice from the account page: the hosting Activity, the notice code and its
 * raw data string, all in public mutable fields.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

/**
 * 账号页面的消息通知（accountNotice），code 见 AccountSdkJsFunAccountNotice。
 */
public class AccountNoticeEvent {
    public AccountNoticeEvent(Activity activity, String code, String data) {
        this.activity = activity;
        this.code = code;
        this.data = data;
    }

    public Activity activity;
    public String code;
    public String data;
}
