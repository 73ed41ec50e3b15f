package com.renvozo.webview.callback;

import android.content.Context;

import com.renvozo.webview.mtscript.SyncRequestCallback;
import com.renvozo.webview.mtscript.WebViewActivityCallback;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

/**
 * Callbacks the hosting app supplies to the web view layer. Every method receives the Context of
 * the calling view.
 */
public interface WebViewHost {

    /**
     * Reports only success or failure, with no path or error details.
     */
    interface DownloadListener2 {
        void onSuccess();

        void onFailure();
    }

    interface ShareResultListener {
        void onShareComplete(String result);
    }

    /**
     * Both sync request methods take headers as a HashMap of strings and return a String.
     */
    String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> header, SyncRequestCallback callback);

    void onWebViewBouncesEnableChanged(Context context, boolean enable);

    String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> header, HashMap<String, String> params, SyncRequestCallback callback);

    void onWebViewShare(Context context, String name, String content, String icon, String url, ShareResultListener callback);

    void onWebViewSharePhoto(Context context, String name, String imageName, int saveDirType, ShareResultListener callback);

    boolean onOpenAlbum(Context context, String url);

    boolean onOpenCamera(Context context, String url);

    void onOpenWebViewActivity(Context context, boolean isLogin, String callbacks, String extra, WebViewActivityCallback postDataCallback);

    void onWebViewLoadingStateChanged(Context context, boolean loading);

    void onWebViewLogEvent(Context context, String category, HashMap<String, String> data);

    /**
     * Receives the WebView itself along with the URL that failed.
     */
    void onRequestProxyShowError(Context context, WebView webView, String url);

    void onDownloadFile(Context context, String url, String fileName, DownloadListener2 callback);
}
