/*
 * Hosts an H5 page in a CommonWebView and connects it to native account features. attachWebView
 * registers a page-event listener and a bridge (WebViewCallback) on the view. URLs whose scheme
 * equals getScheme() go to the subclass's handleUrlScheme. Page script requests for album, camera,
 * downloads and synchronous HTTP reach the bridge, which calls back into this fragment through a
 * weak reference. Loading and back handling read the AccountSdkExtra set in onCreate, so onCreate
 * must run before attachWebView and loadUrl, and the lifecycle callbacks pause, resume and tear
 * down the attached view.
 */
package com.renvozo.library.account.webview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;

import com.renvozo.http.core.DownloadTask;
import com.renvozo.http.core.HttpClient;
import com.renvozo.http.core.HttpConfig;
import com.renvozo.download.callback.FileDownloadCallback;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkExtra;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.camera.activity.AccountSdkCameraActivity;
import com.renvozo.library.account.provider.AccountProviderAuthority;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.RequestUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.io.StorageUtils;
import com.renvozo.webview.callback.CommonWebViewListener;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.StringValueCallback;
import com.renvozo.webview.mtscript.RequestConfig;
import com.renvozo.webview.mtscript.WebViewParams;
import com.renvozo.webview.utils.FilePathUtils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用的WebViewFragment，提供H5页面的基本操作
 *
 */
public abstract class AbstractWebViewFragment extends ToastFragment {
    /**
     * Null until attachWebView runs; lifecycle and back methods check it, but requestUrl and
     * navigateBack use it directly.
     */
    protected CommonWebView webView; // 通用 WebView 控制器

    /**
     * Set by openCamera just before the system camera intent is built; stays null until then.
     */
    protected String cameraPath = null; // 相机文件保存路径

    /**
     * One-shot flag: the next successful page load clears the back history and then resets it to
     * false, so later loads keep their history.
     */
    protected boolean clearHistoryOnLoad = false;
    protected boolean isLoaded = false;
    /**
     * Launch options read from the fragment arguments; after onCreate it is never null, because
     * onCreate falls back to a default built from the SDK client id.
     */
    protected AccountSdkExtra extra;

    /**
     * Extra request headers for page loads; requestUrl sends them only when extra.useHeaders is
     * true.
     */
    private HashMap headers;   // Request Headers

    /**
     * Created in onCreate, registered as the script listener by attachWebView, and dropped in
     * onDestroy.
     */
    private WebViewCallback bridge;

    /**
     * Installed by attachWebView; it routes URLs in the subclass's scheme to handleUrlScheme and
     * forwards error and finish events to the onLoadError and onPageLoaded hooks.
     */
    CommonWebViewListener webViewListener = new CommonWebViewListener() {
        @Override
        public boolean onExecuteUnKnownScheme(CommonWebView view, Uri uri) {

            AccountSdkLog.d("WebView shouldOverrideUrlLoading url is " + uri);

            boolean isHandled = false;

            String scheme = uri.getScheme();

            String acceptScheme = getScheme();

            // A null or empty getScheme() matches nothing. A matching URL is reported as handled
            // even when handleUrlScheme declines it, so it counts as consumed either way and never
            // reaches other handling.
            if(!TextUtils.isEmpty(acceptScheme) && acceptScheme.equals(scheme)){
                isHandled = handleUrlScheme(uri.toString());
                if (!isHandled) {
                    AccountSdkLog.d("Protocol abandoned");
                    isHandled = true;
                }
            }

            return isHandled;
        }

        @Override
        public boolean onInterruptInitJavaScript(CommonWebView commonWebView) {
            return false;
        }

        @Override
        public boolean onInterruptExecuteScript(CommonWebView commonWebView, Uri uri) {
            AccountSdkLog.d("WebView shouldOverrideUrlLoading url is " + uri);

            boolean isHandled = false;

            String scheme = uri.getScheme();

            String acceptScheme = getScheme();

            // Unlike onExecuteUnKnownScheme, the subclass's answer is returned unchanged, so a
            // declined matching URL yields false here.
            if(!TextUtils.isEmpty(acceptScheme) && acceptScheme.equals(scheme)) {
                isHandled = handleUrlScheme(uri.toString());
            }

            return isHandled;
        }

        @Override
        public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            return false;
        }

        @Override
        public void onPageStarted(WebView webView, final String url, Bitmap favicon) {

            AccountSdkLog.d("onPageStarted->url=" + url);
        }

