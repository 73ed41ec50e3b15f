package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModularUtils;

/**
 * downloadmodule {name, url, silent}: fetches a newer zip of an H5 module through the host. Unless
 * silent, the module is unpacked at once and the web view reloads its page when done.
 */
public class MTCommandDownloadModularScript extends ScriptCommand {

    public MTCommandDownloadModularScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(Model model) {
                if (!TextUtils.isEmpty(model.name) && !TextUtils.isEmpty(model.url)) {
                    WebH5ModularUtils.downloadModule(getActivity(), model.name, model.url, getWebView(),
                            mCommandScriptListener, model.silent);
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    public static class Model implements UnProguard {
        public String name;
        public String url;
        public boolean silent;
    }
}
