/*
 * Chooses between the system WebView and the TBS core. initWithCore installs log and event hooks,
 * starts a background policy fetch and at once applies the core cached by an earlier fetch. The
 * policy, kept in shared preferences, names a core and a regex of forbidden TBS core versions. The
 * fetch caches SYSTEM when the installed version matches, and the TBS init callback re-reads the
 * cache and forces the system WebView on a non-TBS core or matching version. currentCore and
 * policyStore are static and shared by all calls.
 */
package com.renvozo.tbs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.webview.utils.WebUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.utils.TbsLogClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Web core loader.
 */

public class TbsWebViewLoader {
    private static final String TAG = "MTWebSdk";

    /**
     * Prevents overlapping fetches; it is set under the class lock and cleared by the worker
     * thread after fetchPolicy returns.
     */
    private static volatile boolean requesting = false;

    private static final CoreType DEFAULT_CORE = CoreType.TBS;
    private static CoreType currentCore = DEFAULT_CORE;
    private static CorePolicyStore policyStore;

    public static void init(Context context) {
        initWithCore(context, DEFAULT_CORE);
    }

    public static void initWithCore(Context context, CoreType defaultCore) {
        Context appContext = context.getApplicationContext();
        // Replaced on each init, and must exist before the fetch starts because the worker thread
        // and the init callback read it.
        policyStore = new CorePolicyStore();

        QbSdk.setTbsLogClient(new TbsLogForwarder(appContext));

        QbSdk.setTbsListener(new TbsEventListener());

        HashMap<String, Object> initMap = new HashMap<>();
        initMap.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(initMap);

        // The fetch runs on its own thread, so the cached policy applied next is normally from an
        // earlier run; the init callback may see the new one.
        requestPolicyAsync(appContext);
        applyCachedPolicy(appContext, defaultCore);
    }

    protected static String getCorePackageName(Context context) {
        Properties properties = CoreInfoReader.loadCoreInfo(context);
        // Returns an empty string, not null, when the file is absent or lacks the key.
        return (properties == null || properties.isEmpty()) ? "" : properties.getProperty("core_packagename", "");
    }

    public static void forceCore(Context context, CoreType coreType) {
        WebUtils.info(TAG, String.format("Force %s view.", coreType.name()));
        setCore(context, coreType);
    }

    public static int getTbsCoreVersion(Context context) {
        return WebView.getTbsCoreVersion(context);
    }

    /**
     * The cached name is uppercased and mapped to the enum; an unknown name logs and keeps the
     * caller's defaultCore, e.g. "tbs" gives TBS but "x5" falls back.
     */
    private static void applyCachedPolicy(Context context, CoreType defaultCore) {
        String coreTypeName = policyStore.getCachedCore();
        try {
            defaultCore = CoreType.valueOf(coreTypeName.toUpperCase());
        } catch (Throwable e) {
            WebUtils.error(TAG, "Load webview core error! " + e.getMessage());
        }

        setCore(context, defaultCore);
    }

    private static void setCore(Context context, CoreType coreType) {
        currentCore = coreType;

        WebUtils.debug(TAG, "Init WebView with " + currentCore.name());

        // Only TBS initializes the X5 environment; SYSTEM just forces the system view.
        if (currentCore == CoreType.SYSTEM) {
            QbSdk.forceSysWebView();
        } else if (currentCore == CoreType.TBS) {
            QbSdk.unForceSysWebView();
            initTbsEnvironment(context);
        }
    }

    private static void initTbsEnvironment(final Context context) {
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                WebUtils.debug(TAG, "init finished, web core from pkg :" + getCorePackageName(context));
                String cachedCore = policyStore.getCachedCore();
                if (!CoreType.TBS.name().equalsIgnoreCase(cachedCore)) {
                    forceCore(context, CoreType.SYSTEM);
                    return;
                }

                String forbiddenVersion = policyStore.getForbiddenVersion();
                if (TextUtils.isEmpty(forbiddenVersion)) {
                    return;
                }

                Pattern p = Pattern.compile(forbiddenVersion);
                Matcher m = p.matcher(String.valueOf(getTbsCoreVersion(context)));
                if (m.matches()) {
                    forceCore(context, CoreType.SYSTEM);
                    WebUtils.warn(TAG, "Server disable current core version !");
                }
            }

