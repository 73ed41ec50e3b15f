/*
 * Makes the account page visible when the page asks for it. execute first asks the page container,
 * through the callback, to show the web view. It then posts a ShowWebviewEvent on the default
 * EventBus so the host learns of it.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.params.ShowWebviewEvent;

import org.greenrobot.eventbus.EventBus;

import com.renvozo.webview.core.CommonWebView;

/**
 * 页面需要显示给用户（例如第三方登录后要补充资料）：显示页面并通知宿主
 */
public class AccountSdkJsFunShowWebView extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        SchemeCallback sc = getCallback();
        if (sc != null) {
            sc.onShowWebView();
        }
        if (activity != null) {
            // The event carries the activity, so it is posted only when one exists; the callback
            // step above runs either way.
            EventBus.getDefault().post(new ShowWebviewEvent(activity));
        }
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