        @Override
        public void onPageError(WebView webView, int errorCode, String description, String failingUrl) {
            // The parameter shadows the webView field; the view is made visible on any error
            // before the subclass hook runs.
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }

            onLoadError();
        }

        @Override
        public void onPageSuccess(WebView webView, final String url) {
            AccountSdkLog.d("onPageFinished url=" + url);

            // Clears the history once the page has finished, so the pages before it can no longer
            // be reached with back.
            if (clearHistoryOnLoad) {
                webView.clearHistory();
                clearHistoryOnLoad = false;
            }

            onPageLoaded(webView, url);
        }
    };

    protected void attachWebView(CommonWebView webView) {

        // Attaching the same view again returns early, which avoids registering the listeners and
        // applying the settings twice.
        if (webView == this.webView) {
            return;
        }

        this.webView = webView;

        this.webView.setCommonWebViewListener(webViewListener);

        // bridge is created in onCreate, so attaching before onCreate would register a null script
        // listener.
        this.webView.setMTCommandScriptListener(bridge);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (AccountSdk.isDebug()) {
                // This switch is static and applies to every WebView in the process; it is turned
                // on only when AccountSdk reports a debug build.
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    /**
     * Hook run after a page error; empty by default.
     */
    protected void onLoadError() {
    }

    /**
     * 页面加载完成
     */
    protected void onPageLoaded(WebView webView, String url) {
    }

    /**
     * Handle js request
     *
     * @param url URL
     * @return true if url is consumed
     */
    public abstract boolean handleUrlScheme(String url);

    /**
     * 处理url的scheme。
     *
     * @return 返回支持的scheme
     */
    public abstract String getScheme();

    /**
     * The map is kept by reference, so later changes by the caller affect the loads that follow.
     */
    protected void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    /**
     * 处理物理键回退事件
     */
    public boolean handleBackPressed() {
        // Returns true whenever a view is attached, because navigateBack decides asynchronously
        // whether to notify the page, go back or finish the activity.
        if (webView != null) {
            navigateBack();
            return true;
        }

        return false;
    }

    /**
     * History-only back: returns false when there is no view or no history, leaving the caller to
     * handle the event.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle; a missing extra under the AccountSdkExtra simple name falls back to a
        // default.
        extra = getArguments().getParcelable(AccountSdkExtra.class.getSimpleName());

        if (extra == null) {
            extra = new AccountSdkExtra(AccountSdk.getClientId());
        }
        // The bridge holds this fragment only weakly, so the view's listener does not keep a
        // destroyed fragment reachable.
        bridge = new WebViewCallback(this);
    }

    @Override
    public void onDestroy() {

        AccountSdkLog.d("onDestroy start");

        if (webView != null) {
            // Listeners are removed first so that no page callback reaches the fragment while the
            // view is torn down.
            webView.setCommonWebViewListener(null);
            webView.setMTCommandScriptListener(null);
            if (bridge != null) {
                bridge = null;
            }
            // The view is detached from its parent before destroy, and a failing destroy is
            // swallowed so super.onDestroy still runs.
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            try {
                webView.destroy();
            }catch (Throwable t){}
        }

        super.onDestroy();

        AccountSdkLog.d("onDestroy end");
    }

    @Override
    public void onPause() {

        super.onPause();

        AccountSdkLog.d("onPause start");

        if (webView != null) {
            webView.onPause();
        }

        AccountSdkLog.d("onPause end");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onStop() {
        AccountSdkLog.d("onStop");
        super.onStop();
    }

    /**
     * Runs one synchronous request on the calling thread and returns the body, or null when the
     * body is empty or execution threw. It applies the script's option, normalises params, copies
     * headers while picking out Access-Token, lets RequestUtils build the GET URL or take the POST
     * params, adds params and executes.
     */
    private static String doHttpRequest(String url, HashMap<String, String> params, HashMap<String, String> headers, RequestConfig requestScript, boolean isGetRequest) {
        // The option is applied to the shared HttpClient instance, not to this request alone.
        if (requestScript != null) {
            HttpConfig config = new HttpConfig();
            config.setOption(requestScript.option);
            HttpClient.getInstance().applyConfig(config);
        }

        DownloadTask request = new DownloadTask();

        // Null parameter values are replaced by "" in the caller's own map, so addParam never gets
        // null; e.g. {a=null} becomes {a=""}.
        if (params != null && !params.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                if (entry.getValue() == null) {
                    entry.setValue("");
                }
            }
        }

        String accessToken = null;
        if (headers != null && !headers.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Only a header named exactly Access-Token (case-sensitive) is remembered for
                // RequestUtils; every header, including that one, is still sent.
                if ("Access-Token".equals(key)) {
                    accessToken = value;
                }
                request.addHeader(key, value);
            }
        }

        if (isGetRequest) {
            // GET query parameters come from requestScript.params, not from params.
            url = RequestUtils.buildGetUrl(url, accessToken, requestScript != null ? requestScript.params : null);
        } else {
            RequestUtils.addPostParams(url, accessToken, params);
        }
        request.setUrl(url);

        // The GET caller passes null params, so this loop adds nothing for GET requests.
        if (params != null && !params.isEmpty()) {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                request.addParam(entry.getKey(), entry.getValue());
            }
        }

        String result = "";
        try {
            // Blocks the calling thread; any exception is logged and leaves result as "".
            result = HttpClient.getInstance().execute(request).getBodyString();
        } catch (Exception e) {
            AccountSdkLog.e(e.getMessage());
        }
        AccountSdkLog.d(result);

        // An empty body and a failed request both return null, so callers cannot tell them apart.
        return TextUtils.isEmpty(result) ? null : result;
    }

    /**
     * Downloads url into path; a non-null listener gets onSuccess when the download finishes or
     * onFailure on error, and progress events are ignored.
     */
    private static void downloadFile(String url, String path, WebViewHost.DownloadListener listener) {
        DownloadTask request = new DownloadTask();
        File file = new File(path);
        // Parent directories are created only when the target file does not exist yet.
        if (file != null && !file.exists()) {
            File parent = file.getParentFile();
            parent.mkdirs();
        }
        AccountSdkLog.d(url);
        AccountSdkLog.d(path);
        request.setUrl(url);
        HttpClient.getInstance().download(request, new FileDownloadCallback(path) {
            @Override
            public void onWrite(long totalSize, long finishedSize, long totalPercent) {

            }

            @Override
            public void onProgress(long totalSize, long finishedSize) {

            }

            @Override
            public void onError(DownloadTask request, int error, Exception e) {
                AccountSdkLog.d("error" + e.toString());
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void onFinish(long totalSize, long finishedSize, long totalPercent) {
                AccountSdkLog.d("success");
                if (listener != null) {
                    listener.onSuccess();
                }

            }
        });

    }

    /**
     * 加载url
     *
     * @param url 待加载到url地址
     */
    protected void loadUrl(String url) {
        // Both webView and extra are used directly downstream, so onCreate and attachWebView must
        // have run before this is called.
        requestUrl(url);
    }

    private void requestUrl(String url) {
        AccountSdkLog.d("requestURL url=" + url);

        if (extra.isLocalUrl) {
            if (!(URLUtil.isFileUrl(url) || TextUtils.isEmpty(url)) && !URLUtil.isContentUrl(url)) {
                url = "file://" + url;
            }
            // Headers are sent only to pages whose extra asks for them.
            webView.request(url, extra.moduleName, extra.modulePath, null, extra.useHeaders ? headers : null);
        } else {
            webView.request(url, extra.useHeaders ? headers : null);
        }
    }

    /**
     * Local pages always get the backing event dispatched to their script bridge; remote pages are
     * first asked whether window.APP exists.
     */
    private void navigateBack() {
        if (extra != null && extra.isLocalUrl) {
            AccountSdkLog.d("back javascript:WebviewJsBridge.dispatchEvent('_account_backing_dispatch_');");
            webView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_account_backing_dispatch_');");
        } else {

            webView.executeJavascript("(typeof window.APP != \"undefined\")", new StringValueCallback() {
                @Override
                public void onReceiveValue(String s) {
                    // parseBoolean gives true only for "true" in any case; null or any other
                    // result, such as a page without window.APP, leads to native back handling.
                    boolean isMobicomInjected = true;

                    try {
                        isMobicomInjected = Boolean.parseBoolean(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!isMobicomInjected) {
                        // Native back: if the current URL equals the entry URL in extra, the
                        // activity finishes even though history remains; otherwise the view goes
                        // back. With no history the activity finishes.
                        if (webView.canGoBack()) {
                            String current = webView.getUrl();
                            if (extra != null) {
                                String home = extra.url;
                                if (current != null && current.equals(home)) {
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }

                                    return;
                                }
                            }

                            webView.goBack();
                        } else {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    } else {
                        AccountSdkLog.d("back " + s);
                        // When window.APP exists, the page handles back itself through the same
                        // dispatched event.
                        webView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_account_backing_dispatch_');");
                    }
                }
            });
        }
    }

    /**
     * Script listener for the view: page requests for new pages, album, camera, downloads and HTTP
     * arrive here. It reaches the fragment through a weak reference, and a handler finding the
     * fragment gone does nothing.
     */
    private static class WebViewCallback implements WebViewHost {

        private WeakReference<AbstractWebViewFragment> fragmentRef;

        public WebViewCallback(AbstractWebViewFragment fragment) {
            fragmentRef = new WeakReference<AbstractWebViewFragment>(fragment);
        }

        @Override
        public void onWebViewLogEvent(Context context, String key, HashMap<String, String> eventParams) {

        }

        @Override
        public void onRequestProxyShowError(Context context, WebView webView, String url) {

        }

        @Override
        public void onOpenWebViewActivity(Context context, boolean isLocal, String url, String extraData, WebViewParams webViewParams) {

            // Builds a fresh extra for the new page instead of copying this fragment's extra.
            AccountSdkExtra extra = new AccountSdkExtra(AccountSdk.getClientId());

            // Local pages resolve through buildLocalUrl and load from a fixed bundled module with
            // headers on; remote ones keep the URL as given.
            if (isLocal) {
                extra.url = AccountSdkWebViewActivity.buildLocalUrl(url);
                extra.isLocalUrl = true;
                extra.moduleName = "MTAccountWebUI";
                extra.useHeaders = true;
                extra.modulePath = "webH5/MTAccountWebUI/v2.4.2.4.zip";
            } else {
                extra.url = url;
                extra.isLocalUrl = false;
            }
            // Pages opened from script are never marked as entry pages.
            extra.isEntryPage = false;

            // context must be an Activity, or the cast throws ClassCastException.
            AccountSdkWebViewActivity.start((Activity) context, extra, -1);


        }

        @Override
        public boolean onOpenAlbum(Context context, String data) {

            // Returns true even when the fragment is gone and nothing opens.
            if (fragmentRef != null) {
                AbstractWebViewFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.openAlbum(data);
                }
            }

            return true;
        }

        @Override
        public boolean onOpenCamera(Context context, String data) {

            // Like onOpenAlbum, this reports true whether or not the camera opens.
            if (fragmentRef != null) {
                AbstractWebViewFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.openCamera(data);
                }
            }

            return true;
        }

        @Override
        public void onWebViewSharePhoto(Context context, String url, String data, int type, ShareResultListener listener) {

        }

        @Override
        public void onDownloadFile(Context context, String origin_url, String define_path, DownloadListener listener) {
            // The context argument is not used; the download is started by downloadFile.
            downloadFile(origin_url, define_path, listener);
        }

        @Override
        public String onDoHttpGetSyncRequest(Context context, String s, HashMap<String, String> headers, RequestConfig requestScript) {
            // Both sync handlers block the calling thread until doHttpRequest returns; GET passes
            // null params.
            return doHttpRequest(s, null, headers, requestScript, true);
        }

        @Override
        public String onDoHttpPostSyncRequest(Context context, String s, HashMap<String, String> params, HashMap<String, String> headers, RequestConfig requestScript) {
            return doHttpRequest(s, params, headers, requestScript, false);
        }

        @Override
        public void onWebViewShare(Context context, String type, String url, String target, String platforms, WebViewHost.ShareResultListener listener) {

        }

        @Override
        public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {

        }

        @Override
        public void onWebViewBouncesEnableChanged(Context context, boolean enable) {

        }
    }

    /**
     * Document types named in the page's JSON start AccountSdkCameraActivity; anything else starts
     * the system camera writing to a new file in cameraPath. A toast appears only for missing
     * storage or camera permission; no activity or unusable storage just returns.
     */
    private void openCamera(String data) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Unusable storage returns before any permission check, with a log but no toast.
        if (!StorageUtils.isExternalStorageMounted() || !StorageUtils.hasMinimumSpace()) {
            AccountSdkLog.w("无法读写存储卡, 不能启动相机");
            return;
        }

        // 0 means no tip; any tip id set below is shown once at the end.
        int tipId = 0;
        if (!hasStoragePermission()) {
            tipId = R.string.accountsdk_tip_permission_sd;
        } else {
            boolean isIDCardCamera = false;

            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject jsonObjectCamera = new JSONObject(data);
                    if (jsonObjectCamera != null) {
                        String type = jsonObjectCamera.optString("type");
                        // A non-empty type is first assumed to be a document type; e.g.
                        // "idcard-back" launches the document camera with arguments 2 and 368 and
                        // returns, while an unknown type such as "selfie" resets the flag and
                        // falls through to the system camera.
                        if (!TextUtils.isEmpty(type)) {

                            isIDCardCamera = true;

                            if (type.equals("idcard-front")) {
                                AccountSdkCameraActivity.launch(activity, 1, 368);
                            } else if (type.equals("idcard-back")) {
                                AccountSdkCameraActivity.launch(activity, 2, 368);
                            } else if (type.equals("idcard-handheld")) {
                                AccountSdkCameraActivity.launch(activity, 4, 368);
                            } else if (type.equals("passport")) {
                                AccountSdkCameraActivity.launch(activity, 3, 368);
                            } else {
                                isIDCardCamera = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; the system camera still opens.
                    e.printStackTrace();
                }
            }

            if (isIDCardCamera) {
                return;
            }

            try {
                // The path is stored in the field before the intent starts, so it is set whether
                // or not the start succeeds.
                cameraPath = FilePathUtils.createPhotoPath();
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                Uri uri;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity, AccountProviderAuthority.getAuthority(getActivity()), new File(cameraPath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(new File(cameraPath));
                }

                // "output" is the value of MediaStore.EXTRA_OUTPUT, telling the camera where to
                // write the full-size image.
                intent.putExtra("output", uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // startActivityIfNeeded returns false when it starts no new activity; only
                    // then is camera permission checked for a tip. Both branches use request code
                    // 680.
                    if (!activity.startActivityIfNeeded(intent, 680)) {

                        // 判断相机权限
                        boolean permission = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.CAMERA));

                        if (!permission) {
                            tipId = R.string.accountsdk_tip_permission_camera;
                        }
                    }

                } else {
                    activity.startActivityForResult(intent, 680);
                }
            } catch (Exception e) {

                // Any failure while preparing or starting the intent sets the camera tip only if
                // camera permission is missing.
                e.printStackTrace();

                boolean permission = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.CAMERA));

                if (!permission) {
                    tipId = R.string.accountsdk_tip_permission_camera;
                }
            }
        }

        if (tipId > 0) {
            showShortToast(tipId);
        }
    }

    /**
     * Opens the system chooser for images; the request code depends on the page's type: 369 for
     * idcard-front or idcard-back, 370 for idcard-handheld, and 681 for anything else, including
     * missing or malformed data.
     */
    private void openAlbum(String data) {
        if (!StorageUtils.isExternalStorageMounted() || !StorageUtils.hasMinimumSpace()) {
            AccountSdkLog.w("无法读写存储卡, 不能启动相机");
            return;
        }

        // Unlike openCamera, storage and permission are checked before the activity;
        // showShortToast itself drops the toast when there is no activity.
        if (!hasStoragePermission()) {
            int tipId = R.string.accountsdk_tip_permission_sd;
            showShortToast(tipId);
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean isIDCard = false;
        String type = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObjectCamera = new JSONObject(data);
                if (jsonObjectCamera != null) {
                    type = jsonObjectCamera.optString("type");

                    if (!TextUtils.isEmpty(type) && (type.equals("idcard-front") || type.equals("idcard-back"))) {
                        isIDCard = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            String title = activity.getString(R.string.accountsdk_choose_file);

            // E.g. {"type":"idcard-handheld"} gives 370, {"type":"idcard-front"} gives 369 and {}
            // gives 681.
            if (!TextUtils.isEmpty(type) && "idcard-handheld".equals(type)) {
                activity.startActivityForResult(Intent.createChooser(intent, title), 370);
            } else {
                activity.startActivityForResult(Intent.createChooser(intent, title), isIDCard ? 369 : 681);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks WRITE_EXTERNAL_STORAGE against the application context; it gates both the album and
     * the camera.
     */
    private boolean hasStoragePermission() {
        boolean storagePermission = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE));

        return storagePermission;
    }
}
