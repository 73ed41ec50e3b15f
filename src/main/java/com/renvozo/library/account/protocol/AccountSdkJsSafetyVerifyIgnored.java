/*
 * Closes the page's activity with RESULT_CANCELED when the page reports that the user skipped
 * verification. This is the same code the caller gets when the user simply backs out.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 用户跳过安全验证：以 RESULT_CANCELED 关闭页面
 */
public class AccountSdkJsSafetyVerifyIgnored extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        // Without an activity there is nothing to close, so the command is reported unhandled.
        if (activity == null) {
            return false;
        }
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
