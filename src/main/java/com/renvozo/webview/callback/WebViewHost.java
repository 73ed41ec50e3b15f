/*
 * Lists the services a hosting app supplies to the web view layer. These cover HTTP GET and POST
 * calls that return a String, sharing, album and camera access, opening another web view screen,
 * and reports of loading and bounce changes. They also cover event logging, proxy error display
 * and file download. Outcomes that arrive later come back through the nested listeners.
 */
package com.renvozo.webview.callback;

import android.content.Context;

import com.renvozo.webview.mtscript.RequestConfig;
import com.renvozo.webview.mtscript.WebViewParams;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

public interface WebViewHost {

    interface DownloadListener {
        void onSuccess();

        void onFailure();
    }

    interface ShareResultListener {
        void onShareComplete(String result);
    }

    String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> header, RequestConfig config);

    void onWebViewBouncesEnableChanged(Context context, boolean enable);

    String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> params, HashMap<String, String> header, RequestConfig config);

    void onWebViewShare(Context context, String imageUrl, String title, String content, String link, ShareResultListener callback);

    void onWebViewSharePhoto(Context context, String title, String image, int imageType, ShareResultListener callback);

    boolean onOpenAlbum(Context context, String data);

    boolean onOpenCamera(Context context, String data);

    void onOpenWebViewActivity(Context context, boolean isLocal, String url, String extraData, WebViewParams webViewParams);

    void onWebViewLoadingStateChanged(Context context, boolean loading);

    void onWebViewLogEvent(Context context, String category, HashMap<String, String> data);

    void onRequestProxyShowError(Context context, WebView webView, String url);

    /**
     * The result is reported through DownloadListener's onSuccess or onFailure.
     */
    void onDownloadFile(Context context, String url, String filePath, DownloadListener callback);
}
