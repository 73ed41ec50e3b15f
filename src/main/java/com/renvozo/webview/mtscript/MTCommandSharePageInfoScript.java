/*
 * On the main thread, hands the decoded fields and a result listener to the host's share call. The
 * page is answered only from onShareComplete, so nothing is sent unless the host calls it back,
 * and nothing at all without a listener or activity.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * sharePageInfo {title, image, description, link}: the bridge sends each value URI-encoded; the
 * host opens its share panel and the chosen platform goes back to the page.
 */
public class MTCommandSharePageInfoScript extends ScriptCommand {

    public MTCommandSharePageInfoScript(Activity activity, CommonWebView webView, Uri protocolUri) {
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
                        Activity activity = getActivity();
                        // Returning here sends no reply to the page.
                        if (mCommandScriptListener == null || activity == null) {
                            return;
                        }
                        // Arguments go in the order image, title, description, link, which differs
                        // from the field order.
                        mCommandScriptListener.onWebViewShare(activity, decode(model.image), decode(model.title),
                                decode(model.description), decode(model.link),
                                new WebViewHost.ShareResultListener() {
                                    @Override
                                    public void onShareComplete(String platform) {
                                        // The platform name is placed in single quotes, so "mail"
                                        // gives {type:'mail'}, a JavaScript object literal rather
                                        // than strict JSON.
                                        doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(
                                                getHandlerCode(), "{type:'" + platform + "'}"));
                                    }
                                });
                    }
                });
            }
        });
        return true;
    }

    /**
     * Null stays null; otherwise Uri.decode turns "a%20b" into "a b".
     */
    private static String decode(String value) {
        return value == null ? null : Uri.decode(value);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    public static class Model implements UnProguard {
        public String title;
        public String image;
        public String description;
        public String link;
    }
}
