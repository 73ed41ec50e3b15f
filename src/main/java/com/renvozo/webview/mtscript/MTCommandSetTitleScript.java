/*
 * On the main thread, hands the title to the web view's chrome client as if the page had reported
 * it, then sends the default reply. The reply goes out even when no title was passed on.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * setTitle {title}: sets the title of the page's screen, the way a page title reaches it (the web
 * view's chrome client, onReceivedTitle).
 */
public class MTCommandSetTitleScript extends ScriptCommand {

    public MTCommandSetTitleScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        CommonWebView webView = getWebView();
                        // A null title, or a web view without a chrome client, is skipped; an
                        // empty string still goes through.
                        if (webView != null && webView.getWebChromeClient() != null && model.title != null) {
                            webView.getWebChromeClient().onReceivedTitle(webView, model.title);
                        }
                        doJsPostMessage(getDefaultCmdJsPost());
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        /**
         * Null when the JSON has no title key, which leaves the title as it was.
         */
        public String title;
    }
}
