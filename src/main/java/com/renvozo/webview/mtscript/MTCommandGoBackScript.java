/*
 * Runs the back step on the main thread and returns true straight away, without any answer to the
 * page. The web view's history goes first; only when it has nothing to go back to does the
 * activity get the back press.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * goBack: steps back in the page history; on the first page it acts as the back key.
 */
public class MTCommandGoBackScript extends ScriptCommand {

    public MTCommandGoBackScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CommonWebView webView = getWebView();
                Activity activity = getActivity();
                // A finishing activity gets no extra back press.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }
}
