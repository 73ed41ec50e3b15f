/*
 * Parses {packageName} and answers the page with whether that package is installed, as a small
 * object literal through the handler code.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * isappinstalled {packageName}: answers {installed: true|false}.
 */
public class MTCommandCheckAppInstalledScript extends ScriptCommand {

    public MTCommandCheckAppInstalledScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(Model model) {
                // An empty name short-circuits to false without asking AppUtils.
                boolean installed = !TextUtils.isEmpty(model.packageName) && AppUtils.isPackageInstalled(model.packageName);
                // The payload is object-literal text, for example {installed:true}.
                doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(getHandlerCode(), "{installed:" + installed + "}"));
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public String packageName;
    }
}
