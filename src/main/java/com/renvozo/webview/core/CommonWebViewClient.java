/*
 * Extends the SDK's WebViewClient to route a CommonWebView's navigation and page events to its
 * CommonWebViewListener. URLs that URLUtil does not treat as valid, and load errors with an
 * unsupported scheme, go through progressJS. progressJS tries external apps, listener
 * interception, script commands and a view-intent fallback, in that order. onPageStarted records
 * each URL without its fragment and clears the error flag. onPageFinished then injects the bridge
 * and init scripts, and reports success only if no error was recorded since. setCommonWebView must
 * be called first.
 */
package com.renvozo.webview.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import com.renvozo.webview.callback.CommonWebViewListener;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.mtscript.ExternalAppLauncher;
import com.renvozo.webview.mtscript.JavaScriptFactory;
import com.renvozo.webview.mtscript.ScriptDispatcher;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.renvozo.webview.utils.WebUtils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashSet;

/**
 * 封装Common WebViewClient的实现
 */
public class CommonWebViewClient extends WebViewClient {
    private static final String TAG = "CommonWebViewClient";
    private CommonWebView mCommonWebView;

    public void setCommonWebView(CommonWebView commonWebView) {
        mCommonWebView = commonWebView;
    }

    public CommonWebView getCommonWebView() {
        return mCommonWebView;
    }

    /**
     * 表示当前页面是否加载失败
     */
    private boolean mReceiveError = false;

    public boolean isReceiveError() {
        return mReceiveError;
    }

    /**
     * Filled by every onPageStarted but read only when allowInitJsMoreThanOnce returns false, to
     * inject scripts once per started URL.
     */
    private HashSet<String> mLoadingUrlSet = new HashSet<>();


