/*
 * Handles a logout the page has already done by posting a ReloginEvent on the default EventBus and
 * then finishing the hosting Activity. Without an Activity it does nothing and returns false.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.params.ReloginEvent;
import com.renvozo.library.account.util.AccountSdkLog;

import org.greenrobot.eventbus.EventBus;

import com.renvozo.webview.core.CommonWebView;

/**
 * 页面已退出登录：通知宿主退出登录并关闭页面
 */
public class AccountSdkJsFunLogout extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        AccountSdkLog.debug("logout from page");
        // The event is posted before finish, so subscribers receive the Activity before it begins
        // finishing.
        EventBus.getDefault().post(new ReloginEvent(activity));
        activity.finish();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
