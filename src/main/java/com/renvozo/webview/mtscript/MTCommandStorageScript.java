/*
 * Serves the localstorageget and localstorageset web commands for white-listed pages only. The
 * request parameters become a Model holding a key and a value, and the URI host chooses between
 * reading the cached content for the key and storing the value under it. Both branches run on a
 * new thread and answer through this command's handler.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.renvozo.webview.utils.WebUtils;

public class MTCommandStorageScript extends ScriptCommand {

    public MTCommandStorageScript(Activity activity, CommonWebView webView,
                                  Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        // Pages off the white list get no reply, yet true is still returned, so the URL counts as
        // handled.
        if (!isWhiteListHost()) {
            WebUtils.logWarn("MTScript", "current url is not in WHITE LIST.");
            return true;
        }

        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                handleStorageModel(model);
            }
        });

        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        // Not throttled, so each rapid repeat call runs.
        return false;
    }

    protected boolean handleStorageModel(final Model model) {
        Uri protocolUri = getProtocolUri();
        // With no protocol URI the host cannot be read, so nothing is started.
        if (protocolUri == null) {
            return false;
        }

        Thread t = null;
        String host = protocolUri.getHost();
        // Any host other than localstorageget, including localstorageset, takes the write branch.
        boolean isGet = host != null && "localstorageget".equalsIgnoreCase(host);
        if (isGet) {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String ret = WebH5ModularUtils.readCachedContent(model.key);
                    // A missing or empty cached value is answered with the literal {'code':110}
                    // instead of the content.
                    final String result = TextUtils.isEmpty(ret) ? " {'code':110} " : ret;
                    doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(
                            getHandlerCode(),
                            result));
                }
            }, "CommonWebView-MTCommandStorageScript-get");
        } else {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    WebH5ModularUtils.saveCacheValue(model.key, model.value);
                    // The write is acknowledged with the default command reply only after
                    // saveCacheValue returns.
                    doJsPostMessage(getDefaultCmdJsPost());
                }
            }, "CommonWebView-MTCommandStorageScript-set");
        }
        t.start();

        return true;
    }

    public static class Model implements UnProguard {
        public String key;
        public String value;
    }
}
