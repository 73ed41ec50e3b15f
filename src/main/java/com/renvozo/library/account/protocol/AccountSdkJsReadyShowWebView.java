/*
 * Asks the page container, through the callback, to make the web view visible once the page says
 * it is ready. Unlike the show-web-view command, it posts no EventBus event.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 页面已准备好显示
 */
public class AccountSdkJsReadyShowWebView extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        SchemeCallback sc = getCallback();
        if (sc != null) {
            sc.onShowWebView();
        }
        // Counts as handled even when no callback is set.
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
