/*
 * Parses {params} and, on the main thread, hands them to the web view's page-log handler together
 * with the handler code and the page URL at that moment. The default reply is then posted whether
 * or not a handler was found.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.callback.ScriptHandler;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * countPage {params}: page statistics, handed to the web view's page log listener with the
 * current page URL.
 */
public class MTCommandCountPageScript extends ScriptCommand {

    public MTCommandCountPageScript(Activity activity, CommonWebView webView, Uri protocolUri) {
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
                        // The web view or its handler may be absent; the event is then dropped and
                        // only the reply is sent.
                        CommonWebView webView = getWebView();
                        if (webView != null) {
                            ScriptHandler handler = webView.getWebPageLogEventListener();
                            if (handler != null) {
                                // Null params become an empty map, so the handler never receives
                                // null. The URL is read when the runnable runs, not when the
                                // command arrived.
                                handler.handleScript(getActivity(), getHandlerCode(),
                                        model.params != null ? model.params : new HashMap<String, String>(),
                                        webView.getUrl());
                            }
                        }
                        // Posted in every case so the page's callback fires.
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
        public HashMap<String, String> params;
    }
}
