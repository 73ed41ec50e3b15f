/*
 * Passes the command's title query parameter to the container's onWebViewTitle, and the fragment
 * shows it in the top bar. A missing title parameter reaches the callback as null.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 设置页面标题（参数 title）
 */
public class AccountSdkJsFunWebViewTitle extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        SchemeCallback sc = getCallback();
        if (sc != null) {
            sc.onWebViewTitle(getParam(uri, "title"));
        }
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
