/*
 * Handles an expired login by posting a ReloginEvent, opening the full login page and finishing
 * the current page. It returns false and does nothing else when no Activity is available.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.account.params.ReloginEvent;
import com.renvozo.library.account.util.AccountSdkLog;

import org.greenrobot.eventbus.EventBus;

import com.renvozo.webview.core.CommonWebView;

/**
 * 登录态已失效，需要重新登录：通知宿主退出登录，并打开登录页面
 */
public class AccountSdkJsFunRelogin extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        AccountSdkLog.debug("relogin");
        EventBus.getDefault().post(new ReloginEvent(activity));
        // An empty phone means no prefill. The new page starts from this Activity before it is
        // finished, so the launch has a live context.
        MTAccount.openLoginPage(activity, "");
        activity.finish();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
