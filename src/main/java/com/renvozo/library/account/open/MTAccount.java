/*
 * Forms the host-facing entry point of the account module. Setup calls forward to AccountSdk.
 * Login state is read from LoginConnectStore under the current client id. Pages open in
 * AccountSdkWebViewActivity by passing a route path. A third-party token is turned into a callback
 * URL through AccountSdkJsFunLoginAuth, which either opens a new account page or loads the URL
 * into the page that asked for the login.
 */
package com.renvozo.library.account.open;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.renvozo.library.account.activity.AccountSdkExtra;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.login.activity.AccountSdkLoginActivity;
import com.renvozo.library.account.protocol.AccountSdkJsFunLoginAuth;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;

/**
 * 账号模块对宿主的接口：初始化、登录状态、打开账号页面（登录、注册、账号管理）、
 * 用第三方平台的令牌登录、退出登录。
 */
public class MTAccount {
    /** 账号页面：登录、手机号登录、注册、账号管理 */
    private static final String PAGE_LOGIN = "/index.html#!/login";
    /**
     * The route paths are passed to AccountSdkWebViewActivity.start together with the client id.
     * PAGE_ACCOUNT_MANAGE already carries its own query string.
     */
    private static final String PAGE_PHONE_LOGIN = "/index.html#!/login/phone";
    private static final String PAGE_REGISTER = "/index.html#!/register";
    private static final String PAGE_ACCOUNT_MANAGE = "/index.html#!/client/dispatch?action=account_manage";

    /** 第三方平台授权后得到的令牌 */
    public static class PlatformToken {
        /**
         * All three values stay strings and go unchanged into buildAuthQuery, so expiresIn is
         * never parsed as a number here.
         */
        private String accessToken;
        private String expiresIn;
        private String refreshToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(String expiresIn) {
            this.expiresIn = expiresIn;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }
    }

    /** 发起第三方登录，webView 为空时表示从原生登录页发起 */
    public interface LoginHandler {
        /**
         * requestCode is the action the page supplied. It is later handed back to
         * loginWithTokenInWebView to choose between redirecting the page and dispatching an event
         * to it.
         */
        void login(Activity activity, CommonWebView webView, AccountSdkPlatform platform, int requestCode);

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * 宿主实现的第三方登录：账号页面或原生登录页请求第三方登录时回调 onThirdPartyLogin，
     * 宿主完成授权后调用 loginWithToken / loginWithTokenInWebView。
     */
    public abstract static class PlatformCallback implements LoginHandler {

        /** 账号页面创建时回调 */
        public abstract void onActivityCreated(Activity activity);

        public abstract void onThirdPartyLogin(Activity activity, CommonWebView webView,
                                               AccountSdkPlatform platform, int requestCode);

        /** 账号页面收到 onActivityResult 时回调（platform 为最近一次请求的第三方平台，可能为空） */
        public abstract void onThirdPartyLoginResult(Activity activity, CommonWebView webView,
                                                     AccountSdkPlatform platform, int requestCode, Intent data);

        /**
         * The method is final, so every login request reaches onThirdPartyLogin, and subclasses
         * implement only the abstract hooks.
         */
        @Override
        public final void login(Activity activity, CommonWebView webView, AccountSdkPlatform platform, int requestCode) {
            onThirdPartyLogin(activity, webView, platform, requestCode);
        }
    }

    /** 0 正式，1 预发布，2 测试；在 init 之前调用 */
    public static void setEnvironment(int environment) {
        AccountSdk.setEnvironment(environment);
    }

    public static void init(Application application, String channel) {
        AccountSdk.init(application, channel);
    }

    public static void setDebug(boolean debug) {
        AccountSdk.setDebug(debug);
    }

    public static void setPlatformCallback(PlatformCallback callback) {
        AccountSdk.setPlatformCallback(callback);
    }

    /** 有未过期的访问令牌 */
    public static boolean isLogin() {
        // The bean is looked up by the current client id, so a login saved under another client id
        // counts as logged out.
        AccountSdkLoginConnectBean bean = LoginConnectStore.getLoginConnectData(AccountSdk.getClientId());
        if (bean == null || TextUtils.isEmpty(bean.getAccess_token())) {
            return false;
        }
        // expires_at is in seconds and is compared in milliseconds, and the 1000L keeps the
        // product in long arithmetic. Zero or a negative value means no expiry. For example, 5000
        // becomes 5,000,000 ms, which is long past, so the result is false.
        return bean.getExpires_at() <= 0 || bean.getExpires_at() * 1000L > System.currentTimeMillis();
    }

