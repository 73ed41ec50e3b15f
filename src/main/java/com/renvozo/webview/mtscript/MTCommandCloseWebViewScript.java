/*
 * On the main thread, finishes the activity hosting the page, if there is one and it is not
 * already finishing. Nothing is sent back to the page.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * closeWebview: closes the page's activity.
 */
public class MTCommandCloseWebViewScript extends ScriptCommand {

    public MTCommandCloseWebViewScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The finishing check keeps a repeated command from calling finish twice.
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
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
