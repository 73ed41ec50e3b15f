/*
 * Closes the page's activity with RESULT_OK after the page reports a passed safety check, so the
 * activity that started it gets success in onActivityResult.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 安全验证通过：以 RESULT_OK 关闭页面
 */
public class AccountSdkJsSafetyVerified extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        // The result has to be set before finish for the caller to receive it.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
