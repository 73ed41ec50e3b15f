/*
 * Extends the SDK WebView so that every instance comes out configured: each constructor sets the
 * user agent, the settings, the download listener and both client objects, and pages are then
 * loaded through request(). request() stores the target URL, extra data and JS init parameters in
 * fields. With a zip URL it first unpacks a module asynchronously, and the uncompress callback
 * loads the stored URL on the UI thread once unzipping succeeds. Static fields hold settings
 * shared by all instances, and several overrides branch on whether the system core or the X5 core
 * is active.
 */
package com.renvozo.webview.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.tbs.TbsWebViewLoader;
import com.renvozo.webview.R;
import com.renvozo.webview.callback.CommonWebViewListener;
import com.renvozo.webview.callback.LoadStateListener;
import com.renvozo.webview.callback.ScriptHandler;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.download.DownloadApkListener;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.mtscript.Base64ImageSaver;
import com.renvozo.webview.mtscript.JavaScriptFactory;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.mtscript.ScriptDispatcher;
import com.renvozo.webview.mtscript.WebH5Config;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.renvozo.webview.utils.WebUtils;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the uncompress listener so that request() can pass this view itself as the callback
 * for module unzipping.
 */
public class CommonWebView extends WebView implements
        WebH5ModularUtils.UncompressStatusListener {
    private static final String TAG = "CommonWebView";
    private DownloadApkListener mDownloadApkListener;
    private CommonWebViewListener mWebViewListener;

    private String mExtraData; // 自定义数据
    private String mRedirectUrl; // 待加载的URL
    private CommonWebViewClient mWebViewClient;
    private CommonWebChromeClient mWebChromeClient;
    /**
     * Receives loading-state changes while a module unzips; it is exposed through
     * get/setMTCommandScriptListener.
     */
    private WebViewHost mSchemeListener;
    private LoadStateListener mWebPageTimeEventListener;
    private ScriptHandler mWebPageLogEventListener;

    /**
     * Static, so one list is shared by every instance; it stays null until setExtraHostWhiteList
     * is called, and the getter hands back that same list reference.
     */
    private static ArrayList<String> sExtraHostWhiteList;
    /**
     * Stays null until set or until getWebH5Config creates a default config on first access.
     */
    private static WebH5Config sWebH5Config;

    private boolean mIsPause;
    /**
     * Defaults to true; the download listener refuses .apk URLs only after this has been set to
     * false.
     */
    private boolean mIsCanDownloadApk = true;
    /**
     * Off by default; while it is false, showSaveImageMenu adds no menu item.
     */
    private boolean mIsCanSaveImageOnLongPress = false;
    /**
     * Lets onResume skip the JS resume notification on its first call and send it on every later
     * resume.
     */
    private boolean mIsFirstOnResume = true;

    /**
     * Set by request(); it is null unless the caller passes parameters.
     */
    private Map<String, String> mExtraJsInitParams;

    private static int sSoftId;

    // 是否是测试环境
    private static boolean sIsForTest;

    // 是否是开发者
    private static boolean sIsForDeveloper;

    // 是否写log
    private static boolean sWriteLog;

    // 处理js执行回调
    JavascriptExecutor mJavascriptExecutor = new JavascriptExecutor();

    /**
     * Every constructor calls initWebView after super, so views built in code and views inflated
     * from XML get the same setup.
     */
    public CommonWebView(Context context) {
        super(context);
        initWebView();
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public CommonWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    public static ArrayList<String> getExtraHostWhiteList() {
        return sExtraHostWhiteList;
    }

    public static boolean getIsForDeveloper() {
        return sIsForDeveloper;
    }

    public static boolean getIsForTest() {
        return sIsForTest;
    }

    public static int getSoftId() {
        return sSoftId;
    }

    public static WebH5Config getWebH5Config() {
        if (sWebH5Config == null) {
            sWebH5Config = new WebH5Config();
        }
        return sWebH5Config;
    }

    private void initDownloadListener() {
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimeType,
                                        long contentLength) {
                // When apk downloads are disabled, an .apk URL is dropped here before the listener
                // is consulted; any other URL carries on.
                if (!mIsCanDownloadApk
                        && WebUtils.isApkUrl(url)) {
                    WebUtils.logW(TAG, "current can not download apk file!");
                    return;
                }

                // A listener that returns true takes over the download and the built-in helper is
                // skipped; with no listener set, the helper always runs.
                if (mWebViewListener != null
                        && mWebViewListener
                        .onInterruptDownloadStart(url, userAgent,
                                contentDisposition, mimeType,
                                contentLength)) {
                    return;
                }

                // Passes the apk listener as it stands, which is null if setDownloadApkListener
                // was never called.
                DownloadHelper.download(url, mDownloadApkListener);
            }
        });
    }

    /**
     * Initializes the web core through TbsWebViewLoader; any exception is logged and swallowed, so
     * the caller gets no signal that it failed.
     */
    public static void initEnvironment(Context application) {
        WebUtils.logD(TAG, "initEnvironment");

        try {
            TbsWebViewLoader.init(application);
        } catch (Exception e) {
            WebUtils.logE(TAG, "initEnvironment failure");
            e.printStackTrace();
        }
    }

    /**
     * Same as initEnvironment, but asks the loader for the given core type.
     */
    public static void initEnvironment(Context application, TbsWebViewLoader.CoreType coreType) {
        WebUtils.logD(TAG, "initEnvironment");

        try {
            TbsWebViewLoader.initWithCore(application, coreType);
        } catch (Exception e) {
            WebUtils.logE(TAG, "initEnvironment failure");
            e.printStackTrace();
        }
    }

    /**
     * Forces the system core; failures are logged and swallowed, as in initEnvironment.
     */
    public static void initEnvironmentWithSystemCore(Context application) {
        WebUtils.logD(TAG, "initEnvironmentWithSystemCore");

        try {
            TbsWebViewLoader.forceCore(application, TbsWebViewLoader.CoreType.SYSTEM);
        } catch (Exception e) {
            WebUtils.logE(TAG, "initEnvironmentWithSystemCore failure");
            e.printStackTrace();
        }
    }

    /**
     * Goes through the overridden setWebChromeClient, which passes its instanceof check here and
     * repeats the field assignment and back-reference.
     */
    private void initWebChromeClient() {
        mWebChromeClient = new CommonWebChromeClient();
        mWebChromeClient.setCommonWebView(this);
        setWebChromeClient(mWebChromeClient);
    }

    /**
     * The settings calls sit in a try block so that an exception there does not skip the download
     * listener and client setup that follow. The user agent is set before the other settings.
     */
    private void initWebView() {
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        try {
            WebSettings settings = this.getSettings();
            initUserAgent(settings);
            initWebSettings(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initDownloadListener();
        initWebViewClient();
        initWebChromeClient();

        Log.e(TAG, "current web core: " + getWebCoreDes());
    }

    private void initWebViewClient() {
        mWebViewClient = new CommonWebViewClient();
        mWebViewClient.setCommonWebView(this);
        setWebViewClient(mWebViewClient);
    }

    public static boolean isWriteLog() {
        return sWriteLog;
    }

    /**
     * 通知webview加载页面，如果去除缓存则此次加载不会使用缓存
     */
    private void requestImpl(boolean clearCache) {
        // Does nothing while no URL is stored, or when the context is not a live Activity, so a
        // finishing or destroyed screen never starts a load.
        if (!TextUtils.isEmpty(mRedirectUrl)) {
            if (!isActivityContext()) {
                return;
            }

            if (clearCache) {
                // Passing false keeps disk files, so only the in-memory cache is dropped before
                // the load.
                clearCache(false);
            }

            loadUrl(mRedirectUrl);
        }
    }

    public static void setExtraHostWhiteList(
            ArrayList<String> extraHostWhiteList) {
        // Stores the caller's list reference, so later changes to that list show through
        // getExtraHostWhiteList.
        CommonWebView.sExtraHostWhiteList = extraHostWhiteList;
    }

    public static void setIsForDeveloper(boolean isForDeveloper) {
        CommonWebView.sIsForDeveloper = isForDeveloper;
    }

    public static void setIsForTest(boolean isForTest) {
        CommonWebView.sIsForTest = isForTest;
    }

    public static void setSoftId(int softId) {
        CommonWebView.sSoftId = softId;
    }

    public static void setWebH5Config(WebH5Config webH5Config) {
        CommonWebView.sWebH5Config = webH5Config;
    }

    /**
     * 设置是否开启log输出
     */
    public static void setWriteLog(boolean openLog) {
        CommonWebView.sWriteLog = openLog;
    }

    /**
     * 显示保存图片
     */
    private void showSaveImageMenu(ContextMenu menu) {
        if (!mIsCanSaveImageOnLongPress) {
            return;
        }

        // The hit test reports what sits under the long press; it can return null, and then no
        // item is added.
        final HitTestResult hitTestResult = getHitTestResult();
        if (hitTestResult != null) {
            int type = hitTestResult.getType();
            switch (type) {
                // Only image hits, whether plain or inside a link, get the menu item; every other
                // hit type leaves the menu as it is.
                case HitTestResult.IMAGE_TYPE:
                case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    // 监听菜单项
                    MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // 获取图片路径
                            try {
                                // Extra holds either an image URL or an inline data URI.
                                String extra = hitTestResult.getExtra();
                                if (!TextUtils.isEmpty(extra)) {
                                    // A data URI such as data:image/png;base64,AAAA splits on
                                    // "base64," into two parts, and the second part is saved. A
                                    // URI without that marker, or with it twice, gives a different
                                    // length and nothing is saved.
                                    if (!extra.startsWith("data:image")) {
                                        // new URL checks the format; a malformed string throws, is
                                        // caught below, and the click still counts as handled.
                                        String imgUrl = new URL(extra)
                                                .toString();
                                        DownloadHelper.downloadImage(imgUrl);
                                    } else {
                                        String[] temp = extra.split("base64,");
                                        if (temp.length == 2) {
                                            String dataBase64 = temp[1];
                                            Base64ImageSaver
                                                    .saveToClientWithToast(dataBase64);
                                        }
                                    }
                                    return true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returns true on every path, so the menu click is always consumed
                            // even when nothing was saved.
                            return true;
                        }
                    };
                    // 添加长按图片菜单项
                    String saveImage = getContext().getString(
                            R.string.meitu_webview_pic_save_pop);
                    // Group 0 and order 0, with the view's own id as the item id.
                    MenuItem menuItem = menu.add(0, this.getId(), 0, saveImage);
                    menuItem.setOnMenuItemClickListener(listener);
                    break;

                default:
                    break;
            }
        }
    }

    public void clearWebpage() {
        // Loads the body-clearing script from JavaScriptFactory as a URL, which goes through the
        // exception-swallowing loadUrl override.
        loadUrl(JavaScriptFactory.getClearBodyScript());
    }

    @Override
    public void destroy() {
        // Releases the share-photo script and detaches the view, clearing accessibility listeners
        // on the system core. It then drops pending JS callbacks, and only after that lets the
        // parent destroy the engine.
        WebUtils.logD(TAG, "destroy");

        MTCommandSharePhotoScript.release();
        releaseSystemCoreLeak();

        mJavascriptExecutor.clear();
        super.destroy();
    }

    /**
     * 执行js代码
     */
    public void executeJavascript(String strJavaScript) {
        executeJavascript(strJavaScript, null);
    }

    /**
     * 执行js代码
     */
    public void executeJavascript(String stringJs, StringValueCallback javascriptCallback) {
        // With a callback, the executor runs the script and delivers its result. Without one, the
        // script is sent as a javascript: URL and no result comes back; for example "foo()"
        // becomes loadUrl("javascript:foo()").
        WebUtils.logD(TAG, "executeJavascript: " + stringJs);

        if (javascriptCallback != null) {
            mJavascriptExecutor.executeJavascript(this, stringJs, javascriptCallback);
        } else {
            this.loadUrl("javascript:" + stringJs);
        }
    }

    public CommonWebViewListener getCommonWebViewListener() {
        return mWebViewListener;
    }

    public DownloadApkListener getDownloadApkListener() {
        return mDownloadApkListener;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public Map<String, String> getExtraJsInitParams() {
        return mExtraJsInitParams;
    }

    public WebViewHost getMTCommandScriptListener() {
        return mSchemeListener;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getWebCoreDes() {
        // Returns SYSTEM when no X5 extension is present; otherwise it returns a fixed prefix
        // followed by the core version that QbSdk reports.
        if (isSystemCore()) {
            return "SYSTEM";
        } else {
            return "TBS-X5_43606_" + QbSdk.getTbsVersion(getContext());
        }
    }

    public String getWebLanguage() {
        return WebUtils.getLanguage();
    }

    public ScriptHandler getWebPageLogEventListener() {
        return mWebPageLogEventListener;
    }

    public LoadStateListener getWebPageTimeEventListener() {
        return mWebPageTimeEventListener;
    }

    /**
     * 初始化user agent
     */
    protected void initUserAgent(WebSettings settings) {
        // Appends a space and the WebUtils suffix, built with the current language, to the
        // engine's default agent, so the default string stays at the front, for example
        // "Mozilla/5.0 ... <suffix>".
        String ua = settings.getUserAgentString();

        StringBuilder uaBuilder = new StringBuilder();

        uaBuilder.append(ua);
        uaBuilder.append(" ");

        uaBuilder.append(WebUtils.getUserAgentSuffix(getContext(), getWebLanguage()));

        String newUa = uaBuilder.toString();
        settings.setUserAgentString(newUa);
        WebUtils.logI(TAG, "current userAgent is:" + newUa);
    }

    /**
     * 初始化WebSettings
     */
    protected void initWebSettings(WebSettings settings) {
        // Has its own try with an empty catch, so a failure to enable JavaScript does not skip the
        // settings below.
        try {
            settings.setJavaScriptEnabled(true);
        } catch (Exception e) {
        }

        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);

        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDisplayZoomControls(false);
        // Fixes text zoom at 100 percent.
        settings.setTextZoom(100);

        settings.setAppCacheEnabled(true);
        // Checked once, at construction. When offline, pages come from the cache when it has them;
        // when online, the default cache mode is left in place.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Mixed content is relaxed only on the system core from Lollipop on, using the platform
        // constant; the X5 core keeps its own default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isSystemCore()) {
                settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media start without a user gesture on API 17 and later.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Stops pages loaded from file URLs from reading other files or other origins, even
            // though file access itself is enabled above.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
    }

    /**
     * True only for an Activity that is neither finishing nor, on API 17 and later, destroyed. Any
     * other context, such as the application context, gives false, which blocks both requestImpl
     * and the uncompress callback.
     */
    protected boolean isActivityContext() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            if (activity.isFinishing()) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean isCanDownloadApk() {
        return mIsCanDownloadApk;
    }

    public boolean isPause() {
        return mIsPause;
    }

    public boolean isSystemCore() {
        // A missing X5 extension means the engine is running on the system WebView.
        return getX5WebViewExtension() == null;
    }

    @Override
    public void loadUrl(String url) {
        // Catches any exception so that callers such as requestImpl and executeJavascript never
        // see a throw from loading.
        try {
            WebUtils.logD(TAG, "loadUrl : " + url);
            super.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        try {
            WebUtils.logD(TAG, "loadUrl : " + url + "\nheaders : " + additionalHttpHeaders);
            super.loadUrl(url, additionalHttpHeaders);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host must forward its own onActivityResult here, and the call is passed unchanged to
        // the chrome client.
        if (mWebChromeClient != null) {
            WebUtils.logD(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
            mWebChromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // Builds the default menu first, then adds the save-image item on top of it.
        super.onCreateContextMenu(menu);

        showSaveImageMenu(menu);
    }

    @Override
    public void onPause() {
        WebUtils.logD(TAG, "onPause");

        // The flag is set before super.onPause and cleared after super.onResume, so isPause reads
        // true for the whole of both calls.
        mIsPause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        WebUtils.logD(TAG, "onResume");

        super.onResume();
        mIsPause = false;
        // The first resume only clears mIsFirstOnResume. Each later resume injects the resume
        // script unless ScriptDispatcher reports it as a rapid repeat.
        if (!mIsFirstOnResume) {
            String onResumeScript = JavaScriptFactory.getOnResumeScript();
            if (!ScriptDispatcher.isRapidRepeat(onResumeScript)) {
                executeJavascript(onResumeScript);
            }
        } else {
            mIsFirstOnResume = false;
        }
    }

    @Override
    public void onWebViewModularUncompressStatusChange(
            final int uncompressStatus, final boolean clearCache) {
        // Drops the status when the context is no longer a live Activity, and also because the
        // cast below needs an Activity.
        if (!isActivityContext()) {
            return;
        }

        final Activity activity = (Activity) getContext();
        // The callback comes from the asynchronous unzip, so the work is posted to the UI thread
        // before it touches the view or the listeners.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Unknown status codes are ignored. Zipping shows loading (true), while failure
                // and success both hide it (false).
                switch (uncompressStatus) {
                    // 解压中
                    case 1003:
                        WebUtils.logD(TAG, "MODULAR_UNCOMPRESS_ZIPPING");
                        if (mSchemeListener != null) {
                            mSchemeListener.onWebViewLoadingStateChanged(
                                    getContext(), true);
                        }
                        break;

                    // 解压失败
                    case 1005:
                        WebUtils.logE(TAG, "MODULAR_UNCOMPRESS_FAILED");
                        if (mSchemeListener != null) {
                            mSchemeListener.onWebViewLoadingStateChanged(
                                    getContext(), false);
                        }
                        break;

                    // 解压成功
                    case 1004:
                        WebUtils.logI(TAG, "MODULAR_UNCOMPRESS_SUCCESS");
                        // Starts the stored load with the clearCache flag passed from the unzip;
                        // requestImpl checks the Activity again before loading.
                        requestImpl(clearCache);
                        if (mSchemeListener != null) {
                            mSchemeListener.onWebViewLoadingStateChanged(
                                    getContext(), false);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

    }

    /**
     * 释放系统内核leak
     */
    protected void releaseSystemCoreLeak() {
        try {
            // Children are removed and the view is detached from its parent for both cores; only
            // the reflection step below is limited to the system core.
            removeAllViews();
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }

            if (!isSystemCore()) {
                return;
            }

            AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            // Reads AccessibilityManager's private listener collection by reflection and clears
            // all of it, whether it is a List or a Map. getDeclaredField throws when the field is
            // absent, and the catch turns that into a warning.
            Field field = manager.getClass().getDeclaredField(
                    "mAccessibilityStateChangeListeners");
            if (field != null) {
                field.setAccessible(true);
                Object object = field.get(manager);
                if (object != null) {
                    if (object instanceof List) {
                        List listeners = (List) object;
                        listeners.clear();
                    } else if (object instanceof Map) {
                        Map listeners = (Map) object;
                        listeners.clear();
                    }
                }
            }
        } catch (Exception e) {
            WebUtils.logW(TAG, "releaseSystemCoreLeak interrupt\n" + e.toString());
        }
    }

    @Override
    public void reload() {
        // Does nothing when offline.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            String url = getUrl();

            // On the system core with a real URL, it reloads by loading the current URL again. A
            // null, empty or literal "null" URL, or the X5 core, falls back to the engine's own
            // reload.
            if (isSystemCore() && !TextUtils.isEmpty(url) && !"null".equals(url)) {
                loadUrl(url);
            } else {
                super.reload();
            }
        }
    }

    /**
     * 初始化webview，加载h5页面
     */
    public void request(String uri) {
        request(uri, null, null, null, null);
    }

    /**
     * 初始化webview，加载h5页面
     */
    public void request(String uri, String zipUrl, String modularVersion,
                        String extraData) {
        request(uri, zipUrl, modularVersion, extraData, null);
    }

    /**
     * 初始化webview，加载h5页面；zipUrl不为空时先解压模块再加载
     */
    public void request(String uri, String zipUrl, String modularVersion,
                        String extraData, Map<String, String> extraJsInitParams) {
        // The fields are stored even when uri is empty, so a blank request still overwrites
        // earlier extra data and parameters but loads nothing.
        mRedirectUrl = uri;
        mExtraData = extraData;
        mExtraJsInitParams = extraJsInitParams;
        if (!TextUtils.isEmpty(mRedirectUrl)) {
            // With a zip URL, loading waits for the successful uncompress callback; without one,
            // it loads at once and keeps the cache.
            if (!TextUtils.isEmpty(zipUrl)) {
                WebH5ModularUtils.uncompressModularAsync(zipUrl, modularVersion,
                        this);
            } else {
                requestImpl(false);
            }
        }
    }

    /**
     * 初始化webview，加载h5页面
     */
    public void request(String redirectUrl, Map<String, String> extraJsInitParams) {
        request(redirectUrl, null, null, null, extraJsInitParams);
    }

    public void setCommonWebViewListener(
            CommonWebViewListener webViewListener) {
        mWebViewListener = webViewListener;
    }

    public void setDownloadApkListener(DownloadApkListener downloadApkListener) {
        mDownloadApkListener = downloadApkListener;
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        // On the X5 core only true is ignored; false is still passed through to the parent.
        if (!isSystemCore() && enabled) {
            WebUtils.logW(TAG,
                    "X5 CORE can not call webview.setDrawingCacheEnabled(true). Ignore this invoke.");
        } else {
            super.setDrawingCacheEnabled(enabled);
        }
    }

    public void setIsCanDownloadApk(boolean isCanDownload) {
        mIsCanDownloadApk = isCanDownload;
    }

    public void setIsCanSaveImageOnLongPress(boolean IsCanSaveImageOnLongPress) {
        mIsCanSaveImageOnLongPress = IsCanSaveImageOnLongPress;
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        // On the X5 core every layer-type call is ignored with a warning.
        if (isSystemCore()) {
            super.setLayerType(layerType, paint);
        } else {
            WebUtils.logW(TAG,
                    "X5 CORE can not call webview.setLayerType(). Ignore this invoke.");
        }
    }

    public void setMTCommandScriptListener(WebViewHost schemeListener) {
        mSchemeListener = schemeListener;
    }

    @Deprecated
    public void setUseCompatibleMode(boolean compatibleMode) {
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Rejects any other client type with IllegalArgumentException, because onActivityResult
        // forwards to this type. The field and back-reference are set before the engine receives
        // the client.
        if (!(client instanceof CommonWebChromeClient)) {
            throw new IllegalArgumentException(
                    "client must instanceof CommonWebChromeClient");
        }

        mWebChromeClient = (CommonWebChromeClient) client;
        mWebChromeClient.setCommonWebView(this);
        super.setWebChromeClient(client);
    }

    public void setWebPageLogEventListener(
            ScriptHandler webPageLogEventListener) {
        mWebPageLogEventListener = webPageLogEventListener;
    }

    public void setWebPageTimeEventListener(
            LoadStateListener webPageTimeEventListener) {
        mWebPageTimeEventListener = webPageTimeEventListener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Accepts only CommonWebViewClient and throws IllegalArgumentException for anything else.
        // The field and back-reference are set before the engine receives the client.
        if (!(client instanceof CommonWebViewClient)) {
            throw new IllegalArgumentException(
                    "client must instanceof CommonWebViewClient");
        }

        mWebViewClient = (CommonWebViewClient) client;
        mWebViewClient.setCommonWebView(this);
        super.setWebViewClient(client);
    }

}