            @Override
            public void onViewInitFinished(boolean result) {
                WebUtils.debug(TAG, "x5 view init result : " + result);
            }
        });
    }

    private static void requestPolicyAsync(final Context context) {
        // Check-and-set under the class lock so concurrent init calls start one fetch; calls made
        // while a fetch runs are dropped, not queued.
        synchronized (TbsWebViewLoader.class) {
            if (requesting) {
                WebUtils.warn(TAG, "Repeated requests!");
                return;
            }

            requesting = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchPolicy(context);

                // Reached even after a failed fetch, because fetchPolicy catches every Throwable.
                requesting = false;
            }
        }, "CommonWebView-requestPolicy").start();
    }

    private static void fetchPolicy(final Context context) {
        final String appPackageName = context.getPackageName();
        // The query carries the package, app version code, SDK level, TBS version and SDK version,
        // inserted as is.
        final String url = "https://webcore-policy.example/webview/strategy?" +
                String.format("%s=%s&", "app", appPackageName) +
                String.format("%s=%s&", "app_version", String.valueOf(AppUtils.getVersionCode())) +
                String.format("%s=%s&", "android_version", String.valueOf(Build.VERSION.SDK_INT)) +
                String.format("%s=%s&", "tbs_version", String.valueOf(QbSdk.getTbsVersion(context))) +
                String.format("%s=%s", "sdk_version", "1.0.15");
        WebUtils.debug(TAG, "WebView policy url: " + url);

        InputStream inputStream = null;
        HttpsURLConnection connection = null;

        try {
            URL mURL = new URL(url);
            connection = (HttpsURLConnection) mURL.openConnection();
            // One-second timeouts keep the fetch short, and with redirects off a 3xx reply fails
            // the status check below.
            connection.setConnectTimeout(1000);
            connection.setUseCaches(false);
            connection.setReadTimeout(1000);
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);

            connection.connect();

            // getInputStream throws for 4xx and 5xx statuses, so the code check below catches
            // other non-200 replies.
            inputStream = connection.getInputStream();

            int code = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != code) {
                throw new Exception("Response code is not Ok! " + connection.getResponseCode());
            }

            BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String nextLine;
            // Lines are joined without separators, which is enough for JSON parsing.
            while ((nextLine = buffer.readLine()) != null) {
                sb.append(nextLine);
            }

            String response = sb.toString();
            if (TextUtils.isEmpty(response)) {
                throw new Exception("Response is empty or null!");
            }

            WebUtils.debug(TAG, String.format("response : %s ", response));
            JSONObject json = new JSONObject(response);
            JSONObject data = json.getJSONObject("Data");
            String appName = data.getString("App");
            // A policy naming another package is rejected, so it is never cached.
            if (!appPackageName.equalsIgnoreCase(appName)) {
                throw new Exception("Server return wrong app policy! " + appName + " != " + appPackageName);
            }

            String core = data.getString("Core");
            // Core and TBSVersion are both required: a missing key throws JSONException and
            // nothing is cached.
            String tbsAbnormalVersion = data.getString("TBSVersion");
            // When the server picks TBS but the installed version fully matches the regex, SYSTEM
            // is cached instead; the regex is cached too so the init callback can check it again
            // later.
            if (CoreType.TBS.name().equalsIgnoreCase(core) && !TextUtils.isEmpty(tbsAbnormalVersion)) {
                WebUtils.debug(TAG, String.format("tbs core version:[%s], regx:[%s]", getTbsCoreVersion(context), tbsAbnormalVersion));
                Pattern p = Pattern.compile(tbsAbnormalVersion);
                Matcher m = p.matcher(String.valueOf(getTbsCoreVersion(context)));

                if (m.matches()) {
                    core = CoreType.SYSTEM.name();
                    WebUtils.warn(TAG, "Server disable current core version !");
                }
            }

            // Stored uppercased so valueOf in applyCachedPolicy maps it to the enum.
            policyStore.setCachedCore(core.toUpperCase());
            policyStore.setForbiddenVersion(tbsAbnormalVersion);
            WebUtils.info(TAG, "CommonWebView pull remote policy success. Core is " + core);
        } catch (Throwable e) {
            WebUtils.error(TAG, "CommonWebView pull remote policy failed: " + e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Throwable e) {
                WebUtils.error(TAG, "close connection error!" + e);
            }
        }
    }

    public enum CoreType {
        SYSTEM,
        TBS
    }

    /**
     * Keeps the policy in the tbs_webview_config preferences; a missing core reads as TBS, and a
     * missing regex reads as empty, which turns off the version check.
     */
    private static class CorePolicyStore {
        private static final String NAME = "tbs_webview_config";
        private static final String KEY_CACHED_WEBVIEW = "cached_webview";
        private static final String KEY_FORBIDDEN_VERSION = "forbidden_version";

        public String getCachedCore() {
            return SpUtils.getString(NAME, KEY_CACHED_WEBVIEW, DEFAULT_CORE.name());
        }

        public void setCachedCore(String cachedCore) {
            SpUtils.putString(NAME, KEY_CACHED_WEBVIEW, cachedCore);
        }

        public String getForbiddenVersion() {
            return SpUtils.getString(NAME, KEY_FORBIDDEN_VERSION, "");
        }

        public void setForbiddenVersion(String forbiddenVersion) {
            SpUtils.putString(NAME, KEY_FORBIDDEN_VERSION, forbiddenVersion);
        }
    }

    /**
     * Only logs download progress and install events; it changes no state.
     */
    private static class TbsEventListener implements TbsListener {

        @Override
        public void onDownloadFinish(int status) {
            WebUtils.info(TAG, "tbs download finish.");
        }

        @Override
        public void onInstallFinish(int status) {
            WebUtils.info(TAG, "tbs install finish. You can restart now.");
        }

        @Override
        public void onDownloadProgress(int progress) {
            WebUtils.debug(TAG, String.format(Locale.getDefault(), "x5 download progress : %d ", progress));
        }
    }

    /**
     * Drops the SDK's own log writing and forwards every level to the debug log, prefixed with
     * that level.
     */
    private static class TbsLogForwarder extends TbsLogClient {

        public TbsLogForwarder(Context context) {
            super(context);
        }

        @Override
        public void writeLog(String log) {}

        @Override
        public void writeLogToDisk() {}

        @Override
        public void e(String tag, String message) {
            WebUtils.debug(TAG, String.format("%s: %s %s", "tbs_e", tag, message));
        }

        @Override
        public void w(String tag, String message) {
            WebUtils.debug(TAG, String.format("%s: %s %s", "tbs_w", tag, message));
        }

        @Override
        public void i(String tag, String message) {
            WebUtils.debug(TAG, String.format("%s: %s %s", "tbs_i", tag, message));
        }

        @Override
        public void d(String tag, String message) {
            WebUtils.debug(TAG, String.format("%s: %s %s", "tbs_d", tag, message));
        }

        @Override
        public void v(String tag, String message) {
            WebUtils.debug(TAG, String.format("%s: %s %s", "tbs_v", tag, message));
        }
    }
}