    private String getSimpleUrl(String url) {
        try {
            String[] t = url.split("#");
            return t[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 是否允许多次初始化js(无参数向webpage注入相关js),注意多次初始化的时机
     */
    protected boolean allowInitJsMoreThanOnce() {
        // Returning true means scripts are injected after every onPageFinished once the page
        // reports ready. Returning false means they are injected once per started URL.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebUtils.logVerbose(TAG, "shouldOverrideUrlLoading:" + url);

        // Valid URLs keep the default loading. Anything else goes to progressJS, which returns
        // true whenever the view is a CommonWebView inside an Activity, so such URLs are not
        // loaded.
        final boolean isValidUrl = URLUtil.isValidUrl(url);
        if (!isValidUrl) {
            boolean jsReturnValue = progressJS(view, url);
            if (jsReturnValue) {
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    private boolean progressJS(WebView view, String url) {
        // Returning false leaves the URL to the default loader. Past these two checks, every path
        // returns true.
        if (!(view instanceof CommonWebView)) {
            return false;
        }

        Context context = view.getContext();
        if (!(context instanceof Activity)) {
            return false;
        }

        CommonWebView commonWebView = (CommonWebView) view;

        // 首先尝试打开外部程序
        if (ExternalAppLauncher.openExternal(context, url)) {
            return true;
        }

        Uri uri = Uri.parse(url);
        // 打开通用url的操作
        if (onWebViewInterceptScheme(commonWebView, uri)) {
            return true;
        }

        // A command URL whose runCommand returns false moves on to the unknown-scheme step, but it
        // is never opened as a view intent.
        if (ScriptDispatcher.isMtCommand(url) && ScriptDispatcher.runCommand((Activity) context,
                commonWebView, uri, getMtCommandScriptListener())) {
            return true;
        }

        if (!onWebViewUnKnownScheme(commonWebView, uri)) {
            if (!ScriptDispatcher.isMtCommand(url)) {
                ExternalAppLauncher.openViewUri(context, url);
            }
        }
        // 依然返回true,截断webpage的后续load
        return true;

    }

    /**
     * WebpageLoad失败的操作
     *
     * @return 是否拦截到load失败页面的操作
     */
    protected boolean handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // An unsupported-scheme error gets a second try through progressJS; if that handles the
        // URL, no error is recorded. Otherwise the error flag is set, so onPageFinished skips
        // onPageSuccess, and the listener is told.
        WebUtils.logError(TAG, "onReceivedError[code:" + errorCode + "]:" + failingUrl);
        // -10: unsupported scheme
        if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            if (progressJS(view, failingUrl)) {
                WebUtils.logDebug(TAG, "progressJS success");
                return true;
            }
        }

        mReceiveError = true;

        CommonWebViewListener webviewListener = getWebViewListener();
        if (webviewListener != null) {
            webviewListener.onPageError(view, errorCode, description, failingUrl);
        }

        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        WebUtils.logDebug(TAG, "onReceivedError 6.0-");

        // From API 23 the request-based overload below handles errors, so this one acts only on
        // older versions and each error is handled by just one overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (handleReceivedError(view, errorCode, description, failingUrl)) {
                return;
            }
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        WebUtils.logDebug(TAG, "onReceivedError 6.0+");

        // Only main-frame failures count as page errors; subresource errors go straight to the
        // default. A null error gives code -1 and an empty description, and a null request Uri
        // falls back to the web view's current URL.
        if (request != null && request.isForMainFrame()) {
            int errorCode = -1;
            String errorDescription = "";
            if (error != null) {
                errorCode = error.getErrorCode();
                errorDescription = String.valueOf(error.getDescription());
            }

            String failUrl = null;
            Uri uri = request.getUrl();
            if (uri != null) {
                failUrl = uri.toString();
            }

            if (uri == null) {
                failUrl = mCommonWebView.getUrl();
            }

            if (handleReceivedError(view, errorCode, errorDescription, failUrl)) {
                return;
            }
        }

        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Keeps the SDK's default handling of the SSL error and only adds a log line.
        super.onReceivedSslError(view, handler, error);

        Log.e(TAG, "call WebViewClient#onReceivedSslError; Current WebPage SSL has error. Don't ignore the problem by handler.proceed()");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        WebUtils.logDebug(TAG, "onPageStarted:" + url);

        // The URL is recorded before the protocol check, so every started load is tracked. Only
        // network, file and content URLs reset the error flag and reach the listener.
        String simpleUrl = getSimpleUrl(url);
        mLoadingUrlSet.add(simpleUrl);

        final boolean isUrlProtocol = URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url)
                || URLUtil.isContentUrl(url);
        if (!isUrlProtocol) {
            return;
        }

        mReceiveError = false;
        final CommonWebViewListener webViewListener = getWebViewListener();
        if (webViewListener != null) {
            webViewListener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        WebUtils.logDebug(TAG, "onPageFinished:" + url);

        // In ready-check mode, the check script runs through executeJavascript and its result
        // arrives later in the callback. The bridge and init scripts are injected only when that
        // result is the string "true", and the listener can veto the check beforehand.
        if (allowInitJsMoreThanOnce()) {
            final boolean isInterruptInit;

            CommonWebViewListener webViewListener = getWebViewListener();
            if (webViewListener != null) {
                isInterruptInit = webViewListener.onInterruptInitJavaScript(mCommonWebView);
            } else {
                isInterruptInit = false;
            }

            if (!isInterruptInit) {
                mCommonWebView.executeJavascript(JavaScriptFactory.getWindowReadyCheckScript(), new
                        StringValueCallback() {
                            @Override
                            public void onReceiveValue(String value) {
                                WebUtils.logDebug(TAG, "onPageFinished: This page already inject MTJs : " + value);
                                if ("true".equals(value)) {
                                    doInitJsWebPage();
                                }
                            }
                        });
            }
        } else {
            String simpleUrl = getSimpleUrl(url);

            // In once-only mode, the fragment-less URL must have been recorded by onPageStarted
            // and is removed here. A second finish for the same load therefore only logs a
            // warning.
            if (mLoadingUrlSet.contains(simpleUrl)) {
                mLoadingUrlSet.remove(simpleUrl);

                boolean isInterruptInit = false;

                CommonWebViewListener webViewListener = getWebViewListener();
                if (webViewListener != null) {
                    isInterruptInit = webViewListener.onInterruptInitJavaScript(mCommonWebView);
                }

                if (!isInterruptInit) {
                    doInitJsWebPage();
                }
            } else {
                WebUtils.logWarn(TAG, "This page already init js:" + url);
            }
        }

        // onPageSuccess follows the injection step, and fires only when no error has been recorded
        // since the last network, file or content onPageStarted.
        if (!mReceiveError) {
            CommonWebViewListener webviewListener = getWebViewListener();
            if (webviewListener != null) {
                webviewListener.onPageSuccess(view, url);
            }
        }
    }

    private void doInitJsWebPage() {
        WebUtils.logVerbose(TAG, "doInitJsWebPage");
        // The bridge script is loaded first on every injection. The init script, built from this
        // web view, follows only when WebH5ModularUtils allows the current URL.
        mCommonWebView.loadUrl(JavaScriptFactory.getBridgeScript());

        String currentUrl = mCommonWebView.getUrl();
        if (WebH5ModularUtils.isUrlAllowed(currentUrl)) {
            mCommonWebView.loadUrl(JavaScriptFactory.getInitScript(mCommonWebView));
        }
    }

    /**
     * 获取当前WebView的WebViewListener回调
     */
    private CommonWebViewListener getWebViewListener() {
        return mCommonWebView != null ? mCommonWebView.getCommonWebViewListener() : null;
    }

    /**
     * 获取当前WebView的WebViewListener回调for MtCommandSchemeJump
     */
    private WebViewHost getMtCommandScriptListener() {
        // Null when no web view is set; it is passed to ScriptDispatcher.runCommand as is.
        return mCommonWebView != null ? mCommonWebView.getMTCommandScriptListener() : null;
    }

    /**
     * 处理WebView拦截的常用URI跳转事件
     *
     * @return true: 表示WebView拦截URI完成,不需要进行后续操作;false: 表示事件处理需要后续事务处理
     */
    private boolean onWebViewInterceptScheme(CommonWebView wView, Uri uri) {
        // This helper and onWebViewUnKnownScheme both return false when there is no listener, so
        // progressJS moves on to its next step.
        CommonWebViewListener webviewListener = getWebViewListener();
        return (webviewListener != null && webviewListener
                .onInterruptExecuteScript(wView, uri));
    }

    /**
     * 处理WebView拦截到的未知的URI
     *
     * @return true: 表示WebView事件处理完毕,不需要后续处理;false: 表示WebView需要后续处理
     */

    private boolean onWebViewUnKnownScheme(CommonWebView wView, Uri uri) {
        CommonWebViewListener webviewListener = getWebViewListener();
        return (webviewListener != null && webviewListener
                .onExecuteUnKnownScheme(wView, uri));
    }

}
