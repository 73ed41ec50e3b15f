/*
 * A page that is not white-listed gets only a log line and no reply. Otherwise the parsed
 * parameters go to a new thread, since the listener's request methods are synchronous and return
 * the body. The host of the command URI picks POST or GET. An empty body runs the error hook on
 * the main thread and sends code 110; any other body goes back as handler data.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.http.core.HttpConfig;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.renvozo.webview.utils.WebUtils;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * getproxy / postproxy (also mtgetproxy / mtpostproxy) {url, params, headers, option:{connectTimeout, readTimeout, writeTimeout}}: the host
 * makes the HTTP request for the page (white-listed pages only) and the answer goes back as the
 * handler data: JSON as it is, other text as a string. No answer gives code 110 and the host's
 * error hook.
 */
public class MTCommandRequestProxyScript extends ScriptCommand {

    public MTCommandRequestProxyScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        // Checked before parameters are requested, so a rejected page gets no handler answer at
        // all.
        if (!isWhiteListHost()) {
            WebUtils.logWarn(TAG, "current url is not in WHITE LIST.");
            return true;
        }
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        request(model);
                    }
                }, "CommonWebView-MTCommandRequestProxyScript").start();
            }
        });
        return true;
    }

    private boolean isPost() {
        // The command URI's host, e.g. "MTPostProxy", is matched case-insensitively; any other
        // host, or a null URI, means GET.
        String host = getProtocolUri() == null ? null : getProtocolUri().getHost();
        return host != null && (host.equalsIgnoreCase("postproxy") || host.equalsIgnoreCase("mtpostproxy"));
    }

    private void request(Model model) {
        String result = null;
        // Without a listener or URL no request is made; result stays null and the error path below
        // runs.
        if (mCommandScriptListener != null && !TextUtils.isEmpty(model.url)) {
            // Null headers become an empty map, so the listener never gets null headers.
            HashMap<String, String> headers = model.headers != null ? model.headers : new HashMap<String, String>();
            RequestConfig config = new RequestConfig();
            config.params = model.params;
            config.option = model.option;
            if (isPost()) {
                result = mCommandScriptListener.onDoHttpPostSyncRequest(getActivity(), model.url,
                        model.params != null ? model.params : new HashMap<String, String>(), headers, config);
            } else {
                result = mCommandScriptListener.onDoHttpGetSyncRequest(getActivity(), model.url, headers, config);
            }
        }
        if (TextUtils.isEmpty(result)) {
            final String url = model.url;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mCommandScriptListener != null) {
                        mCommandScriptListener.onRequestProxyShowError(getActivity(), getWebView(), url);
                    }
                }
            });
            // Sent from the worker thread without waiting for the posted error hook.
            doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
        } else {
            // A body that is valid JSON goes in unchanged; anything else, e.g. ok, becomes the
            // quoted string "ok", so the handler script gets a string value.
            String data = WebH5ModularUtils.isValidJson(result) ? result : JSONObject.quote(result);
            doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(getHandlerCode(), data));
        }
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public String url;
        public HashMap<String, String> params;
        public HashMap<String, String> headers;
        public HttpConfig.Option option;
    }
}
