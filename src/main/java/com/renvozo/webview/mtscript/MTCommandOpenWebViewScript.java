/*
 * Keeps the raw parameter JSON while parsing, then on the main thread asks the listener to open
 * the URL, with the share-button flag mapped into WebViewParams. The page gets the default reply
 * whether or not a web view was opened.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * link {url, isLocal, show_shareButton, ...}: the host opens the URL in a new web view. The whole
 * parameter JSON travels on as the new page's extra data, so options such as showClose or
 * hideNavigator reach the host too.
 */
public class MTCommandOpenWebViewScript extends ScriptCommand {

    /**
     * Set in parseJson and read later in the main-thread runnable.
     */
    private String mParamsJson;

    public MTCommandOpenWebViewScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void parseJson(String json) {
                // Captured before super.parseJson, so the original text, fields the Model lacks
                // included, is there when the runnable reads it.
                mParamsJson = json;
                super.parseJson(json);
            }

            @Override
            protected void onModelParsed(final Model model) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        // A missing listener or activity, or an empty URL, skips the open without
                        // any error to the page.
                        if (mCommandScriptListener != null && activity != null && !TextUtils.isEmpty(model.url)) {
                            WebViewParams params = new WebViewParams();
                            // Only the share-button option goes into WebViewParams; other options
                            // reach the host only inside the JSON.
                            params.isNeedShareButton = model.showShareButton;
                            mCommandScriptListener.onOpenWebViewActivity(activity, model.isLocal, model.url,
                                    mParamsJson, params);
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
        return true;
    }

    public static class Model implements UnProguard {
        public String url;
        public boolean isLocal;
        /**
         * The JSON key is show_shareButton; the annotation maps it to this field, and an absent
         * key leaves false.
         */
        @SerializedName("show_shareButton")
        public boolean showShareButton;
    }
}
