/*
 * Reports a failed third-party login to the host by posting a ThirdPartyLoginFailureEvent on the
 * default EventBus. The event carries the activity and the page's message parameter.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.params.ThirdPartyLoginFailureEvent;

import org.greenrobot.eventbus.EventBus;

import com.renvozo.webview.core.CommonWebView;

/**
 * 第三方账号授权登录失败（参数 message）：通知宿主
 */
public class AccountSdkJsThirdAuthFaild extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        // The message is null when the command has no message parameter, and the event is posted
        // either way.
        EventBus.getDefault().post(new ThirdPartyLoginFailureEvent(activity, getParam(uri, "message")));
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