    /** 当前用户 id，未登录时为空串 */
    public static String getUserId() {
        AccountSdkLoginConnectBean bean = LoginConnectStore.getLoginConnectData(AccountSdk.getClientId());
        // A null bean and a bean without an id both give an empty string rather than null.
        return bean == null || bean.getId_ex() == null ? "" : bean.getId_ex();
    }

    /** 退出登录：清除本地令牌、当前用户资料和账号页面的 cookie */
    public static void logout() {
        AccountSdkLog.d("logout");
        // The token is cleared first, then the cached user under the ACCOUNT_TABLE preferences,
        // then the cookies. A failure while clearing cookies is only logged, so the first two
        // steps stand.
        LoginConnectStore.clear(AccountSdk.getClientId());
        BaseApplication.getInstance().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE)
                .edit().remove("PREFERENCES_KEY_USER").apply();
        try {
            // With a null callback the cookie removal runs without a notification of when it
            // finishes.
            CookieManager.getInstance().removeAllCookies(null);
        } catch (RuntimeException e) {
            AccountSdkLog.w("clear cookies failed: " + e);
        }
    }

    /** 快捷登录弹窗（手机号验证码 / 邮箱登录） */
    public static void login(Activity activity) {
        // The quick-login flow is a native activity and does not go through openPage.
        activity.startActivity(new Intent(activity, AccountSdkLoginActivity.class));
    }

    /** 注册页面 */
    public static void register(Activity activity) {
        openPage(activity, PAGE_REGISTER);
    }

    /**
     * 完整登录页面
     *
     * @param phone 预填的手机号，可为空
     */
    public static void openLoginPage(Activity activity, String phone) {
        String page = PAGE_LOGIN;
        if (!TextUtils.isEmpty(phone)) {
            // The phone is appended exactly as given. For example, 13800000000 gives
            // /index.html#!/login?phone=13800000000, with the query after the #! route.
            page = page + "?phone=" + phone;
        }
        openPage(activity, page);
    }

    /** 手机号登录页面 */
    public static void openPhoneLoginPage(Activity activity) {
        openPage(activity, PAGE_PHONE_LOGIN);
    }

    /** 账号管理页面 */
    public static void startAccountManage(Activity activity) {
        openPage(activity, PAGE_ACCOUNT_MANAGE);
    }

    private static void openPage(Activity activity, String page) {
        // A null activity makes every openPage-based method a silent no-op.
        if (activity == null) {
            return;
        }
        AccountSdkWebViewActivity.start(activity, AccountSdk.getClientId(), page, null);
    }

    /**
     * 用第三方平台的令牌登录：打开账号页面的第三方登录回调页，由页面完成登录后通过
     * accountLoginConnect 把登录结果交回客户端。
     */
    public static void loginWithToken(Activity activity, PlatformToken token, AccountSdkPlatform platform) {
        // Action 0 is used here, which the callback URL treats as a jump to the third-party
        // callback page. The base is the web host plus /index.html because no existing page is
        // involved.
        String query = AccountSdkJsFunLoginAuth.buildAuthQuery(0, token.getAccessToken(), token.getRefreshToken(),
                token.getExpiresIn(), platform.getValue());
        String url = AccountSdkJsFunLoginAuth.getCallbackUrl(query, 0, AccountSdk.getWebHost() + "/index.html", activity);
        AccountSdkLog.d("loginWithToken " + platform.getValue());
        AccountSdkExtra extra = new AccountSdkExtra(AccountSdk.getClientId());
        extra.url = url;
        // The start call passes -1 as the request code, unlike openPage, which passes the client
        // id, page and null.
        AccountSdkWebViewActivity.start(activity, extra, -1);
    }

    /**
     * 账号页面发起的第三方登录完成后，把令牌交回该页面：requestCode（页面给的 action）为 0 时让页面跳到
     * 第三方登录回调页，否则向页面派发 _account_third_party_callback_dispatch_ 事件。
     * webView 为空（从原生登录页发起）时按 loginWithToken 处理。
     */
    public static void loginWithTokenInWebView(Activity activity, CommonWebView webView, PlatformToken token,
                                               AccountSdkPlatform platform, int requestCode) {
        // A null webView means the login came from the native login page, so a new account page is
        // opened instead.
        if (webView == null) {
            loginWithToken(activity, token, platform);
            return;
        }
        String query = AccountSdkJsFunLoginAuth.buildAuthQuery(requestCode, token.getAccessToken(),
                token.getRefreshToken(), token.getExpiresIn(), platform.getValue());
        // The current page URL is the base, so the callback is built against the page that asked
        // for the login.
        String url = AccountSdkJsFunLoginAuth.getCallbackUrl(query, requestCode, webView.getUrl(), activity);
        // An empty URL leaves the page untouched and sends no event.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}
