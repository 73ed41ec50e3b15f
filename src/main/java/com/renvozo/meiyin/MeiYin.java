/*
 * Static SDK entry point: hands user info and page tracking to the object from getInitializer()
 * and fetches skin configuration from the server. SDK_VERSION is derived from the host app's
 * version name when the class loads, so an empty name makes class initialization fail.
 * requestSkinData sends the last stored config version, stores the version from the reply and
 * passes the raw reply to SkinManager, or clears all skins when the request fails or the reply is
 * empty.
 */
package com.renvozo.meiyin;

import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.renvozo.diy.app.skin.SkinManager;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.webview.utils.UiThreadUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 美印对外统一入口
 */
public class MeiYin extends BaseMeiYin {
    public static final String SDK_VERSION;
    private static final String TAG = "MeiYin";
    /**
     * Read once at class load, so later debug changes do not toggle the logging below.
     */
    private static final boolean debugMode = isDebug();

    static {
        SDK_VERSION = getFakeSdkVersionName();
    }

    /**
     * Adds the fixed "3.2.1" to the host app's version part by part, padding the shorter one with
     * zeros. For example, app "3.6" gives "6.8.1". Each app part uses its leading digits, or 0 if
     * none: "3.6-beta" also gives "6.8.1", and an empty version throws the RuntimeException below.
     */
    private static String getFakeSdkVersionName() {
        String appVersionName = AppUtils.getVersionName();
        if (TextUtils.isEmpty(appVersionName)) {
            throw new RuntimeException("appVersionName 不能为空！");
        }
        String sdkVersionName = "3.2.1";
        String[] sdkArray = sdkVersionName.split("\\.");
        int sdkLength = sdkArray.length;
        String[] appArray = appVersionName.split("\\.");
        int appLength = appArray.length;
        int maxLength = Math.max(sdkLength, appLength);
        int[] updateArray = new int[maxLength];
        for (int i = 0; i < maxLength; i++) {
            updateArray[i] = (i < sdkLength ? Integer.parseInt(sdkArray[i]) : 0) + (i < appLength
                    ? parseLeadingInt(appArray[i])
                    : 0);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < maxLength; i++) {
            if (i != 0) {
                builder.append(".");
            }
            builder.append(updateArray[i]);
        }
        return builder.toString();
    }

    /**
     * Reads the run of ASCII digits at the start of part: "12rc" gives 12, "rc1" gives 0; a run
     * too large for an int throws NumberFormatException and also gives 0.
     */
    private static int parseLeadingInt(String part) {
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        try {
            return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * May be null, as the annotation allows; returned straight from the initializer.
     */
    @Nullable
    public static MeiYinInitializer.UserInfo getUserInfo() {
        return getInitializer().getUserInfo();
    }

    /**
     * 向服务器请求配置数据
     */
    public static void requestSkinData() {
        if (debugMode) {
            TraceLog.d(TAG, "拉取新的皮肤图片");
        }
        //判断存放配置数据的sp文件是否存在，如果存在取出里面的"version"字段，传递给服务器
        String lastConfigStr = SpUtils.getString("meiyin_table_name", "skin_check_version", "0");
        // An empty stored value falls back to "0", the value sent when nothing was stored.
        if (TextUtils.isEmpty(lastConfigStr)) {
            if (debugMode) {
                TraceLog.d(TAG, "TextUtils.isEmpty(lastConfigStr)");
            }
            lastConfigStr = "0";
        }
        Map<String, String> mapPost = new ArrayMap<>();
        mapPost.put("name", "home_icon");
        mapPost.put("cfg_version", lastConfigStr);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getConfigUrl(), mapPost, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (debugMode) {
                    TraceLog.e(TAG, "拉取配置失败");
                }
                // Every failure, including an empty reply routed here from onResponse, drops all
                // skins via clearAll.
                UiThreadUtils.post(() -> SkinManager.getInstance().clearAll());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (debugMode) {
                    TraceLog.d(TAG, "拉取配置成功：onResponse()");
                }
                ResponseBody body = response.body();
                String bodyStr = null;
                if (body != null) {
                    try {
                        // A read error leaves bodyStr null, which the check below handles as a
                        // failure.
                        bodyStr = body.string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (debugMode) {
                        TraceLog.d(TAG + ":config", "拉取配置成功：body=" + bodyStr);
                    }
                }
                if (TextUtils.isEmpty(bodyStr)) {
                    if (debugMode) {
                        TraceLog.e(TAG, "拉取配置成功：onResponse(): body == null");
                    }
                    // Null arguments are fine because onFailure never reads them.
                    onFailure(null, null);
                    return;
                }
                //2.存储配置到本地sp文件中
                try {
                    // Only "version" inside the top-level "data" object is stored, becoming
                    // cfg_version on the next request; malformed JSON is just printed and the raw
                    // body is still passed on.
                    JSONObject dataJsonObj = new JSONObject(bodyStr).optJSONObject("data");
                    if (dataJsonObj != null) {
                        if (dataJsonObj.has("version")) {
                            SpUtils.putString("meiyin_table_name",
                                    "skin_check_version",
                                    dataJsonObj.optString("version"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // bodyStr is reassigned above, so the lambda needs this effectively final copy.
                String responseBody = bodyStr;
                //3.将最新的配置信息传递给皮肤模块
                UiThreadUtils.post(() -> SkinManager.getInstance().init(responseBody));
            }
        }, true);
    }

    /**
     * Passes the feature name unchanged to the initializer, as stopTrackPage does.
     */
    public static void startTrackPage(String featureName) {
        getInitializer().startTrackPage(featureName);
    }

    public static void stopTrackPage(String featureName) {
        getInitializer().stopTrackPage(featureName);
    }

    /**
     * Package-private subclass that re-declares BaseMeiYin.Ad and its LoadedCallback under MeiYin
     * without adding members.
     */
    static class Ad extends BaseMeiYin.Ad {
        interface LoadedCallback extends BaseMeiYin.Ad.LoadedCallback {
        }
    }
}
