/*
 * Parses {url} and downloads the picture on a new thread to a path derived from the URL. It then
 * requests a media scan and replies {code:0, path}. An empty URL or a failed download replies code
 * 110.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebUtils;

import java.io.File;

/**
 * saveImage {url}: downloads the picture into the album and answers {code:0, path} or code 110.
 * Storage permission is the host's concern (a subclass may ask for it in downloadImage).
 */
public class MTCommandDownloadImageScript extends ScriptCommand {

    public MTCommandDownloadImageScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(Model model) {
                downloadImage(model);
            }
        });
        return true;
    }

    /**
     * Protected so a subclass can run its own checks first. The empty-URL check and its reply
     * happen on the caller's thread; the download and its reply run on the worker.
     */
    protected void downloadImage(final Model model) {
        if (TextUtils.isEmpty(model.url)) {
            doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // FilePathUtils derives the target path from the URL, so the same URL maps to the
                // same file.
                String path = FilePathUtils.getDownloadImagePath(model.url);
                if (DownloadHelper.downloadFile(model.url, new File(path))) {
                    WebUtils.scanMediaFile(path);
                    // The path is placed between single quotes in the payload text.
                    doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(getHandlerCode(), "{code:0, path:'" + path + "'}"));
                } else {
                    // The same code, 110, is used for an empty URL and for a failed download.
                    doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
                }
            }
        }, "CommonWebView-MTCommandDownloadImageScript").start();
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    public static class Model implements UnProguard {
        public String url;
    }
}
