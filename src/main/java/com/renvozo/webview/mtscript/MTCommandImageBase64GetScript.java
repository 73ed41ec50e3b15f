/*
 * Takes the path from the parsed parameters, then builds the image script on a new thread so file
 * reading and encoding stay off the thread that delivered the parameters. Exactly one message goes
 * back to the page: the image script or code 110.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.io.File;

/**
 * getImageBase64 {path}: answers {"img": data URI} for a local picture (large ones scaled down),
 * or code 110.
 */
public class MTCommandImageBase64GetScript extends ScriptCommand {

    public MTCommandImageBase64GetScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String script = null;
                        // An empty path, a missing file or a directory all skip encoding, leave
                        // script null and end at code 110.
                        if (!TextUtils.isEmpty(model.path) && new File(model.path).isFile()) {
                            try {
                                // Any exception while reading or encoding also leaves script null,
                                // so the page still gets code 110 rather than nothing.
                                script = JavaScriptFactory.getUploadImageScript(getHandlerCode(), model.path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        doJsPostMessage(script != null ? script : JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
                    }
                }, "CommonWebView-MTCommandImageBase64GetScript").start();
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public String path;
    }
}
