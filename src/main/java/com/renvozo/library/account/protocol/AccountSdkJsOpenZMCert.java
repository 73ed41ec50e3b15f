/*
 * Opens the address in the command's url parameter in an outside app with an ACTION_VIEW intent,
 * and the account page stays where it is.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.renvozo.library.account.util.AccountSdkLog;

import com.renvozo.webview.core.CommonWebView;

/**
 * 打开芝麻信用认证页面（参数 url），在系统浏览器中打开
 */
public class AccountSdkJsOpenZMCert extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        String url = getParam(uri, "url");
        // Without an activity or a url there is nothing to launch, so the command is reported
        // unhandled.
        if (activity == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            AccountSdkLog.w("no browser for " + url);
        }
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
