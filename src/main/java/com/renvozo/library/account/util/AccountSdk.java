/*
 * Holds the account module's process-wide settings in static volatile fields. init stores the
 * application context and the channel. setEnvironment picks an index into the host tables. Getters
 * derive the client id, secret, hosts and access token. The client id is read lazily from
 * resources and cached, and the token is read from LoginConnectStore. The host's platform callback
 * also serves as the handler for native third-party login entries.
 */
package com.renvozo.library.account.util;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.application.BaseApplication;

/**
 * 账号模块的运行配置：环境、客户端标识、接口与页面地址、第三方登录处理。
 * 环境：0 正式，1 预发布，2 测试（beta）。
 */
public class AccountSdk {
    public static final int ENV_RELEASE = 0;
    public static final int ENV_PRE = 1;
    public static final int ENV_BETA = 2;

    /** 账号接口地址，按环境取 */
    private static final String[] API_HOSTS = {
            "https://api.account.example",
            "http://preapi.account.example",
            "http://betaapi.account.example"
    };
    /** 账号页面地址，按环境取 */
    private static final String[] WEB_HOSTS = {
            "https://account.example",
            "http://pre.account.example",
            "http://beta.account.example"
    };
    /** 账号页面调用客户端所用的 scheme（mtaccount://accountLoginConnect?...） */
    public static final String SCHEME = "mtaccount";

    private static volatile Context context;
    /**
     * Index into API_HOSTS and WEB_HOSTS. setEnvironment keeps it within 0..2, so the array reads
     * below stay in bounds.
     */
    private static volatile int environment = ENV_RELEASE;
    private static volatile boolean debug;
    private static volatile String channel;
    private static volatile String clientId;
    private static volatile MTAccount.PlatformCallback platformCallback;

    public static void init(Context appContext, String channelId) {
        // The application context is stored, never the caller's, so an activity passed to init is
        // not held by this static field.
        context = appContext.getApplicationContext();
        channel = channelId;
        // Clearing the cache makes the next getClientId read the resource again.
        clientId = null;
    }

    private static Context getContext() {
        // Falls back to BaseApplication when init has not run.
        return context != null ? context : BaseApplication.getInstance();
    }

    public static void setEnvironment(int env) {
        // Out-of-range values fall back to release; for example, setEnvironment(5) selects
        // ENV_RELEASE and the production hosts.
        environment = (env >= ENV_RELEASE && env <= ENV_BETA) ? env : ENV_RELEASE;
    }

    public static int getEnvironment() {
        return environment;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getChannel() {
        return channel;
    }

    /** 客户端标识，取自资源 account_client_id */
    public static String getClientId() {
        // An empty cached value is retried on every call, so an empty result from a call made
        // before any context was available does not stick.
        if (TextUtils.isEmpty(clientId)) {
            Context ctx = getContext();
            clientId = ctx == null ? "" : ctx.getString(R.string.account_client_id).trim();
        }
        return clientId;
    }

    /** 客户端密钥，取自资源 account_client_secret */
    public static String getClientSecret() {
        // Unlike the client id this is not cached; it is read from resources on each call.
        Context ctx = getContext();
        return ctx == null ? "" : ctx.getString(R.string.account_client_secret).trim();
    }

    /** 账号接口地址（当前环境） */
    public static String getBaseUrl() {
        return API_HOSTS[environment];
    }

    /** 账号页面地址（当前环境） */
    public static String getWebHost() {
        return WEB_HOSTS[environment];
    }

    public static String getScheme() {
        return SCHEME;
    }

    /** 当前登录的访问令牌，未登录时为空串 */
    public static String getAccessToken(String clientId) {
        // A missing bean and a null token both give an empty string, which
        // RequestUtils.prepareRequest treats as no Access-Token header.
        AccountSdkLoginConnectBean bean = LoginConnectStore.getLoginConnectData(clientId);
        String token = bean == null ? null : bean.getAccess_token();
        return token == null ? "" : token;
    }

    public static void clearUserHistory() {
        UserHistoryStore.clear();
    }

    public static void setPlatformCallback(MTAccount.PlatformCallback callback) {
        platformCallback = callback;
    }

    public static MTAccount.PlatformCallback getPlatformCallback() {
        return platformCallback;
    }

    /** 原生登录页的第三方登录入口交给宿主的平台回调处理 */
    public static MTAccount.LoginHandler getLoginHandler() {
        // Returns the same object as getPlatformCallback, which compiles only because
        // PlatformCallback is a LoginHandler.
        return platformCallback;
    }
}
