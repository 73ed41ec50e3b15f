/*
 * Fetches and caches the remote app configuration (a home redirect URL plus several on/off flags)
 * and the latest update information, and decides when an update prompt should appear. Both fetches
 * are throttled by timestamps kept in the "meiyin_table_name" preference table, and an IOException
 * resets the matching timestamp to 0 so the next call fetches again. requestConfigs either starts
 * requestAppConfig or restores sHomeUrl from the cached config JSON. requestAppConfig posts the
 * cached URL before the network call and posts a sticky SetHomeUrlEvent again when the call
 * finishes. requestVersionDataIfNeeded stores the newest version that isNewVersion later reads
 * through showUpdateDialog.
 */
package com.renvozo.meiyin.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.config.ConfigActivity;
import com.renvozo.meiyin.app.main.event.CheckVersionDataEvent;
import com.renvozo.meiyin.app.main.event.SetHomeUrlEvent;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AppUtil {
    private static final boolean DEG = MeiYin.isDebug();
    private static final String TAG = "AppUtil";

    /**
     * Home redirect URL held in memory; null until it is read from the cached config or set by a
     * successful config response.
     */
    private static String sHomeUrl;

    /**
     * Reads the app label under the simplified Chinese locale by changing the shared Resources
     * configuration for a moment; the finally block puts the caller's locale back even when the
     * lookup throws.
     */
    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        int id = info.labelRes;
        String appName = "";
        Resources resources = context.getResources();
        Locale locale = resources.getConfiguration().locale;
        try {
            resources.getConfiguration().locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
            appName = resources.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            resources.getConfiguration().locale = locale;
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
        }
        // If labelRes is 0, getString(0) throws, the exception is caught and appName stays "", so
        // nonLocalizedLabel is used; a label that resolves empty falls back to the label in the
        // restored locale.
        return TextUtils.isEmpty(appName) ? id == 0 ? info.nonLocalizedLabel.toString() : context
                .getString(id) : appName;
    }

    /**
     * May return null if no config has been loaded yet in this process.
     */
    public static String getHomeUrl() {
        return sHomeUrl;
    }

    /**
     * Example: "120" gives true; "1.2.0", "" and "99999999999" (beyond int range) give false.
     */
    private static boolean isInteger(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares the stored newest_version with the installed app: a plain integer is compared with
     * the version code, anything else segment by segment with the version name.
     */
    private static boolean isNewVersion() {
        String newestVersion = SpUtils.getString("meiyin_table_name", "newest_version", null);
        if (TextUtils.isEmpty(newestVersion)) {
            return false;
        }

        if (isInteger(newestVersion)) {
            // Example: stored "120" with version code 118 gives true.
            return Integer.parseInt(newestVersion) > AppUtils.getVersionCode();
        } else {
            String versionName = AppUtils.getVersionName();

            if (TextUtils.equals(versionName, newestVersion)) {
                return false;
            }

            // The regex escape makes the split happen on a literal dot; an input made only of dots
            // splits to an empty array, and the checks below answer false for it.
            String[] currentVArray = versionName.split("\\.");
            String[] newVArray = newestVersion.split("\\.");

            if (currentVArray.length == 0) {
                return false;
            }

            if (newVArray.length == 0) {
                return false;
            }

            // Example: current "1.2.3" and new "1.3" are equal at index 0, then 3 > 2 gives true;
            // "1.2.3" against "1.2" reaches index 2 with no new segment and gives false.
            for (int i = 0; i < currentVArray.length; i++) {
                if (i >= newVArray.length) {
                    return false;
                }

                // The defaults differ, 0 for the current segment and -1 for the new one.
                int c = NumberFormatUtil.parseInt(currentVArray[i], 0);
                int n = NumberFormatUtil.parseInt(newVArray[i], -1);

                if (n > c) {
                    return true;
                } else if (n < c) {
                    return false;
                }
            }
            // Equal prefixes decide by length: "1.2" against "1.2.1" gives true.
            return currentVArray.length < newVArray.length;
        }
    }

    /**
     * Sends the cached config's version with the request and posts the cached home URL first, so
     * listeners get a URL before the response arrives.
     */
    private static void requestAppConfig() {
        if (DEG) {
            TraceLog.d(TAG, "拉取配置");
        }
        // This local TAG hides the class constant, so log calls that need the class tag name
        // AppUtil.TAG.
        final String TAG = "AppUtil:config";
        // Stays "0" when nothing is cached or the cached JSON yields no bean.
        String lastConfigVersion = "0";
        final Gson gson = new Gson();
        {

            String lastConfigStr = SpUtils.getString("meiyin_table_name", "meiyin_config", null);
            if (TextUtils.isEmpty(lastConfigStr)) {
                if (DEG) TraceLog.d(AppUtil.TAG, "TextUtils.isEmpty(lastConfigStr)");
            } else {
                if (DEG) TraceLog.d(TAG, "lastConfigStr=" + lastConfigStr);
                ConfigBean configBean = gson.fromJson(lastConfigStr, ConfigBean.class);
                if (configBean != null) {
                    lastConfigVersion = configBean.version;
                    if (DEG) TraceLog.i(TAG, "lastConfigVersion = " + lastConfigVersion);
                    if (configBean.content != null) {
                        sHomeUrl = configBean.content.redirect;
                    } else {
                        sHomeUrl = null;
                    }
                } else {
                    sHomeUrl = null;
                    if (DEG) TraceLog.e(TAG, "configBean == null");
                }
                if (!TextUtils.isEmpty(sHomeUrl)) {
                    // Sticky, so a subscriber that registers later still gets the last URL.
                    EventBus.getDefault().postSticky(new SetHomeUrlEvent(sHomeUrl));
                }
            }

        }
        Map<String, String> map = new ArrayMap<>();

        map.put("name", "entry_redirect");
        map.put("cfg_version", lastConfigVersion);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getConfigUrl(), map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (DEG) TraceLog.e(AppUtil.TAG, "拉取配置失败");
                // Passing true resets pull_config_time to 0, so the next requestConfigs goes past
                // its interval check and fetches at once.
                onFailure(true);
            }

            // Helper overload, not part of Callback. It posts whatever sHomeUrl holds (the cached
            // value or null) so waiting screens can go on. With false (a server error or bad
            // content) the timestamp stays set, and no retry happens until the interval runs out.
            public void onFailure(boolean feedBack) {
                if (DEG) TraceLog.e(AppUtil.TAG, "拉取配置失败");
                EventBus.getDefault().postSticky(new SetHomeUrlEvent(sHomeUrl));
                if (feedBack) {
                    SpUtils.putLong("meiyin_table_name", "pull_config_time", 0);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (DEG) {
                    TraceLog.d(AppUtil.TAG, "拉取配置成功：onResponse()");
                }
                String body = null;
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        // string() reads and consumes the whole body, so it is called once and its
                        // result is kept.
                        body = responseBody.string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (DEG) {
                        TraceLog.d(TAG, "拉取配置成功：body=" + body);
                    }
                }

                if (body != null) {
                    // The lambda turns the content into a ConfigBean with the Gson that
                    // parseResponse hands in; onFail shows the code and message as a toast.
                    ResponseUtil.parseResponse(
                            body, (content, gson1) -> gson1.fromJson(content, ConfigBean.class), new ResponseUtil.Callback<ConfigBean>() {
                                @Override
                                public void onFail(int code, String message) {
                                    CustomToast.getInstance().show("#" + code + ": " + message);
                                    if (DEG) {
                                        TraceLog.e(AppUtil.TAG, "拉取配置成功：serverResp.isSuccess() == false");
                                    }
                                    onFailure(false);
                                }

                                @Override
                                public void onSuccess(ConfigBean configBean) {
                                    // Only a config that has a non-null redirect is accepted;
                                    // anything else is handled as a failure and leaves the cached
                                    // JSON as it was.
                                    if (configBean != null && (configBean).content != null
                                            && (configBean).content.redirect != null) {
                                        if (DEG) {
                                            TraceLog.i(AppUtil.TAG, "拉取配置成功且解析成功");
                                        }
                                        // Saved in the same JSON form that requestAppConfig and
                                        // requestConfigs read back.
                                        SpUtils.putString("meiyin_table_name",
                                                "meiyin_config", gson.toJson(configBean));
                                        // Each int flag is stored as true only when it equals 1;
                                        // any other value gives false.
                                        SpUtils.putBoolean("meiyin_table_name", "apm_close",
                                                (configBean).content.isCloseMtApm == 1);
                                        SpUtils.putBoolean("meiyin_table_name", "apm_only_on_wifi",
                                                (configBean).content.isOnlyWifiReportMtApm == 1);
                                        SpUtils.putBoolean("meiyin_table_name", "close_customer_service",
                                                (configBean).content.isCloseCustomerService == 1);
                                        sHomeUrl = (configBean).content.redirect;
                                        EventBus.getDefault().postSticky(new SetHomeUrlEvent(sHomeUrl));
                                    } else {
                                        if (DEG) {
                                            TraceLog.e(AppUtil.TAG, "拉取配置成功：但解析失败");
                                        }
                                        onFailure(false);
                                    }
                                }
                            });
                } else {
                    if (DEG) {
                        TraceLog.e(AppUtil.TAG, "拉取配置成功：onResponse(): body == null");
                    }
                    onFailure(false);
                }
            }
        }, true);
    }

    /**
     * Fetches when the interval has passed since the last pull; otherwise it only fills sHomeUrl
     * from the cache, and fetches if the cache has no URL.
     */
    public static void requestConfigs() {
        long lastPullTime = SpUtils.getLong("meiyin_table_name", "pull_config_time", 0);
        int internal = ConfigActivity.getPullConfigInterval();

        // The interval is given in minutes, and a value of 0 or less means 12 hours (43,200,000
        // ms); for example, 30 gives 1,800,000 ms.
        long timeout = internal <= 0 ? 1000 * 60 * 60 * 12 : internal * 60L * 1000;

        // On first run lastPullTime is 0, so the elapsed time is always over the interval.
        if (timeout < System.currentTimeMillis() - lastPullTime) {
            if (DEG) TraceLog.d(AppUtil.TAG, "requestAppConfig()");
            // The stamp is written before the request, so repeated calls within the interval skip
            // the fetch; only an IOException clears it.
            SpUtils.putLong("meiyin_table_name", "pull_config_time", System.currentTimeMillis());
            requestAppConfig();
            return;
        }
        // This path sets sHomeUrl but posts no SetHomeUrlEvent, and it does not update
        // pull_config_time.
        if (sHomeUrl == null) {
            String lastConfigStr = SpUtils.getString("meiyin_table_name", "meiyin_config", null);
            if (!TextUtils.isEmpty(lastConfigStr)) {
                ConfigBean configBean = new Gson().fromJson(lastConfigStr, ConfigBean.class);
                if (configBean != null
                        && configBean.content != null) {
                    sHomeUrl = configBean.content.redirect;
                }
            }
            if (TextUtils.isEmpty(sHomeUrl)) {
                requestAppConfig();
            }
            if (DEG) {
                TraceLog.d(TAG, "获取缓存首页Url：" + AppUtil.sHomeUrl);
            }
        }
    }

    /**
     * Uses the same throttling scheme as requestConfigs, but with pull_version_time and the alert
     * interval. It sends the last stored update_check_version, which is "0" when none is stored.
     */
    public static void requestVersionDataIfNeeded() {
        int internal = ConfigActivity.getAlertUpdateInternal();
        long timeout = internal <= 0 ? 1000 * 60 * 60 * 12 : internal * 60L * 1000; //单位为分钟，为0则为默认：12小时
        long lastPullTime = SpUtils.getLong("meiyin_table_name", "pull_version_time", 0);
        if (timeout < System.currentTimeMillis() - lastPullTime) {
            if (DEG) TraceLog.d(TAG, "requestVersionDataIfNeeded()");
            SpUtils.putLong("meiyin_table_name", "pull_version_time", System.currentTimeMillis());
            if (DEG) {
                TraceLog.d(AppUtil.TAG, "检查更新");
            }
            Map<String, String> paramMap = new ArrayMap<>();
            paramMap.put("name", "android_update");
            paramMap.put("cfg_version", SpUtils.getString("meiyin_table_name", "update_check_version", "0"));
            HttpClientUtil.getInstance().requestGetASync(ConstantApi.getConfigUrl(),
                    paramMap, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // An IOException resets pull_version_time to 0 so the next call checks
                            // again.
                            onFailure(true);
                        }

                        public void onFailure(boolean feedBack) {
                            // A non-sticky post, so only subscribers that are already registered
                            // get it. It fires on failure as well as on success.
                            EventBus.getDefault().post(new CheckVersionDataEvent());
                            if (DEG) {
                                TraceLog.e(AppUtil.TAG, "更新信息获取失败");
                            }
                            if (feedBack) {
                                SpUtils.putLong("meiyin_table_name", "pull_version_time", 0);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {
                            // When the response or its body is null, no event is posted and the
                            // timestamp stays set.
                            if (response != null) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    String json;
                                    try {
                                        json = body.string();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        onFailure(true);
                                        return;
                                    }
                                    try {
                                        JSONObject versionObject = new JSONObject(json);
                                        // Expects {"data":{"content":...,"version":...}}. If data
                                        // is missing, jo is null and the NullPointerException is
                                        // caught below as a parse failure.
                                        JSONObject jo = versionObject.optJSONObject("data");

                                        // The content is read as a string and parsed a second
                                        // time; an empty string gives a null VersionData, which
                                        // also ends in the catch below.
                                        String content = jo.optString("content");
                                        Gson gson = new Gson();
                                        VersionData versionData = gson.fromJson(content, VersionData.class);

                                        SpUtils.putString("meiyin_table_name",
                                                "newest_version", versionData.appVersion);
                                        SpUtils.putString("meiyin_table_name",
                                                "update_title", versionData.title);
                                        SpUtils.putString("meiyin_table_name",
                                                "update_message", versionData.message);
                                        SpUtils.putString("meiyin_table_name",
                                                "update_apk_url", versionData.apkUrl);
                                        // Stored so the next check sends it as cfg_version.
                                        SpUtils.putString("meiyin_table_name",
                                                "update_check_version", jo.optString("version"));

                                        EventBus.getDefault().post(new CheckVersionDataEvent());
                                        if (DEG) {
                                            TraceLog.e(AppUtil.TAG, "获取更新信息成功" + json);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (DEG) {
                                            TraceLog.e(AppUtil.TAG, "更新信息解析失败");
                                        }
                                        onFailure(false);
                                    }

                                }
                            }
                        }
                    });
        }
    }

    /**
     * True only if the prompt interval has passed since show_update_time and a newer version is
     * stored. Because of &&, isNewVersion is not called while the interval is still running.
     */
    public static boolean showUpdateDialog() {
        long lastShowUpdateDialogTime = SpUtils.getLong("meiyin_table_name", "show_update_time", 0);
        long time = System.currentTimeMillis();
        int internal = ConfigActivity.getAlertUpdateInternal();
        // This uses the same setting as requestVersionDataIfNeeded, but 0 or less gives 30 minutes
        // (1,800,000 ms) here rather than 12 hours.
        long timeout = internal <= 0 ? 1000 * 60 * 30 : internal * 60L * 1000; //单位为分钟，为0则为默认：30分钟

        return time - lastShowUpdateDialogTime > timeout && isNewVersion();
    }

    /**
     * Gson model of the update content; the fields are copied into preferences one by one.
     */
    public static class VersionData {
        @SerializedName("app_version")
        public String appVersion;

        @SerializedName("title")
        public String title;

        @SerializedName("message")
        public String message;

        @SerializedName("apk_url")
        public String apkUrl;
    }

    /**
     * Gson model of the config response; the whole bean is written back with toJson, so every
     * mapped field survives in the cache, though only version and content are read here.
     */
    private static class ConfigBean {
        private static class Content {
            @SerializedName("redirect")
            public String redirect;

            @SerializedName("is_close_mtapm")
            public int isCloseMtApm;

            @SerializedName("is_only_wifi_report_mtapm")
            public int isOnlyWifiReportMtApm;

            /**
             * Maps is_close_easemob; its value is stored under close_customer_service.
             */
            @SerializedName("is_close_easemob")
            public int isCloseCustomerService;
        }

        @SerializedName("name")
        public String name;

        @SerializedName("sdk_version")
        public String sdkVersion;

        @SerializedName("app_code")
        public String appCode;

        @SerializedName("version")
        public String version;

        @SerializedName("create_time")
        public String createTime;

        @SerializedName("content")
        public Content content;
    }
}
