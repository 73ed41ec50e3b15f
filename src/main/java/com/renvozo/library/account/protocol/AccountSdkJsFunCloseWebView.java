/*
 * Handles the page's close request by finishing the hosting Activity. It returns false when no
 * Activity is available and true otherwise, and the before and after hooks are empty.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 关闭账号页面
 */
public class AccountSdkJsFunCloseWebView extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        activity.finish();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
