/*
 * Implements CommonWebViewListener with page callbacks that do nothing and boolean hooks that
 * return false. Subclasses override only the events they handle, and the rest keep this neutral
 * behavior.
 */
package com.renvozo.webview.callback;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.tencent.smtt.sdk.WebView;

public class DefaultWebViewListener implements CommonWebViewListener {

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView webView) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageSuccess(WebView view, String url) {
    }

    @Override
    public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
    }

    /**
     * The fixed false result ignores all five download parameters.
     */
    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }

    @Override
    public boolean onInterruptExecuteScript(CommonWebView webView, Uri schemeUri) {
        return false;
    }

    /**
     * Unknown schemes get false, like the two interrupt hooks above.
     */
    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri schemeUri) {
        return false;
    }
}
