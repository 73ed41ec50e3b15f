/*
 * Builds the parameters for account API requests. createParams starts a map holding the common
 * client fields. prepareRequest moves a map onto a DownloadTask as query or form parameters and
 * adds an Access-Token header. buildGetUrl and addPostParams merge the common fields into requests
 * that the page proxies. The common values are read from AccountSdk and AccountLanauageUtil at
 * each call.
 */
package com.renvozo.library.account.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.renvozo.http.core.DownloadTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号接口的路径和公共参数。
 */
public class RequestUtils {
    /** 登录（换取访问令牌） */
    public static final String LOGIN_PATH = "/oauth/access_token.json";
    /** 获取登录短信验证码 */
    public static final String SMS_VERIFY_PATH = "/common/login_verify_code.json";

    /**
     * Sent as sdk_version with every request that carries the common parameters.
     */
    public static final String SDK_VERSION = "2.4.2";

    /** 带公共参数的参数表 */
    public static HashMap<String, String> createParams() {
        HashMap<String, String> params = new HashMap<>();
        addCommonParams(params);
        return params;
    }

    private static void addCommonParams(Map<String, String> params) {
        params.put("client_id", AccountSdk.getClientId());
        params.put("client_channel_id", nullToEmpty(AccountSdk.getChannel()));
        params.put("client_language", AccountLanauageUtil.getCurrentLanguage());
        params.put("client_os", "android");
        // Null values become empty strings, so each common key is always present with a non-null
        // value.
        params.put("client_os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        params.put("client_model", Build.MODEL == null ? "" : Build.MODEL);
        params.put("sdk_version", SDK_VERSION);
    }

    /**
     * 把参数放进请求：isGet 时拼到地址上，否则作为表单参数；accessToken 非空时放进 Access-Token 头。
     */
    public static void prepareRequest(DownloadTask task, boolean isGet, String accessToken, HashMap<String, String> params) {
        // The header is added before the early return below, so a request without params still
        // carries the token.
        if (!TextUtils.isEmpty(accessToken)) {
            task.addHeader("Access-Token", accessToken);
        }
        if (params == null) return;
        if (isGet) {
            // For GET the params are appended after any query the url already has, and Uri.Builder
            // encodes each key and value.
            task.setUrl(appendQuery(task.getUrl(), params));
        } else {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                task.addParam(entry.getKey(), nullToEmpty(entry.getValue()));
            }
        }
    }

    /** 页面代理的 GET 请求：拼上公共参数和页面给的参数（令牌由 Access-Token 头携带） */
    public static String buildGetUrl(String url, String accessToken, HashMap<String, String> params) {
        // putAll lets page params replace common ones with the same name; for example, a page
        // client_language=en wins over the device language.
        HashMap<String, String> all = createParams();
        if (params != null) all.putAll(params);
        return appendQuery(url, all);
    }

    /** 页面代理的 POST 请求：补上公共参数（页面已给的同名参数优先；令牌由 Access-Token 头携带） */
    public static void addPostParams(String url, String accessToken, HashMap<String, String> params) {
        // Changes the caller's map in place. A null map gets nothing added.
        if (params == null) return;
        HashMap<String, String> common = new HashMap<>();
        addCommonParams(common);
        for (Map.Entry<String, String> entry : common.entrySet()) {
            if (!params.containsKey(entry.getKey())) params.put(entry.getKey(), entry.getValue());
        }
    }

    private static String appendQuery(String url, Map<String, String> params) {
        // The url's existing query is kept, and a key that is already there is appended a second
        // time rather than replaced.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), nullToEmpty(entry.getValue()));
        }
        return builder.build().toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
