/*
 * Parses {eventId, params} and passes them to the host's script listener as a statistics event.
 * The default reply goes back to the page either way.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * count {eventId, params}: a statistics event logged through the host.
 */
public class MTCommandCountScript extends ScriptCommand {

    public MTCommandCountScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(Model model) {
                // An event with no id, or with no listener set, is dropped silently, but the page
                // is still answered.
                if (mCommandScriptListener != null && !TextUtils.isEmpty(model.eventId)) {
                    mCommandScriptListener.onWebViewLogEvent(getActivity(), model.eventId,
                            model.params != null ? model.params : new HashMap<String, String>());
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public String eventId;
        public HashMap<String, String> params;
    }
}
