/*
 * Holds the process-wide state and entry points of the printing module: init wires up activity
 * tracking, APM reporting, optional DNS, the web view environment, storage folders and ad
 * prefetching, and must run before the many static getters that forward to the stored
 * MeiYinInitializer. The ad flow goes from getAdWebView through onAdDownloaded to loadAdWebView,
 * which fills a one-entry parameter cache shared with preloadAdData and later dropped by
 * clearCacheParamsIfNeeded. Lifecycle callbacks keep the activity list, the intent map and the
 * started counter that clearTask, getTopActivityIntent and isAppForeground read. Two nested
 * listeners handle the ad web view's script calls and host requests, ImageConfig holds the
 * selected print images, and Ad declares the ad callback types.
 */
package com.renvozo.meiyin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.renvozo.core.JNIConfig;
import com.renvozo.core.MteApplication;
import com.renvozo.dns.FastdnsManager;
import com.renvozo.dns.FastdnsWrapper;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.MTFastdns;
import com.renvozo.library.optimus.apm.Apm;
import com.renvozo.library.optimus.apm.ApmConfig;
import com.renvozo.library.optimus.apm.ApmOptions;
import com.renvozo.library.optimus.apm.util.ApmLog;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.library.util.locale.LocaleUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.app.template.TemplateUtil;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.app.web.model.FloatingAdManager;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.event.LoginSuccessEvent;
import com.renvozo.meiyin.event.LogoutEvent;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.CommonHeader;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.AdUtil;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.CustomerServerUtil;
import com.renvozo.meiyin.util.NetUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.function.Consumer;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.webview.callback.DefaultWebViewListener;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.JavaScriptFactory;
import com.renvozo.webview.mtscript.RequestConfig;
import com.renvozo.webview.mtscript.WebH5Config;
import com.renvozo.webview.mtscript.WebViewParams;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMeiYin {

    /**
     * Preference keys kept in PREF_TABLE; the APM close and Wi-Fi-only flags are read on every
     * apmUploadAsync call, and each flag defaults to false when it was never stored.
     */
    public static final String PREF_KEY_APM_CLOSE = "apm_close";
    public static final String PREF_KEY_APM_ONLY_ON_WIFI = "apm_only_on_wifi";
    public static final String PREF_KEY_PULL_CONFIG_TIME = "pull_config_time";
    public static final String PREF_KEY_CLOSE_CUSTOMER_SERVICE = "close_customer_service";

    private static final String TAG = "MeiYinConfig";
    /** apm上传的log类型 */
    private static final String APM_LOG_TYPE = "meiyin";
    // 入口ID有效期：15天
    private static final String PREF_KEY_ENTRANCE_ID = "entrance_id";
    /**
     * Stores the wall-clock millis at which the entrance id was last set, not an expiry time;
     * addEntranceParamIfNeeded adds the 15-day window on read.
     */
    private static final String PREF_KEY_VALIDITY = "validity";

    public static final String PREF_TABLE = "meiyin_table_name";
    public static final String PREF_KEY_CONFIG = "meiyin_config";

    /** 是否打印log */
    private static boolean DEG = isDebug();
    /**
     * Set by init and read by initJNI, getApplication and the lifecycle registration; it stays
     * null until init runs, and initJNI does nothing while it is null.
     */
    private static Application sApplication;
    private static MeiYinInitializer sInitializer;
    /**
     * Guards initJNI so the native setup runs at most once per process; it is set only after both
     * native init calls return.
     */
    private static boolean sIsInitializedJNI = false;
    /**
     * Weak references to live activities of this module in creation order, created lazily by
     * pushActivity; weak so a tracked activity can still be collected if its destroy callback
     * never arrives.
     */
    private static List<WeakReference<Activity>> sActivityWeakRefs;
    /** 美印Activity启动时的Intent，按创建顺序排列 */
    private static final LinkedHashMap<Integer, Intent> sIntentList = new LinkedHashMap<>();
    /**
     * Counts started minus stopped activities of the whole application, not only this module's; a
     * value above zero is read as foreground by isAppForeground.
     */
    private static int sStartedActivityCount;
    /**
     * Set when the ad page opens an in-module scheme link and reset to null by onHomeCreate, so it
     * carries the cloud effect of the ad that led into the module.
     */
    public static MeiYin.Ad.CloudEffect sCloudEffectConfig;
    private static ImageConfig sImageConfig = new ImageConfig();
    /**
     * One-entry cache of the web parameters built for the last photo; volatile because
     * loadAdWebView fills it on a worker thread while clearCacheParamsIfNeeded reads it on the
     * main thread.
     */
    private static volatile Map<String,String> sCacheParams;
    private static Apm sMeiYinApm;

    /**
     * Stores the application and initializer first, because the lifecycle registration and isDebug
     * depend on them; DEG is read again here because its class-load value was computed while
     * sInitializer was still null, which isDebug treats as debug. The interval counter only
     * numbers the debug trace lines so the slow step can be spotted. Steps run in a fixed order:
     * tracking, APM, optional DNS, web environment, folders, cache clearing, customer service, ads
     * and the guide dialog.
     */
    public static void init(Application application, final MeiYinInitializer initializer, boolean isPreLaunchMtDiy, boolean initFastDns) {
        sApplication = application;

        int interval = 0;

        sInitializer = initializer;
        DEG = isDebug();

        // 初始化1：注册Activity生命周期回调，用于跟踪美图印的Activity。
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        registerActivityLifecycleCallbacks();

        // 初始化2：初始化APM
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        Apm.Builder builder = new Apm.Builder(application);
        final ApmConfig config = new ApmConfig("YOUR_APM_APP_KEY", "YOUR_APM_PUBLIC_KEY", "YOUR_APM_SECRET");
        builder.config(config);
        // Uploads are built to run on any network; the Wi-Fi-only choice is applied per call in
        // apmUploadAsync through a stored preference instead.
        sMeiYinApm = builder.uploadOnlyOnWifi(false).build();
        final ApmOptions options = sMeiYinApm.getOptions();
        // The test flag and channel come from the host's initializer, so debug hosts send their
        // APM data marked as test.
        options.setTest(initializer.isDebug());
        options.setSid(1);
        options.setChannel(initializer.getChannel());
        if (initializer.isDebug()) {
            ApmLog.enable();
        }

        // 初始化3：初始化DNS解析
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        // DNS setup is optional because the host app may already run its own resolver.
        if (initFastDns) {
            initFastDns(application, initializer);
            if (DEG) {
                TraceLog.d("MeiYinConfig:interval", (++interval) + "");
            }
        }

        // 初始化：网页环境（X5内核、softid、测试环境、美印网页的JS接口白名单）
        CommonWebView.setSoftId(initializer.getSoftId());
        CommonWebView.setIsForTest(initializer.isDebug());
        final ArrayList<String> hostWhiteList = new ArrayList<>();
        hostWhiteList.add(Uri.parse(ConstantWeb.getSharePrefix()).getHost());
        CommonWebView.setExtraHostWhiteList(hostWhiteList);
        CommonWebView.initEnvironment(application);

        // 初始化4：创建美图印的文件目录
        SDCardUtil.prepareMeiYinAllDirs();

        // 初始化5：准备应用内部存储目录
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        StorageUtil.prepareFilesDirs();

        // 初始化6：清理SDCard中的旧临时图片
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        SDCardUtil.clearCacheImage();

        // 初始化7：联系客服库
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        CustomerServerUtil.init(application);

        // 初始化8：拉取广告
        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
        // The ad JSON is pulled at startup only for debug builds or when the host package name
        // equals this one literal; every other host skips the pull here and relies on getAdWebView
        // to pull on demand.
        if (!DEG && !"com.mt.mtxx.mtxx".equals(application.getPackageName())) {
            if (DEG) {
                TraceLog.d("MeiYinConfig:interval", (++interval) + "");
            }
        } else {
            // 主动拉广告JSON文件
            AdUtil.pullNewAdIfNeeded(null);

            if (DEG) {
                TraceLog.d("MeiYinConfig:interval", (++interval) + "");
            }
        }

        // 初始化9：拉取Launcher引导对话框
        Launcher.pullGuideDialogData();

        if (DEG) {
            TraceLog.d("MeiYinConfig:interval", (++interval) + "");
        }
    }

    /**
     * Returns true when the current process name equals the package name; it also returns true
     * when the name cannot be found or the lookup throws, so an unknown process is treated as the
     * main one.
     */
    public static boolean isAppMainProcess(Application application) {
        boolean retValue = true;
        try {
            final int pid = android.os.Process.myPid();
            final String proName = getAppNameByPID(application, pid);
            if (!TextUtils.isEmpty(proName)) {
                retValue = TextUtils.equals(application.getPackageName(), proName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retValue;
    }

    /**
     * Scans the running processes for the given pid and returns its process name, or an empty
     * string when the service is missing or no entry matches.
     */
    private static String getAppNameByPID(Context context, int pid){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    String pkgName = appProcess.processName;
                    if (DEG) {
                        TraceLog.d(TAG, "processName=" + pkgName);
                    }
                    return pkgName;
                }
            }
        }

        return "";
    }

    /**
     * Starts the DNS manager with an empty first argument, turns on verbose logging and
     * long-lookup warnings only for debug hosts, and logs whether the Java-side injection worked;
     * afterwards it tells the wrapper, when one exists, that the web view is loaded.
     */
    private static void initFastDns(final Application application, final MeiYinInitializer initializer) {
        FastdnsManager.init(application, "", initializer.isDebug(), new FastdnsManager.InitCallback() {

            @Override
            public void onMTFastdnsBuild(MTFastdns.Builder builder) {
                builder.debugLoggingEnable(initializer.isDebug());
                if (initializer.isDebug()) {
                    builder.warnLongTimeDns();
                }
            }

            @Override
            public void onStartWorkFinished(Fastdns.InjectResult result) {
                if (result.javaInjected) {
                    if (DEG) {
                        TraceLog.i("MeiYinConfig:dns", "美图FastDNS接入成功:)");
                    }
                } else {
                    if (DEG) {
                        TraceLog.e("MeiYinConfig:dns", "美图FastDNS接入失败:(");
                    }
                }
            }
        });

        final FastdnsWrapper fastDnsConfig = FastdnsManager.getInstance();
        if (fastDnsConfig != null) {
            fastDnsConfig.onWebViewLoaded();
        }
    }

    /**
     * Loads the native engine on first call only; it does nothing before init has set
     * sApplication, and the sketch cache path is handed to the native side as its working folder.
     */
    public static void initJNI() {
        if (!sIsInitializedJNI && sApplication != null) {
            final MteApplication instance = MteApplication.getInstance();
            instance.init(sApplication);
            JNIConfig.instance().ndkInit(sApplication, SDCardUtil.CACHE_PATH_SKETCH);
            sIsInitializedJNI = true;
        }
    }

    public static MeiYinInitializer getInitializer() {
        return sInitializer;
    }

    /**
     * Registers one callback for the whole application: created and destroyed events of this
     * module's activities update the weak list and the intent map keyed by identity hash, while
     * started and stopped events of every activity move the foreground counter.
     */
    private static void registerActivityLifecycleCallbacks() {
        sApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (isMeiyinComponent(activity)) {
                    pushActivity(activity);
                    sIntentList.put(System.identityHashCode(activity), activity.getIntent());
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                sStartedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                sStartedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (isMeiyinComponent(activity)) {
                    popActivity(activity);
                    sIntentList.remove(System.identityHashCode(activity));
                }
            }
        });
    }

    /**
     * ComponentName.toString gives a string holding both package and class name, so a match on
     * either package fragment or on "cmall" anywhere in it counts the activity as part of this
     * module.
     */
    private static boolean isMeiyinComponent(Activity activity) {
        boolean isMeiyinComponent = false;
        if (activity.getComponentName() != null) {
            final String name = activity.getComponentName().toString();
            isMeiyinComponent = name.contains("com.renvozo.meiyin") || name.contains("com.renvozo.diy") || name.contains("cmall");
        }
        return isMeiyinComponent;
    }

    /**
     * True only when the running app's package name equals this module's standalone package.
     */
    public static boolean isMeituDIY() {
        return AppUtils.getPackageName().equals("com.renvozo.diy");
    }

    public static void start(Activity activity) {
        Launcher.launchHome(activity, true);
    }

    /**
     * Loads the ad page for a photo that exists on disk, returning silently otherwise; the
     * callback fires later from the web view listener, not from this method. Three paths: no known
     * ad version pulls the ad data and loads once a version arrives; a version whose folder and
     * page already exist loads at once and still checks for a newer version; a version whose files
     * are missing downloads its zip, or pulls fresh data when no zip URL is known.
     */
    public static void getAdWebView(final Activity activity,
                                    final String photoPath,
                                    final String maskPath,
                                    final boolean isMain,
                                    final int sourcePage,
                                    final MeiYin.Ad.CloudEffect cloudEffectConfig,
                                    final MeiYin.Ad.LoadedCallback callback) {
        if (DEG) {
            TraceLog.d(TAG, "getAdWebView() called with: " +
                    "activity = [" + activity + "], photoPath = [" + photoPath
                    + "], maskPath = [" + maskPath + "], isMain = [" + isMain + "]"
                    + ", cloudEffectConfig = [" + cloudEffectConfig + "]");
        }

        if (TextUtils.isEmpty(photoPath) || !new File(photoPath).exists()) {
            return;
        }

        if (DEG) {
            TraceLog.d("MeiYinConfig:ad_webview:" + isMain, "start");
        }

        // 获取最新的广告版本号。
        final String latestVersion = AdUtil.getLatestVersion();

        if (TextUtils.isEmpty(latestVersion)) {
            if (DEG) {
                TraceLog.d("MeiYinConfig:ad_webview:version:" + isMain, "latestVersion为空");
            }

            AdUtil.pullNewAdIfNeeded(version -> onAdDownloaded(activity, photoPath,
                    maskPath, isMain, sourcePage, cloudEffectConfig, callback,
                    SDCardUtil.getWebAdUnzipFolder(version)));
            return;
        }

        final String originalFolder = SDCardUtil.getWebAdUnzipFolder(latestVersion);
        // The main screen uses index.html and the other screen uses goods.html within the same
        // unzipped version folder.
        final String originalHtml = originalFolder + "/" + (isMain ? "index.html" : "goods.html");
        if (new File(originalFolder).exists() && new File(originalHtml).exists()) {
            // 广告文件已经下载，不需要再主动下载。
            AdUtil.pullNewAdIfNeeded(null);
            onAdDownloaded(activity, photoPath, maskPath, isMain, sourcePage,cloudEffectConfig, callback,
                    originalFolder);

            // 预加载默认模板图片。
            TemplateUtil.preLoadDefaultTemplateImages();

            return;
        }

        final String latestVersionZipUrl = AdUtil.getLatestVersionZipUrl();

        if (TextUtils.isEmpty(latestVersionZipUrl)) {
            AdUtil.pullNewAdIfNeeded(version -> onAdDownloaded(activity, photoPath, maskPath, isMain,
                    sourcePage, cloudEffectConfig, callback, SDCardUtil.getWebAdUnzipFolder(version)));
        } else {
            // 本地无广告文件，下载广告文件，下载完后再加载WebView。
            AdUtil.pullNewAd(latestVersionZipUrl, latestVersion, version -> onAdDownloaded(activity, photoPath,
                    maskPath, isMain, sourcePage, cloudEffectConfig, callback,
                    SDCardUtil.getWebAdUnzipFolder(version)));
        }
    }

    /**
     * Entry point once ad files are on disk; it re-checks the folder and page because the download
     * callback gives only a version, and it quits if the activity is gone or finishing. When
     * called off the main thread it re-posts itself to the UI thread and returns, since the web
     * view is created from the activity there. The photo work is then moved to a worker thread,
     * and the cached parameters for this photo are dropped five seconds later.
     */
    private static void onAdDownloaded(final Activity activity,
                                       final String photoPath, final String maskPath,
                                       final boolean isMain, final int sourcePage,
                                       final MeiYin.Ad.CloudEffect cloudEffectConfig,
                                       final MeiYin.Ad.LoadedCallback callback,
                                       final String h5ModularPath) {
        if (DEG) {
            TraceLog.d("MeiYinConfig:ad_webview",
                    "onAdDownloaded() called with: activity = [" + activity
                            + "], photoPath = [" + photoPath + "], maskPath = [" + maskPath + "], isMain = [" + isMain
                            + "], cloudEffectConfig = [" + cloudEffectConfig + "], callback = [" + callback
                            + "], h5ModularPath = [" + h5ModularPath + "]");
        }

        final File originalHtmlFile = new File(h5ModularPath + "/" + (isMain ? "index.html" : "goods.html"));
        if (activity == null || activity.isFinishing()
                || !new File(h5ModularPath).exists() || !originalHtmlFile.exists()) {
            if (DEG) {
                TraceLog.e("MeiYinConfig:ad_webview", "html文件不存在，直接返回 path=" + (h5ModularPath + "/" + (isMain ? "index.html" : "goods.html")));
            }
            return;
        }

        if (!isOnMainThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAdDownloaded(activity, photoPath, maskPath, isMain, sourcePage, cloudEffectConfig,
                            callback, h5ModularPath);
                }
            });
            return;
        }

        final CommonWebView webView = new CommonWebView(activity);
        webView.setCommonWebViewListener(new MySimpleCommonWebViewListener(isMain, cloudEffectConfig, callback));
        // setting a simple command script interaction
        webView.setMTCommandScriptListener(new CommercialMTCommandScriptListener());

        // Runs the thumbnail decode and base64 work of loadAdWebView off the UI thread; the web
        // view is built before this thread starts so it can be handed in.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadAdWebView(photoPath, maskPath, isMain, cloudEffectConfig != null, sourcePage,
                        webView, h5ModularPath);
            }
        }, "MeiYinConfig-getAdWebView");
        thread.start();

        // 延迟清理该图片对应的缓存参数。
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                clearCacheParamsIfNeeded(photoPath);
            }
        }, 5000);
    }

    /**
     * True only when the calling thread's looper is the main looper; threads without a looper
     * return false.
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Drops the cache only if it still belongs to this photo, comparing with the quote-wrapped
     * form stored by preloadAdData, so a newer photo's cache survives an older photo's delayed
     * clear.
     */
    protected synchronized static void clearCacheParamsIfNeeded(String photoPath) {
        if (sCacheParams != null) {
            final String wrapPhotoPath = "'" + photoPath + "'";
            if (wrapPhotoPath.equals(sCacheParams.get("photoPath"))) {
                sCacheParams = null;
            }
        }
    }

    /**
     * Reuses the cached parameters when they match the photo and, if a mask is given, the mask
     * too; otherwise it builds them with preloadAdData. A null result means the thumbnail could
     * not be read and the page is not requested. The per-call isCloudEffect and sourcePage are put
     * into the map, which may be the shared cache itself, so a later hit sees the values written
     * last. The page is loaded from a file URL into the unzipped folder.
     */
    private static synchronized void loadAdWebView(String photoPath, String maskPath,
                                                   boolean isMain,
                                                   boolean isCloudEffect,
                                                   int sourcePage,
                                                   CommonWebView webView,
                                                   String h5ModularPath) {
        if (DEG) {
            TraceLog.d("MeiYinConfig:ad_webview:",
                    "loadAdWebView() called with: photoPath = [" + photoPath
                    + "], maskPath = [" + maskPath + "], isMain = [" + isMain
                    + "], isCloudEffect = [" + isCloudEffect + "]"
                    + ", h5ModularPath = ["+h5ModularPath+"]");
        }

        Map<String, String> params = null;

        // Cache hit example: cached photoPath "'/a.jpg'" with cullBgMaskPath "'/m.png'"; a call
        // with "/a.jpg" and an empty mask hits, one with mask "/m.png" hits, and one with "/n.png"
        // misses and rebuilds.
        if (sCacheParams != null && ("'" + photoPath + "'").equals(sCacheParams.get("photoPath"))
                && (TextUtils.isEmpty(maskPath) || ("'" + maskPath + "'").equals(sCacheParams.get("cullBgMaskPath")))) {
            if (DEG) {
                TraceLog.d("MeiYinConfig:ad_webview:" + isMain, "hit cache");
            }
            params = sCacheParams;
        } else {
            params = preloadAdData(photoPath, maskPath);
        }

        if (params != null) {
            params.put("isCloudEffect", String.valueOf(isCloudEffect));
            params.put("sourcePage", String.valueOf(sourcePage));
        } else {
            return;
        }

        if (DEG) {
            TraceLog.d("MeiYinConfig:ad_webview:" + isMain, "ready");
        }
        final String url = "file://" + h5ModularPath + "/" + (isMain ? "index.html" : "goods.html");

        webView.request(url, "MtxxShare", null, null, params);
    }

    /**
     * @return if bitmap null, return null.
     */
    public static synchronized Map<String, String> preloadAdData(String photoPath, String maskPath) {
        Map<String, String> params;
        // 命中缓存了，还能用来加载WebView。
        if (sCacheParams != null && ("'" + photoPath + "'").equals(sCacheParams.get("photoPath"))
                && (TextUtils.isEmpty(maskPath) || ("'" + maskPath + "'").equals(sCacheParams.get("cullBgMaskPath")))) {
            params = sCacheParams;
        } else {
            if (DEG) {
                TraceLog.d("MeiYinConfig:ad_webview:", "preloadAdData() called with: photoPath = [" + photoPath + "], maskPath = [" + maskPath + "]");
            }

            params = new HashMap<>();

            // Out-parameters filled by getThumbnailBytes: the array receives width then height,
            // and the one-element array receives the image type.
            int[] imageSize = new int[2];
            String[] outImageType = new String[1];
            final byte[] bitmapBytes = BitmapUtil.getThumbnailBytes(photoPath, imageSize, outImageType);
            if (bitmapBytes == null) {
                if (DEG) {
                    TraceLog.e(TAG, "bitmapBytes == null");
                }
                return null;
            }
            final String s = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            // Only a "jpg" type gives image/jpeg; any other type, including a null one, is labeled
            // image/png, so the string reads like "image/jpeg;base64,...".
            final String suffix = "image/" + ("jpg".equals(outImageType[0]) ? "jpeg" : "png");
            String thumbnail = suffix + ";base64," + s;
            params.put("headers", new Gson().toJson(CommonHeader.getCommonRequestHeader()));
            params.put("thumbnail", "'" + thumbnail + "'");
            params.put("photoPath", "'" + photoPath + "'");
            params.put("photoWidth", String.valueOf(imageSize[0]));
            params.put("photoHeight", String.valueOf(imageSize[1]));

            // 需要将剪裁蒙版也构建出来
            if (!TextUtils.isEmpty(maskPath)) {
                final String comicsBase64String = BitmapUtil.getComicsBase64String(photoPath, maskPath);
                String suffixPng = "image/" + "png";
                String cullBgThumbnail = suffixPng + ";base64," + comicsBase64String;
                params.put("cullBgThumbnail", "'" + cullBgThumbnail + "'");
                params.put("cullBgMaskPath", "'" + maskPath + "'");
            }

            sCacheParams = params;
            if (DEG) {
                TraceLog.d("MeiYinConfig:ad_webview:", "preloadAdData() called end with: photoPath = [" + photoPath + "]");
            }
        }

        return params;
    }

    /**
     * Returns the environment code sent to the web page as istest. Release hosts always get 0; a
     * debug host gets 0 for an empty setting and 1 for null, otherwise the name goes through two
     * switches: "pre" maps to 0 then 1, "beta" maps to 1 then 3, and any other name maps to -1
     * then 2.
     */
    public static int getWebEnvironment() {
        int webEnv = 0;

        // 仅测试包可通过配置切换网页环境：pre和beta。
        if (isDebug()) {
            final String environment = getDebugEnvironment();
            if (!"".equals(environment)) {
                if (environment == null) {
                    webEnv = 1;
                } else {
                    switch (environment) {
                        case "pre":
                            webEnv = 0;
                            break;
                        case "beta":
                            webEnv = 1;
                            break;
                        default:
                            webEnv = -1;
                            break;
                    }
                    switch (webEnv) {
                        case 0:
                            webEnv = 1;
                            break;
                        case 1:
                            webEnv = 3;
                            break;
                        default:
                            webEnv = 2;
                            break;
                    }
                }
            }
        }

        return webEnv;
    }
    /**
     * Skips the login screen when already logged in and fires the success callback right away;
     * otherwise it goes through login. A null callback is allowed on both paths.
     */
    public static void loginTo(final Activity activity, final BaseLoginFinishCallback callback) {
        if (isLogin()) {
            if (callback != null) {
                callback.onLoginSuccess();
            }
        } else {
            login(activity, callback);
        }
    }

    /**
     * Delegates the login screen to the host initializer; on success it reports the login to the
     * server, calls the caller's callback, then posts a sticky event so receivers registered later
     * still see the login.
     */
    public static void login(final Activity activity, final BaseLoginFinishCallback callback) {
        sInitializer.login(activity, new MeiYinInitializer.LoginFinishCallback() {

            @Override
            public void onLoginSuccess() {
                TraceLog.d("MeiYinConfig:login", "onLoginSuccess(): callback=" + callback);
                createMeiYinAccount();
                if (callback != null) {
                    callback.onLoginSuccess();
                }

                // 抛出登录成功事件。
                EventBus.getDefault().postSticky(new LoginSuccessEvent());
            }

            /**
             * 账户信息同步到服务器
             */
            private void createMeiYinAccount() {
                // Fire-and-forget report with no body; the response is read only to log it in
                // debug, and a failure is only printed.
                HttpClientUtil.getInstance().requestPostASync(ConstantApi.getReportLoginUrl(), null, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (DEG) {
                            final ResponseBody body = response.body();
                            if (body != null) {
                                TraceLog.i(TAG, body.string());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Treats a missing initializer as debug, so logging stays on for code that runs before init.
     */
    public static boolean isDebug() {
        return sInitializer == null || sInitializer.isDebug();
    }

    /**
     * These getters forward to the host initializer and need init to have run first, since none of
     * them checks for a null initializer.
     */
    public static String getDebugEnvironment() {
        return sInitializer.getDebugEnvironment();
    }

    public static boolean isBetaEnvironment() {
        // Case-insensitive, so "BETA" or "Beta" also count as the beta environment.
        return "beta".equalsIgnoreCase(sInitializer.getDebugEnvironment());
    }

    public static String getWebDebugHost() {
        return sInitializer.getWebDebugHost();
    }

    public static String getAccessToken() {
        return sInitializer.getAccessToken();
    }

    public static String getClientId() {
        return sInitializer.getClientId();
    }

    public static String getChannel() {
        return sInitializer.getChannel();
    }

    public static String getAppScheme() {
        return sInitializer.getAppScheme();
    }

    public static boolean isLogin() {
        return sInitializer.isLogin();
    }

    /**
     * Logs out in the host app first, then lets the module react to the logout.
     */
    public static void logout() {
        sInitializer.logout();
        MeiYin.onUserLogout();
    }

    public static boolean openCamera(Activity activity, int requestCode) {
        return sInitializer.openCamera(activity, requestCode);
    }

    /**
     * !!! 该方法需要该包下的FileProvider。
     */
    public static void openCameraImpl(Activity activity, final int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 从列表中选择目标相机
        String cameras[] = {"com.android.camera",
                            "com.google.android.GoogleCamera",
                            "com.renvozo.mobile.camera"};

        for (String c : cameras) {
            final List<ResolveInfo> resInfoList = getResolveInfoList(activity, intent, c);
            if (0 < resInfoList.size()) {
                if (DEG) {
                    TraceLog.d(TAG, "打开系统相机: " + c);
                }
                openCameraImpl(activity, requestCode, intent, resInfoList);
                return;
            }
        }

        // 列表中获取不到相机，则打开手机设备默认相机
        final List<ResolveInfo> resInfoList = getResolveInfoList(activity, intent, null);
        if (0 < resInfoList.size()) {
            if (DEG) {
                TraceLog.d(TAG, "打开默认相机");
            }
            openCameraImpl(activity, requestCode, intent, resInfoList);
        }
    }

    /**
     * Sets the package on the shared intent before querying, so the intent passed on to launch
     * keeps the package that matched; a null package removes the restriction again.
     */
    private static List<ResolveInfo> getResolveInfoList(Activity act, Intent intent, String packageName) {
        // 查询目标所有的相机程序
        intent.setPackage(packageName);
        return act.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Creates a content URI through this module's FileProvider authority (the package name plus
     * ".meiyin.provider"), grants read and write on it to each resolved camera, and records the
     * file path in a static field so the result handler can find the photo after the camera
     * returns.
     */
    private static void openCameraImpl(Activity act, int requestCode, Intent intent, List<ResolveInfo> resInfoList) {
        File tmpFile = getCameraOutputTempFile();
        // 使用 FileProvider 代替 Uri.fromFile
        final Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".meiyin.provider", tmpFile);
        // 授权相机程序获取对应 Uri 的读写权限
        for (ResolveInfo resInfo : resInfoList) {
            final String packageName = resInfo.activityInfo.packageName;
            act.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        MeiYinBaseActivity.sCameraPhotoPath = tmpFile.getAbsolutePath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivityForResult(intent, requestCode);
    }


    @NonNull
    public static File getCameraOutputTempFile() {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        final String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        return new File(dir, imageFileName);
    }

    public static void startMainActivity(Activity activity) {
        sInitializer.startMainActivity(activity);
    }

    public static void logEvent(String id) {
        if (DEG) {
            TraceLog.d("MeiYinConfig:log_event", "logEvent() called with: id = [" + id + "]");
        }
        sInitializer.logEvent(id);
    }

    public static void logEvent(String id, Map<String, String> values) {
        if (DEG) {
            TraceLog.d("MeiYinConfig:log_event", "logEvent() called with: id = [" + id + "], values = [" + values + "]");
        }
        sInitializer.logEvent(id, values);
    }

    /**
     * Builds the page-view event parameters: the entrance id only while it is still valid, plus a
     * fixed module version string.
     */
    public static Map<String, String> getShowPageParams() {
        final Map<String, String> params = new HashMap<>();
        addEntranceParamIfNeeded(params, "入口参数");
        params.put("版本", "3.4.2");
        return params;
    }

    /**
     * Wraps a single key and value in a map and sends it through the map overload, which also
     * handles the debug logging.
     */
    public static void logEvent(String id, String key, String value) {
        final Map<String, String> data = new ArrayMap<>();
        data.put(key, value);
        logEvent(id, data);
    }

    public static Application getApplication() {
        return sApplication;
    }

    /**
     * Ignores empty ids so a valid stored id is not wiped; each non-empty call also restarts the
     * 15-day window.
     */
    public static void setEntranceId(String entranceId) {
        if (!TextUtils.isEmpty(entranceId)) {
            SpUtils.putString(PREF_TABLE, PREF_KEY_ENTRANCE_ID, entranceId);
            SpUtils.putLong(PREF_TABLE, PREF_KEY_VALIDITY, System.currentTimeMillis());
        }
    }

    public static ImageConfig getImageConfig() {
        return sImageConfig;
    }

    public static long getUserId() {
        return sInitializer.getUserId();
    }

    /**
     * Skips the upload when the stored close flag is set, or when the Wi-Fi-only flag is set and
     * the network type is not "WIFI"; otherwise it adds client id, module version, app version,
     * language, time in seconds and user id to the caller's JSON object before sending. If adding
     * a field fails, the upload still goes ahead with the fields added so far.
     */
    public static void apmUploadAsync(JSONObject data) {
        if (DEG) {
            TraceLog.d2(TAG, "apmUploadAsync() called with: data = " + data);
        }

        boolean apmClose = SpUtils.getBoolean(BaseMeiYin.PREF_TABLE, BaseMeiYin.PREF_KEY_APM_CLOSE, false);
        if (apmClose) {
            return;
        }
        // 设置仅在Wifi环境下才允许APM向服务器发送数据：默认不开启
        boolean onlyWifi = SpUtils.getBoolean(BaseMeiYin.PREF_TABLE, BaseMeiYin.PREF_KEY_APM_ONLY_ON_WIFI, false);
        if (onlyWifi && !"WIFI".equalsIgnoreCase(NetUtil.getNetworkType())) {
            return;
        }

        try {
            data.put("meiyin_client_id", BaseMeiYin.getClientId());
            data.put("meiyin_sdk_version", "3.4.2");
            data.put("meiyin_app_version", AppUtils.getVersionName());
            // Language types 1, 2, 4 and 5 map to simplified Chinese, traditional Chinese, Korean
            // and Japanese; every other value, including 3, is reported as English.
            switch (LocaleUtils.getLanguageType()) {
                case 1:
                    data.put("meiyin_language", "zh-Hans");
                    break;
                case 2:
                    data.put("meiyin_language", "zh-Hant");
                    break;
                case 4:
                    data.put("meiyin_language", "ko");
                    break;
                case 5:
                    data.put("meiyin_language", "ja");
                    break;
                default:
                    data.put("meiyin_language", "en");
                    break;
            }
            data.put("meiyin_time", System.currentTimeMillis() / 1000);
            data.put("meiyin_uid", BaseMeiYin.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sMeiYinApm.uploadAsync(APM_LOG_TYPE, data, null, null);
    }

    /**
     * Adds the stored entrance id under the given key only while less than 15 days have passed
     * since it was set, computed in long millis as 1,296,000,000 ms; for example an id set 10 days
     * ago is added and one set 16 days ago is not. Nothing is added when no id is stored.
     */
    public static void addEntranceParamIfNeeded(Map<String, String> params, String key) {
        final String entranceId = BaseMeiYin.getEntranceId();
        if (!TextUtils.isEmpty(entranceId)) {
            final long validity = SpUtils.getLong(PREF_TABLE, PREF_KEY_VALIDITY, 0l);
            if (System.currentTimeMillis() - validity < 15l * 24 * 60 * 60 * 1000) {
                params.put(key, entranceId);
            }
        }
    }

    public static String getEntranceId() {
        return SpUtils.getString(PREF_TABLE, PREF_KEY_ENTRANCE_ID, "");
    }

    /**
     * Creates the list on first use; it appends in creation order, so the last entry is the newest
     * tracked activity.
     */
    private static void pushActivity(Activity activity) {
        if (sActivityWeakRefs == null) {
            sActivityWeakRefs = new ArrayList<>();
        }
        sActivityWeakRefs.add(new WeakReference<>(activity));
    }

    /**
     * Returns true only when the topmost task holds exactly one activity; a missing service, an
     * empty task list or any exception gives false.
     */
    public static boolean isFirstActivity(@NonNull Activity activity) {
        try {
            final ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                final List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(2);
                if (runningTasks != null && !runningTasks.isEmpty()) {
                    final ActivityManager.RunningTaskInfo taskInfo = runningTasks.get(0);
                    return taskInfo.numActivities == 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts tracked references, including any whose activity has already been collected but not
     * yet removed.
     */
    public static int getActivityCount() {
        return sActivityWeakRefs != null ? sActivityWeakRefs.size() : 0;
    }


    /**
     * Searches from the newest entry backwards and removes only the first reference that points to
     * this very activity, so one destroy removes exactly one entry.
     */
    private static void popActivity(Activity activity) {
        if (sActivityWeakRefs == null || activity == null) {
            return;
        }
        for (int i = sActivityWeakRefs.size() - 1; i >= 0; --i) {
            if (sActivityWeakRefs.get(i).get() == activity) {
                sActivityWeakRefs.remove(i);
                break;
            }
        }
    }

    /**
     * Finishes every tracked activity that is still alive and not already finishing, then empties
     * the list at once rather than waiting for each destroy callback; the intent map is left as it
     * is.
     */
    public static void clearTask() {
        if (sActivityWeakRefs != null) {
            for (WeakReference<Activity> activityWeakReference : sActivityWeakRefs) {
                Activity act = activityWeakReference.get();
                if (act != null && !act.isFinishing()) {
                    act.finish();
                }
            }
            sActivityWeakRefs.clear();
        }
    }

    /**
     * Runs when the home screen is created: requests the floating ad, asks the media scanner to
     * refresh DCIM, and resets the cloud effect carried in from an ad. The page-view event below
     * compares two fixed literals, so as written it is never logged.
     */
    public static void onHomeCreate(Activity activity, Consumer<Dialog> onPreAdDialogDismiss) {
        // 请求浮窗广告。
        final FloatingAdManager adManager = new FloatingAdManager(activity);
        adManager.checkRequestAd(null, onPreAdDialogDismiss);

        updateCameraMediaFolder(activity);

        sCloudEffectConfig = null;

        if (TextUtils.equals("sdk", "app")) {
            logEvent("meiyin_homepage_view", getShowPageParams());
        }
    }

    /**
     * Sends two broadcasts for the DCIM folder so gallery apps pick up new photos; any exception,
     * for example one the platform raises for these broadcasts, is caught and printed.
     */
    public static void updateCameraMediaFolder(Context context) {
        try {
            // 手动通知系统更新相册目录
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))));
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the file into the media store using raw column names with a MIME type from the
     * file's image type, then asks the scanner to index the file; it returns the new row's URI,
     * which may be null when the insert fails.
     */
    public static Uri addImageToGallery(Context context, final String filePath) {
        ContentValues values = new ContentValues(2);
        values.put("mime_type", "image/" + BitmapUtil.getImageType(filePath));
        values.put("_data", filePath);

        Uri imageFileUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));

        return imageFileUri;
    }

    public static boolean isAppForeground() {
        return sStartedActivityCount > 0;
    }

    /**
     * Walks the insertion-ordered map to its last value, so it returns the intent of the most
     * recently created module activity still alive, or null when none is tracked.
     */
    public static Intent getTopActivityIntent() {
        Intent topIntent = null;
        for (Intent intent : sIntentList.values()) {
            topIntent = intent;
        }
        return topIntent;
    }

    /**
     * Only clears the saved intents; the weak activity list is left untouched.
     */
    public static void clearIntentList() {
        sIntentList.clear();
    }

    public static void onUserLogout() {
        // 抛出登出事件。
        EventBus.getDefault().postSticky(new LogoutEvent());
    }

    public static String getGid() {
        return sInitializer.getGid();
    }

    /**
     * Handles one ad web view: injects the bridge and init scripts, routes scheme calls, and
     * reports the ad as loaded to the caller's callback. Each instance belongs to one web view, so
     * adLoaded limits the loaded callback to once per view.
     */
    private static class MySimpleCommonWebViewListener extends DefaultWebViewListener {

        boolean adLoaded;

        private final boolean mIsMain;
        private final MeiYin.Ad.CloudEffect mCloudEffectConfig;
        private final MeiYin.Ad.LoadedCallback mCallback;

        public MySimpleCommonWebViewListener(boolean isMain, MeiYin.Ad.CloudEffect cloudEffectConfig,
                                             MeiYin.Ad.LoadedCallback callback) {
            mIsMain = isMain;
            mCloudEffectConfig = cloudEffectConfig;
            mCallback = callback;
        }

        /**
         * Loads the bridge script first so the page's script object exists, then sends the init
         * event only for URLs the modular utility allows, such as the local ad pages; returning
         * true reports the init as handled here.
         */
        @Override
        public boolean onInterruptInitJavaScript(CommonWebView webView) {
            // 页面加载完后，注册JS接口，接受H5的回调。
            webView.loadUrl(JavaScriptFactory.getBridgeScript());
            // 本地html
            if (WebH5ModularUtils.isUrlAllowed(webView.getUrl())) {
                String dispatchJS = createInitDispatchJS(webView);
                webView.loadUrl(dispatchJS);
            }
            return true;
        }

        @Override
        public boolean onInterruptExecuteScript(CommonWebView webView, Uri uri) {
            if (DEG) {
                TraceLog.d("MeiYinConfig:ad_webview:" + mIsMain, "onInterruptExecuteScript(): uri = [" + uri + "]");
            }
            boolean result = false;
            String scheme = uri.getScheme();
            if ("meiyin".equalsIgnoreCase(scheme)) {
                // meiyin://进行美图印的跳转
                if (SchemeUtil.handleUri((Activity) webView.getContext(), uri)) {
                    result = true;
                    BaseMeiYin.sCloudEffectConfig = mCloudEffectConfig;
                } else {
                    String host = uri.getHost();
                    switch (host) {
                        case "loadFinish":
                            if (DEG) {
                                TraceLog.d("MeiYinConfig:ad_webview:" + mIsMain, "loadFinish()");
                            }

                            // 判断广告图片是否加载完了，调用回调，通知业务方。
                            String position = uri.getQueryParameter("position");

                            if (!TextUtils.isEmpty(position) && position.startsWith("mtxx_ad")) {
                                if (!adLoaded) {
                                    adLoaded = true;
                                    mCallback.onAdLoaded(webView);
                                }

                                // Ratio example: "0.75" calls onRatioChange(0.75); "Infinity", an
                                // empty value, text that does not parse (left at -1.0) or a
                                // negative number is ignored.
                                String ratio = uri.getQueryParameter("ratio");
                                if (!TextUtils.isEmpty(ratio) && !"Infinity".equalsIgnoreCase(ratio)) {
                                    double ratioValue = -1.0;
                                    try {
                                        ratioValue = Double.parseDouble(ratio);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (ratioValue >= 0) {
                                        mCallback.onRatioChange(ratioValue);
                                    }
                                }

                                result = true;
                            }
                            break;
                    }
                }
            }
            return result;
        }

        @Override
        public void onPageSuccess(WebView webView, String url) {
            super.onPageSuccess(webView, url);
            if (DEG) {
                TraceLog.d("MeiYinConfig:ad_webview:" + mIsMain, "onPageSuccess()");
            }
        }

        /**
         * Builds a javascript: URL calling MTJs.dispatchEvent('_init_', {...}) with screen width,
         * app version, language, environment code, platform 2, device model, RAM and low-end flag,
         * soft id and developer flag. Extra data goes in as "data" raw, then the view's own init
         * parameters, then the global ones; values are inserted as they are, so string values must
         * already carry their quotes, and empty ones become ''. For example key "a" with value ""
         * adds ", a:''".
         */
        private String createInitDispatchJS(String javaScriptInfo, Map<String, String> extraJsInitParams,
                                            String webLanguage) {

            StringBuilder dispatchJS = new StringBuilder();

            dispatchJS.append("javascript:MTJs.dispatchEvent('_init_', {");
            dispatchJS.append("width:").append(WebH5ModularUtils.getScreenWidthDp());
            String appVersion;
            // Prefers the host app's version name recorded in the common header and falls back to
            // this package's own version name when it is empty.
            if (!TextUtils.isEmpty(CommonHeader.sHostAppVersionName)) {
                appVersion = CommonHeader.sHostAppVersionName;
            } else {
                appVersion = AppUtils.getVersionName();
            }
            dispatchJS.append(", appVersion: '").append(appVersion).append("'");
            dispatchJS.append(", language: '").append(webLanguage).append("'");
            dispatchJS.append(", istest:").append(BaseMeiYin.getWebEnvironment());
            dispatchJS.append(", platform:").append(2);

            String model = DeviceUtils.getDeviceMode();
            dispatchJS.append(", device:").append("'").append(model).append("'");

            int ram = WebH5ModularUtils.getTotalMemoryMb();
            dispatchJS.append(", ram:").append(ram);
            dispatchJS.append(", lowMachine:").append(WebH5ModularUtils.isLowEndDevice(ram) ? "true" : "false");
            dispatchJS.append(", softid:").append(CommonWebView.getSoftId());

            boolean isForDeveloper = CommonWebView.getIsForDeveloper();
            dispatchJS.append(", h5debug:").append(isForDeveloper ? "true" : "false");

            //扩展字段
            if (!TextUtils.isEmpty(javaScriptInfo)) {
                dispatchJS.append(", data: ").append(javaScriptInfo);
            }

            if (extraJsInitParams != null && extraJsInitParams.size() > 0) {
                for (Map.Entry<String, String> entry : extraJsInitParams.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (TextUtils.isEmpty(value)) {
                        value = "''";
                    }

                    dispatchJS.append(", ").append(key).append(":").append(value);
                }
            }

            WebH5Config webH5Config = CommonWebView.getWebH5Config();
            if (webH5Config != null) {
                HashMap<String, String> params = webH5Config.getJsInitParams();
                if (params != null && params.size() > 0) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (TextUtils.isEmpty(value)) {
                            value = "''";
                        }

                        dispatchJS.append(", ").append(key).append(":").append(value);
                    }
                }
            }
            dispatchJS.append("});");
            return dispatchJS.toString();
        }

        /**
         * Reads the extra data, init parameters and language from the web view itself and passes
         * them to the builder above.
         */
        private String createInitDispatchJS(CommonWebView webView) {
            String javaScriptInfo = webView.getExtraData();
            return createInitDispatchJS(javaScriptInfo, webView.getExtraJsInitParams(), webView.getWebLanguage());
        }

    }

    /**
     * Host-side handler for the ad web view's commands: it forwards analytics events, opens remote
     * pages in a new web activity and serves HTTP and download requests through the shared client.
     * Share, camera, album, loading-state and bounce requests are accepted and ignored, and the
     * two open requests return false.
     */
    private static class CommercialMTCommandScriptListener implements WebViewHost {
        private static final String TAG = "SimpleMTCommandScriptListener";
        /**
         * Read once when this class is first loaded, so later changes to the initializer do not
         * change its logging.
         */
        private static final boolean DEG = isDebug();

        @Override
        public void onWebViewShare(Context context, String currentUrl, String title, String content, String imageUrl, WebViewHost.ShareResultListener shareCallback) {

        }

        @Override
        public void onWebViewSharePhoto(Context context, String imageUrl, String source, int shareType, WebViewHost.ShareResultListener shareCallback) {

        }

        @Override
        public void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> values) {
            if (DEG) {
                TraceLog.d(TAG, "onWebViewLogEvent: eventId=" + eventId + ", hashMap=" + values);
            }
            BaseMeiYin.logEvent(eventId, values);
        }

        @Override
        public void onWebViewLoadingStateChanged(Context context, boolean isVisible) {

        }

        @Override
        public boolean onOpenCamera(Context context, String extraData) {
            return false;
        }

        @Override
        public boolean onOpenAlbum(Context context, String extraData) {
            return false;
        }

        @Override
        public void onOpenWebViewActivity(Context context, boolean isLocal, String url, String extraData, WebViewParams config) {
            if (DEG) {
                TraceLog.d(TAG, "onWebViewStartActivity: isLocal=" + isLocal + ", url=" + url + ", extraData=" + extraData + ", isNeedShareButton=" + config.isNeedShareButton);
            }
            if (context == null || TextUtils.isEmpty(url)) {
                return;
            }

            if (!isLocal) {
                boolean showClose = false;
                boolean hideNavigator = false;
                boolean requireLogin = false;
                boolean isFinishOriginWebView = false;

                if (!TextUtils.isEmpty(extraData)) {
                    JSONObject extraJson = null;
                    try {
                        extraJson = new JSONObject(extraData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (extraJson != null) {
                        try {
                            showClose = !extraJson.isNull("showClose") && extraJson.getBoolean("showClose");
                            hideNavigator = !extraJson.isNull("hideNavigator") && extraJson.getBoolean("hideNavigator");
                            requireLogin = !extraJson.isNull("requireLogin") && extraJson.getBoolean("requireLogin");
                            isFinishOriginWebView = !extraJson.isNull("isFinishOriginWebView") && extraJson.getBoolean("isFinishOriginWebView");
                            // 只设置以上常用字段，如有其它配置在单个需求中实现。
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                WebLaunchUtils.launch((Activity) context, url, config.isNeedShareButton, showClose, hideNavigator, requireLogin, extraData, false);
                if (isFinishOriginWebView) {
                    ((Activity) context).finish();
                }
            }
        }

        @Override
        public void onWebViewBouncesEnableChanged(Context context, boolean isEnable) {

        }

        @Override
        public String onDoHttpGetSyncRequest(Context context, String urlValue, HashMap<String, String> headerHashMap, RequestConfig config) {
            if (DEG) {
                TraceLog.d(TAG, "onDoHttpGetSyncRequest:url=" + urlValue + " headers=" + headerHashMap + " config=" + (config == null ? "null" : config.params));
            }
            return HttpClientUtil.getInstance().requestGetSync(urlValue, config == null ? null : config.params, headerHashMap);
        }

        @Override
        public String onDoHttpPostSyncRequest(Context context, String urlValue, HashMap<String, String> postHashMap, HashMap<String, String> headerHashMap, RequestConfig config) {
            if (DEG) {
                TraceLog.d(TAG, "onDoSyncHttpPostSyncRequest:url=" + urlValue + " params=" + postHashMap + " headers=" + headerHashMap + " config=" + (config == null ? "null" : config.params));
            }
            return HttpClientUtil.getInstance().requestPostSync(urlValue, postHashMap, headerHashMap);
        }


        @Override
        public void onRequestProxyShowError(Context context, WebView webView, String errorString) {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
        }

        @Override
        public void onDownloadFile(Context context, String modularFileUrl, final String modularDownloadFilePath, final WebViewHost.DownloadListener downloadCallback) {
            if (DEG) {
                TraceLog.d(TAG, "onDownloadFile: modularFileUrl=" + modularFileUrl + ", modularDownloadFilePath=" + modularDownloadFilePath);
            }
            //创建文件
            new File(modularDownloadFilePath).getParentFile().mkdirs();
            HttpClientUtil.getInstance().requestGetASync(modularFileUrl, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (DEG) {
                        e.printStackTrace();
                    }

                    if (downloadCallback != null) {
                        downloadCallback.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        if (downloadCallback != null) {
                            downloadCallback.onFailure();
                        }
                    } else {
                        final ResponseBody body = response.body();
                        if (body != null) {
                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(modularDownloadFilePath);
                                fileOutputStream.write(body.bytes());
                            } finally {
                                if (fileOutputStream != null) {
                                    fileOutputStream.close();
                                }
                            }

                            if (downloadCallback != null) {
                                downloadCallback.onSuccess();
                            }
                        } else {
                            if (downloadCallback != null) {
                                downloadCallback.onFailure();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the images chosen for printing together with the selection limits; the list methods
     * are synchronized, while the getters that return the list, an item or its size are not.
     */
    public static class ImageConfig {

        public static boolean SHOW_ALBUM_SELECT_ALL = false;

        /**
         * The default cap of 300 applies to the total print count summed by getPrintImageCount,
         * not to the number of list entries.
         */
        public final int DEFAULT_IMAGE_MAX_COUNT = 300;
        private int mSelectedImageMinCount;
        private List<ImageBean> mImageBeanList = new ArrayList<>();
        private int mSelectedImageMaxCount = DEFAULT_IMAGE_MAX_COUNT;

        public int getSelectedImageMaxCount() {
            return mSelectedImageMaxCount;
        }

        public void setSelectedImageMaxCount(int maxCount) {
            this.mSelectedImageMaxCount = maxCount;
        }

        public int getSelectedImageMinCount() {
            return mSelectedImageMinCount;
        }

        public void setSelectedImageMinCount(int optionCount) {
            this.mSelectedImageMinCount = optionCount;
        }

        /**
         * 根据图片的路径获取图片的索引
         *
         * @param url 图片路径
         * @return 若未找到，则返回 -1
         */
        public synchronized int getSelectIndex(String url) {
            int result = -1;
            for (int i = 0; i < mImageBeanList.size(); i++) {
                ImageBean itemData = null;
                try {
                    itemData = mImageBeanList.get(i);
                } catch (Exception e) {
                    return -1;
                }
                if (itemData != null && (itemData.getImagePath() != null) && (itemData.getImagePath().equals(url))) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        /**
         * 删除指定路径的图片
         *
         * @param path 图片路径
         */
        public synchronized void removeImage(String path) {
            int i;
            for (i = 0; i < mImageBeanList.size(); i++) {
                if (mImageBeanList.get(i) != null && mImageBeanList.get(i).getImagePath() != null && mImageBeanList.get(i).getImagePath().equals(path)) {
                    mImageBeanList.remove(i);
                    break;
                }
            }
        }

        /**
         * Get the count of image to print. To get it, it will calculate real count instead of the pieces of image task.
         *
         * @return the count of image
         */
        public synchronized int getPrintImageCount() {
            int total = 0;
            if (mImageBeanList != null) {
                for (int i = 0; i < mImageBeanList.size(); i++) {
                    ImageBean bean = mImageBeanList.get(i);
                    if (bean != null) {
                        total += bean.getNumber();
                    }
                }
            }
            return total;
        }

        /**
         * Replaces the contents of the existing list instead of storing the caller's list, so
         * references from getImageList stay valid.
         */
        public synchronized void setImageList(List<ImageBean> imageList) {
            mImageBeanList.clear();
            mImageBeanList.addAll(imageList);
        }

        public synchronized void addImageBean(ImageBean image) {
            mImageBeanList.add(image);
        }

        public synchronized void clearImageList() {
            if (mImageBeanList != null) {
                mImageBeanList.clear();
            }
        }

        /**
         * Returns the live list, so changes made by the caller bypass the synchronized methods.
         */
        public List<ImageBean> getImageList() {
            return mImageBeanList;
        }

        /**
         * Returns null for an empty list; otherwise the index is passed straight to the list.
         */
        public ImageBean getImageByIndex(int index) {
            return mImageBeanList.size() > 0 ? mImageBeanList.get(index) : null;
        }

        public int getSelectedImageCount() {
            return mImageBeanList == null ? 0 : mImageBeanList.size();
        }

        public boolean isImageListEmpty() {
            return getSelectedImageCount() <= 0;
        }

        /**
         * 判断选择的照片数量是否超出限制
         */
        public boolean isAllowAddImage() {
            return getPrintImageCount() < mSelectedImageMaxCount;
        }
    }

    /**
     * Types used by the ad web view flow: the cloud effect configuration carried into the module
     * and the callback told when the ad has loaded.
     */
    public static class Ad {

        /** 云特效配置 */
        public static class CloudEffect {
        }

        /**
         * onAdLoaded fires at most once per web view, while onRatioChange may fire on every
         * loadFinish message that carries a valid ratio.
         */
        public interface LoadedCallback {
            void onAdLoaded(CommonWebView webView);

            void onRatioChange(double ratio);
        }
    }
}
