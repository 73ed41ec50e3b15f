/*
 * Parses {action, data} and sends a broadcast with that action inside this app, each data entry as
 * a string extra. The default reply goes to the page in every case.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;
import java.util.Map;

/**
 * broadcast {action, data}: sends a broadcast inside this app, the data entries as string extras.
 */
public class MTCommandBroadcastScript extends ScriptCommand {

    public MTCommandBroadcastScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(Model model) {
                Activity activity = getActivity();
                // A missing activity or an empty action sends no broadcast.
                if (activity != null && !TextUtils.isEmpty(model.action)) {
                    Intent intent = new Intent(model.action);
                    // Setting the package limits delivery to receivers in this app.
                    intent.setPackage(activity.getPackageName());
                    if (model.data != null) {
                        for (Map.Entry<String, String> entry : model.data.entrySet()) {
                            // Each entry becomes a string extra under its key; a later duplicate
                            // key cannot occur because the data is a map.
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                    }
                    activity.sendBroadcast(intent);
                }
                // Sent whether or not a broadcast went out, so the page always gets its answer.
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
        public String action;
        public HashMap<String, String> data;
    }
}
