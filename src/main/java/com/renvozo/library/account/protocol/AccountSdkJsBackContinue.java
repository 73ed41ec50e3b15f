/*
 * Handles the back-continue command. With a non-null activity it tells the current callback, if
 * one is set, to continue going back and reports the command handled; without an activity it does
 * nothing and reports false.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

public class AccountSdkJsBackContinue extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        SchemeCallback sc = getCallback();
        if (null != sc) {
            sc.onBackContinue();
        }
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }

    public static class Model implements UnProguard {
    }
}
