package com.renvozo.webview.callback;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.tencent.smtt.sdk.WebView;

/**
 * Page and link events of a CommonWebView. The boolean hooks return true when the listener took
 * the event over.
 */
public interface CommonWebViewListener {

    boolean onInterruptInitJavaScript(CommonWebView webView);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageSuccess(WebView view, String url);

    void onPageError(WebView view, int errorCode, String description, String failingUrl);

    boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    boolean onInterruptExecuteScript(CommonWebView webView, Uri schemeUri);

    boolean onExecuteUnKnownScheme(CommonWebView webView, Uri schemeUri);
}
