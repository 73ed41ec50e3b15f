/*
 * Bootstraps the app's SDKs in the main process (analytics, account, push, leak detection and
 * Umeng) and links QQ, Weibo and WeChat login to the MTAccount account SDK. In the native path, an
 * AccountActivity registers itself through bindActivity, and a loginWith* method then checks the
 * client app, the network and the platform. It attaches one of three reusable listeners, which
 * reads the platform token and passes it to MTAccount.loginWithToken. In the web path,
 * H5ThirdPartyLoginHandler, registered as the MTAccount platform callback, runs the same checks
 * for a page inside a CommonWebView and answers with loginWithTokenInWebView. Account results come
 * back as EventBus events on the main thread; the subscribers forward them to the bound activity,
 * the stored login callback and both analytics libraries. MeiYinInitializerImpl gives the MeiYin
 * library its channel, client id, token, user data and event logging, all built from the helpers
 * at the end of the class.
 */
package com.renvozo.diy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvozo.diy.app.account.AccountActivity;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.push.PushNotifier;
import com.renvozo.diy.app.skin.SkinManager;
import com.renvozo.libmtsns.SinaWeibo.PlatformSinaWeibo;
import com.renvozo.libmtsns.SinaWeibo.util.SinaWeiboTokenHelper;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.Tencent.util.TencentTokenHelper;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.Weixin.util.WeixinTokenHelper;
import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.libmtsns.framwork.util.ClientIdResolver;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.libmtsns.framwork.parser.PackageNames;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.platform.PlatformListener;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.account.open.MTAccount.PlatformToken;
import com.renvozo.library.account.params.ActivityParamsHolder;
import com.renvozo.library.account.params.LoginConnectedEvent;
import com.renvozo.library.account.params.ReloginEvent;
import com.renvozo.library.account.params.ShowWebviewEvent;
import com.renvozo.library.account.params.ThirdPartyLoginFailureEvent;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountJsonParser;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.library.account.util.UserHistoryStore;
import com.renvozo.library.analytics.AnalyticsFacade;
import com.renvozo.library.analytics.AnalyticsLogLevel;
import com.renvozo.library.analytics.sdk.collection.event.EventTracker.EventParam;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.log.Logger;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.BaseInitializer;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.MeiYinInitializer;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.config.event.AccountProfileEvent;
import com.renvozo.meiyin.app.config.event.StartAccountManageEvent;
import com.renvozo.meiyin.util.AppUtil;
import com.renvozo.meiyin.util.BehaviorReportUtils;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.adapter.ActivityLifecycleCallbacksAdapter;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.webview.core.CommonWebView;
import com.meituan.android.walle.WalleChannelReader;
import com.sina.weibo.sdk.utils.LogUtil;
import com.squareup.leakcanary.LeakCanary;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeituDiy extends Application {

    /**
     * Client id resolved lazily by getClientId2 and cached for the whole process because the field
     * is static; while it is empty, every call resolves it again.
     */
    private static String clientId;
    /**
     * Copied from Debug.DEG in onCreate; gates the TraceLog output in the listeners, the
     * subscribers and the initializer, and Umeng's log switch.
     */
    private static boolean debugLogging;

    /**
     * Set by MeiYinInitializerImpl.login and called by both onAccountSdkRegister and
     * onAccountSdkLoginSuccess; the shown code never resets it, so each later register or login
     * event calls the same callback again.
     */
    private static BaseInitializer.LoginFinishCallback loginCallback;

    /**
     * Keeps BehaviorReportUtils.reportStartup from being repeated once either the end of onCreate
     * or the gid listener in initAnalytics has set it; volatile makes a write from one path
     * visible to reads on the other.
     */
    private volatile boolean startupReported;

    /**
     * Unbinds the current AccountActivity from the listeners and event forwarding, but only when
     * MeiYin's application object is this class; otherwise it does nothing.
     */
    public static void clearCurrentActivity() {
        if (MeiYin.getApplication() instanceof MeituDiy) {
            ((MeituDiy) MeiYin.getApplication()).bindActivity(null);
        }
    }

    public static boolean isDebug() {
        return Debug.DEG;
    }

    /**
     * The three listeners are created once per application and reused for every native login
     * attempt; bindActivity repoints them at whichever activity is current.
     */
    private PlatformLoginListener qqListener = new TencentLoginListener();
    private PlatformLoginListener weiboListener = new SinaWeiboLoginListener();
    private PlatformLoginListener wechatListener = new WechatLoginListener();

    /**
     * Target of the native login UI and of the EventBus forwards below; null when no activity is
     * bound, and then those forwards are skipped.
     */
    private AccountActivity currentActivity;

    /**
     * True for a missing or finishing activity; the login entry points and the listeners use it to
     * drop work that would otherwise touch a dead screen.
     */
    private boolean isActivityUnavailable(AccountActivity activity) {
        return activity == null || activity.isFinishing();
    }

    /**
     * For a non-null activity, asks PlatformFactory for all three platforms and discards the
     * results, so these calls matter only for whatever PlatformFactory does when first asked with
     * this activity. A null activity skips that step and clears the field and all three listeners,
     * which is how clearCurrentActivity unbinds.
     */
    public void bindActivity(AccountActivity activity) {
        if (activity != null) {
            PlatformFactory.getPlatform(activity, PlatformTencent.class);
            PlatformFactory.getPlatform(activity, PlatformSinaWeibo.class);
            PlatformFactory.getPlatform(activity, PlatformWeixin.class);
        }
        weiboListener.setActivity(activity);
        currentActivity = activity;
        qqListener.setActivity(activity);
        wechatListener.setActivity(activity);
    }

    /**
     * Checks run in this order, and each failure ends the attempt: a bound live activity (silent
     * return), QQ installed (checkInstalled must return 1), network, then platform. A null
     * platform shows the unsupported-login toast and finishes the activity. On success, progress
     * is shown before authorize, and TencentLoginListener receives the outcome.
     */
    public void loginWithQq() {
        if (isActivityUnavailable(currentActivity)) return;
        // 返回 1 表示已安装
        if (PackageNames.checkInstalled(this, "com.tencent.mobileqq") != 1) {
            Toast.makeText(this, getResources().getString(R.string.qq_not_installed), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            Toast.makeText(this, getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_LONG).show();
            return;
        }
        // The platform is fetched with the current activity each time rather than cached, so it
        // always belongs to the screen now bound.
        Platform platform = PlatformFactory.getPlatform(currentActivity, PlatformTencent.class);
        if (platform != null) {
            currentActivity.showProgress();
            platform.setListener(qqListener);
            platform.authorize();
        } else {
            CustomToast.getInstance().show(R.string.account_unsupported_login_type);
            currentActivity.finish();
        }
    }

    /**
     * Same sequence as loginWithQq, written as an if/else instead of early returns; a missing
     * Weibo app just shows the toast and falls out of the method.
     */
    public void loginWithWeibo() {
        if (isActivityUnavailable(currentActivity)) return;
        if (PackageNames.checkInstalled(this, "com.sina.weibo") != 1) {
            Toast.makeText(this, getResources().getString(R.string.weibo_not_installed), Toast.LENGTH_LONG).show();
        } else {
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
                Toast.makeText(this, getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_LONG).show();
                return;
            }
            Platform platform = PlatformFactory.getPlatform(currentActivity, PlatformSinaWeibo.class);
            if (platform != null) {
                currentActivity.showProgress();
                platform.setListener(weiboListener);
                platform.authorize();
            } else {
                CustomToast.getInstance().show(R.string.account_unsupported_login_type);
                currentActivity.finish();
            }
        }
    }

    /**
     * Unlike QQ and Weibo, WeChat logs in with login(new UserInfoRequest()) instead of authorize,
     * and its listener treats action 3008 rather than 65537 as success.
     */
    public void loginWithWechat() {
        if (isActivityUnavailable(currentActivity)) return;
        if (PackageNames.checkInstalled(this, "com.tencent.mm") != 1) {
            Toast.makeText(this, getResources().getString(R.string.webchat_not_installed), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
            Toast.makeText(this, getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_LONG).show();
            return;
        }
        Platform platform = PlatformFactory.getPlatform(currentActivity, PlatformWeixin.class);
        if (platform != null) {
            currentActivity.showProgress();
            platform.setListener(wechatListener);
            platform.login(new PlatformWeixin.UserInfoRequest());
        } else {
            CustomToast.getInstance().show(R.string.account_unsupported_login_type);
            currentActivity.finish();
        }
    }

    /**
     * Base for the reusable native listeners; the package-private activity field is written only
     * through setActivity from bindActivity and read directly by the subclasses.
     */
    private abstract static class PlatformLoginListener extends PlatformListener {
        AccountActivity activity;

        void setActivity(AccountActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Handles QQ authorization results for the native screen. A success reads the access token and
     * expiry from TencentTokenHelper and hands them to MTAccount.loginWithToken; the account
     * outcome then arrives as EventBus events. A failure that carries a message toasts it and
     * hides progress. A failure with no message leaves progress on screen.
     */
    private class TencentLoginListener extends PlatformLoginListener {
        @Override
        public void onStatus(Platform platform, int action, PlatformResponse response, Object... extras) {
            if (isActivityUnavailable(activity)) {
                return;
            }
            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): action = " + action);
            }
            // Example: action 65537 with code 0 goes down the token path; the same action with
            // code 1 and a message goes to the toast branch; code 1 with an empty message matches
            // neither branch.
            if (action == 65537 && response != null && response.getCode() == 0) {
                if (debugLogging) {
                    TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): login success");
                }

                String accessToken = TencentTokenHelper.getAccessToken(MeituDiy.this);
                String expires = TencentTokenHelper.getExpiresIn(MeituDiy.this);
                PlatformToken token = new PlatformToken();
                token.setAccessToken(accessToken);
                token.setExpiresIn(expires);

                // Progress is shown again so it stays visible while the account SDK exchanges the
                // QQ token.
                activity.showProgress();
                //这里调用 MTAccount 中的登录接口用于实现第三方联合登录需要传递包括第三方的 Token 在内一些参数
                MTAccount.loginWithToken(activity, token, AccountSdkPlatform.QQ);
            } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                CustomToast.getInstance().show(response.getMessage());
                activity.hideProgress();
                if (debugLogging) {
                    TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): code = " + response.getCode());
                }
            }
            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): finish");
            }
            // Detaches after any handled status so a later callback is not sent to this listener;
            // loginWithQq attaches it again on the next attempt. The early return above skips
            // this, leaving the listener attached when the activity is gone.
            platform.setListener(null);
        }
    }


    /**
     * Same flow as the QQ listener, but the token carries the Weibo refresh token instead of an
     * expiry, and it is sent as AccountSdkPlatform.SINA.
     */
    private class SinaWeiboLoginListener extends PlatformLoginListener {
        @Override
        public void onStatus(Platform platform, int action, PlatformResponse response, Object... extras) {
            if (isActivityUnavailable(activity)) {
                return;
            }

            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): action = " + action);
            }
            if (action == 65537 && response != null && response.getCode() == 0) {
                if (debugLogging) {
                    TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): login success");
                }

                String accessToken = SinaWeiboTokenHelper.getAccessToken(MeituDiy.this);
                String refreshToken = SinaWeiboTokenHelper.getRefreshToken(MeituDiy.this);

                PlatformToken token = new PlatformToken();
                token.setAccessToken(accessToken);
                token.setRefreshToken(refreshToken);

                activity.showProgress();
                //这里调用 MTAccount 中的登录接口用于实现第三方联合登录需要传递包括第三方的 Token 在内一些参数
                MTAccount.loginWithToken(activity, token, AccountSdkPlatform.SINA);
            } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                CustomToast.getInstance().show(response.getMessage());
                activity.hideProgress();
                if (debugLogging) {
                    TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): code = " + response.getCode());
                }
            }
            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): finish");
            }
            platform.setListener(null);
        }
    }


    /**
     * WeChat listener. Besides onStatus it overrides onCancel, which hides progress and detaches
     * itself so a cancelled WeChat login does not leave the spinner showing.
     */
    private class WechatLoginListener extends PlatformLoginListener {
        @Override
        public void onCancel(Platform platform, int action) {
            super.onCancel(platform, action);

            if (isActivityUnavailable(activity)) {
                return;
            }

            activity.hideProgress();

            platform.setListener(null);

            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onCancel(): action = " + action);
            }
        }

        @Override
        public void onStatus(Platform platform, int action, PlatformResponse response, Object... extras) {
            if (isActivityUnavailable(activity)) {
                return;
            }
            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): action = " + action);
            }
            // Example: action 3008 with code 0 reads the WeChat access token; no refresh token or
            // expiry is set for this platform.
            if (action == 3008 && response != null && response.getCode() == 0) {
                if (debugLogging) {
                    TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): login success");
                }
                String accessToken = WeixinTokenHelper.getAccessToken(MeituDiy.this);
                PlatformToken token = new PlatformToken();
                token.setAccessToken(accessToken);
                activity.showProgress();
                //这里调用 MTAccount 中的登录接口用于实现第三方联合登录需要传递包括第三方的 Token 在内一些参数
                MTAccount.loginWithToken(activity, token, AccountSdkPlatform.WECHAT);
            } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                CustomToast.getInstance().show(response.getMessage());
                activity.hideProgress();
                if (debugLogging) {
                    TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): code = " + response.getCode());
                }
            }

            if (debugLogging) {
                TraceLog.d("MeituDiy", "[AccountActivity] onStatus(): finish");
            }

            platform.setListener(null);
        }
    }

    /**
     * Registered in initAccount as the MTAccount platform callback for logins started from the
     * account web pages. onThirdPartyLogin compares platform.getValue() with the QQ, SINA and
     * WECHAT values, and any other value does nothing. Unlike the native path, it uses the
     * activity it is given and shows no progress. A null platform only toasts, without finishing
     * anything. Each call attaches a new anonymous listener, which answers through
     * loginWithTokenInWebView with the web view and request code.
     */
    private class H5ThirdPartyLoginHandler extends MTAccount.PlatformCallback {

        /**
         * No work is needed when the account SDK's activity is created.
         */
        @Override
        public void onActivityCreated(Activity activity) {

        }

        @Override
        public void onThirdPartyLogin(Activity activity,
                      CommonWebView webView,
                      AccountSdkPlatform platform,
                      int requestCode) {
            // qq登录
            if (AccountSdkPlatform.QQ.getValue()
                    .equals(platform.getValue())) {
                // A QQ client that is not installed or a missing network only shows a toast on the
                // calling activity; the web page gets no reply from this handler.
                if (PackageNames.checkInstalled(activity, "com.tencent.mobileqq") != 1) {
                    Toast.makeText(activity, getResources().getString(R.string.qq_not_installed), Toast.LENGTH_LONG).show();
                } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
                    Toast.makeText(activity, getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_LONG).show();
                } else {
                    Platform platformLogin = PlatformFactory.getPlatform(activity, PlatformTencent.class);
                    if (platformLogin == null) {
                        CustomToast.getInstance().show(R.string.account_unsupported_login_type);
                        return;
                    }
                    // The anonymous listener captures activity, webView and requestCode from this
                    // call, so the reply goes back to the page that asked.
                    platformLogin.setListener(new PlatformListener() {
                        @Override
                        public void onStatus(Platform platform, int action, PlatformResponse response, Object... extras) {
                            if (debugLogging) {
                                TraceLog.d("MeituDiy", "[initH5ThirdPartyLogin] QQ onStatus(): action = " + action);
                            }
                            if (65537 == action && response != null && response.getCode() == 0) {
                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[initH5ThirdPartyLogin] QQ onStatus(): login success");
                                }

                                // The QQ and Weibo branches read tokens with the calling activity
                                // as context, and the WeChat branch uses the application; both are
                                // Contexts the token helpers accept.
                                String accessToken = TencentTokenHelper.getAccessToken(activity);
                                String expires = TencentTokenHelper.getExpiresIn(activity);

                                PlatformToken token = new PlatformToken();
                                token.setAccessToken(accessToken);
                                token.setExpiresIn(expires);

                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[initH5ThirdPartyLogin] QQ onStatus(): token received, expires = " + expires);
                                }
                                //这里调用 MTAccount 中的登录接口用于实现第三方联合登录需要传递包括第三方的 Token 在内一些参数
                                MTAccount.loginWithTokenInWebView(activity, webView, token, AccountSdkPlatform.QQ, requestCode);
                            } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                                CustomToast.getInstance().show(response.getMessage());
                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[initH5ThirdPartyLogin] QQ onStatus(): code = " + response.getCode());
                                }
                            }

                            if (debugLogging) {
                                TraceLog.d("MeituDiy", "[initH5ThirdPartyLogin] QQ onStatus(): finish");
                            }

                            // Detaches the one-off listener after its first handled status.
                            platform.setListener(null);
                        }
                    });
                    platformLogin.authorize();
                }
            }
            // 微博登录
            else if (AccountSdkPlatform.SINA.getValue().equals(platform.getValue())) {
                if (PackageNames.checkInstalled(activity, "com.sina.weibo") != 1) {
                    Toast.makeText(activity, getResources().getString(R.string.weibo_not_installed), Toast.LENGTH_LONG).show();
                } else {
                    if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
                        Toast.makeText(activity, getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_LONG).show();
                    } else {
                        // The Weibo branch has the same structure as QQ, with a refresh token in
                        // place of the expiry.
                        Platform platformLogin = PlatformFactory.getPlatform(activity, PlatformSinaWeibo.class);
                        if (platformLogin == null) {
                            CustomToast.getInstance().show(R.string.account_unsupported_login_type);
                            return;
                        }
                        platformLogin.setListener(new PlatformListener() {
                            @Override
                            public void onStatus(Platform platform, int action, PlatformResponse response, Object... extras) {
                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[AccountActivity] SINO onStatus(): action = " + action);
                                }
                                if (65537 == action && response != null && response.getCode() == 0) {
                                    if (debugLogging) {
                                        TraceLog.d("MeituDiy", "[AccountActivity] SINO onStatus(): login success");
                                    }

                                    String accessToken = SinaWeiboTokenHelper.getAccessToken(activity);
                                    String refreshToken = SinaWeiboTokenHelper.getRefreshToken(activity);

                                    PlatformToken token = new PlatformToken();
                                    token.setAccessToken(accessToken);
                                    token.setRefreshToken(refreshToken);

                                    if (debugLogging) {
                                        TraceLog.d("MeituDiy", "[AccountActivity] SINO onStatus(): tokens received");
                                    }
                                    //这里调用 MTAccount 中的登录接口用于实现第三方联合登录需要传递包括第三方的 Token 在内一些参数
                                    MTAccount.loginWithTokenInWebView(activity, webView, token, AccountSdkPlatform.SINA, requestCode);
                                } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                                    CustomToast.getInstance().show(response.getMessage());
                                    if (debugLogging) {
                                        TraceLog.d("MeituDiy", "[AccountActivity] SINO onStatus(): code = " + response.getCode());
                                    }
                                }
                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[AccountActivity] SINO onStatus(): finish");
                                }
                                platform.setListener(null);
                            }
                        });
                        platformLogin.authorize();
                    }
                }
            }
            // 微信登录
            else if (AccountSdkPlatform.WECHAT.getValue()
                    .equals(platform.getValue())) {
                if (PackageNames.checkInstalled(activity, "com.tencent.mm") != 1) {
                    Toast.makeText(activity, getResources().getString(R.string.webchat_not_installed), Toast.LENGTH_LONG).show();
                } else {
                    if (!NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
                        Toast.makeText(activity, getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_LONG).show();
                    } else {
                        // The WeChat branch starts with login(UserInfoRequest) and waits for
                        // action 3008, like the native WeChat path.
                        Platform platformLogin = PlatformFactory.getPlatform(activity, PlatformWeixin.class);
                        if (platformLogin == null) {
                            CustomToast.getInstance().show(R.string.account_unsupported_login_type);
                            return;
                        }
                        platformLogin.setListener(new PlatformListener() {
                            @Override
                            public void onStatus(Platform platform, int action, PlatformResponse response, Object... extras) {
                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[AccountActivity] Wechat onStatus(): action = " + action);
                                }
                                if (3008 == action && response != null && response.getCode() == 0) {
                                    if (debugLogging) {
                                        TraceLog.d("MeituDiy", "[AccountActivity] Wechat onStatus(): login success");
                                    }
                                    String accessToken = WeixinTokenHelper.getAccessToken(MeituDiy.this);
                                    PlatformToken token = new PlatformToken();
                                    token.setAccessToken(accessToken);
                                    //这里调用 MTAccount 中的登录接口用于实现第三方联合登录需要传递包括第三方的 Token 在内一些参数
                                    MTAccount.loginWithTokenInWebView(activity, webView, token, AccountSdkPlatform.WECHAT, requestCode);
                                } else if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                                    CustomToast.getInstance().show(response.getMessage());
                                    if (debugLogging) {
                                        TraceLog.d("MeituDiy", "[AccountActivity] Wechat onStatus(): code = " + response.getCode());
                                    }
                                }
                                if (debugLogging) {
                                    TraceLog.d("MeituDiy", "[AccountActivity] Wechat onStatus(): finish");
                                }
                                platform.setListener(null);
                            }
                        });
                        platformLogin.login(new PlatformWeixin.UserInfoRequest());
                    }
                }
            }
        }

        /**
         * Left empty; results of web-started logins are not processed here.
         */
        @Override
        public void onThirdPartyLoginResult(Activity activity, CommonWebView webView, AccountSdkPlatform platform, int requestCode, Intent data) {

        }

        /**
         * Passes every activity result the account SDK reports on to PlatformFactory, which is
         * where the platform objects receive them.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PlatformFactory.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * BaseApplication.setInstance runs before the process check, so every process has it, but
     * every other step runs only in the main process. initAnalytics and MeiYin.init run before
     * EventBus registration and initAccount. Push starts on its own thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // 调试时记录初始化的各个阶段
        int initPhase = 0;

        BaseApplication.setInstance(this);

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        // Secondary processes (the LeakCanary analyzer, for example) stop here and skip every SDK
        // setup below.
        if (!MeiYin.isAppMainProcess(this)) return;

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        debugLogging = Debug.DEG;
        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");

        // Not gated by debugLogging: every main-process start logs the debug flag, channel and
        // version.
        Log.d("MeituDiy", Debug.DEG + ", Channel=" + getChannel2()
                        + ", VersionName=" + AppUtils.getVersionName()
                        + ", VersionCode=" + AppUtils.getVersionCode()
        );

        // Both the general Logger and the platform library's own Logger follow the same
        // MEITU_LIB_LOG switch, which also turns on the Weibo SDK log below.
        Logger.setLevel(Debug.MEITU_LIB_LOG ? Logger.LogLevel.VERBOSE : Logger.LogLevel.NONE);
        com.renvozo.libmtsns.framwork.parser.Logger.setLevel(Debug.MEITU_LIB_LOG ? com.renvozo.libmtsns.framwork.parser.Logger.Level.ALL : com.renvozo.libmtsns.framwork.parser.Logger.Level.NONE);

        if (Debug.MEITU_LIB_LOG) {
            LogUtil.enableLog();
        }

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        initAnalytics();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        MeiYin.init(this, new MeiYinInitializerImpl(), true, true);

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        // Registration happens before initAccount, so the @Subscribe handlers below already
        // receive any event the account SDK posts once it is set up.
        EventBus.getDefault().register(this);

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        initAccount();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        // Push setup runs on a named background thread so it does not hold up the rest of
        // onCreate.
        new Thread(PushNotifier::initPush, "PushManager-Init-Thread").start();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        initAuxSdk();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        initUmengAnalytics();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        MeiYin.requestSkinData();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        AppUtil.requestVersionDataIfNeeded();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        SkinManager.getInstance().initLocalCache();

        if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        // If the analytics device id already exists, startup is reported here; otherwise the gid
        // listener set in initAnalytics reports it when an id first arrives. Example: first
        // install with no id yet skips this, and a later gid callback with a non-empty id reports
        // once.
        if (!startupReported && !TextUtils.isEmpty(getGid2())) {
            BehaviorReportUtils.reportStartup();
            startupReported = true;
            if (debugLogging) TraceLog.d("MeituDiy:interval", ++initPhase + "");
        }
    }

    /**
     * Environment selection: a debug build with HOST_PREFIX "beta" gives 2, a debug build with any
     * other non-empty prefix gives 1, and all other cases give 0. Init, debug mode and the H5
     * callback are set after that.
     */
    private void initAccount() {
        if (isDebug() && !TextUtils.isEmpty(Debug.HOST_PREFIX)) {
            MTAccount.setEnvironment("beta".equals(Debug.HOST_PREFIX) ? 2 : 1);
        } else {
            MTAccount.setEnvironment(0);
        }
        MTAccount.init(this, getChannel2());
        MTAccount.setDebug(isDebug());
        MTAccount.setPlatformCallback(new H5ThirdPartyLoginHandler());
    }

    /**
     * Configures the analytics SDK from the debug switches and passes flags 17 unchanged. It then
     * sets the channel and, when someone is logged in, the user id.
     */
    private void initAnalytics() {
        AnalyticsFacade.setup(this)
                .setEnabled(true)
                .setDebug(Debug.DEG)
                .setConsoleLogLevel(Debug.MEITU_LIB_LOG ? AnalyticsLogLevel.VERBOSE : AnalyticsLogLevel.NONE)
                .setFileLogLevel(Debug.MEITU_LIB_LOG ? AnalyticsLogLevel.DEBUG : AnalyticsLogLevel.ERROR)
                .setFlags(17)
                .setGidChangedListener((gid, clientId) -> {
                    // Gets the same one-time startup report as the end of onCreate, for installs
                    // whose device id arrives after startup.
                    if (!TextUtils.isEmpty(gid) && !startupReported) {
                        BehaviorReportUtils.reportStartup();
                        startupReported = true;
                    }
                })
                .start();
        AnalyticsFacade.setChannel(getChannel2());
        long uid = getUserId2();
        // A uid of 0 or below, as when no login data is stored, leaves the analytics user unset.
        if (uid > 0) AnalyticsFacade.setUid(String.valueOf(uid));
    }

    private void initAuxSdk() {
        // LeakCanary is installed only outside its own analyzer process; the cast picks the
        // Context overload of isInAnalyzerProcess.
        if (!LeakCanary.isInAnalyzerProcess((Context) this)) {
            LeakCanary.install(this);
        }
    }

    private void initUmengAnalytics() {
        // UMConfigure.init takes the app key, channel, device type and push secret in that order;
        // the channel is the same Walle channel used everywhere else.
        UMConfigure.init(this, "", getChannel2(), 1, null);
        UMConfigure.setLogEnabled(debugLogging);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.setCatchUncaughtExceptions(true);
        // Feeds every activity's resume and pause to Umeng for session tracking, so no activity
        // has to call MobclickAgent itself.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                MobclickAgent.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MobclickAgent.onPause(activity);
            }
        });
    }

    /**
     * After registration finishes, the uid is read from the stored login data, then the MeiYin
     * callback and the bound activity are notified, and the uid goes to both analytics libraries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountSdkRegister(LoginConnectedEvent event) {
        String uid = String.valueOf(getUserId2());
        if (debugLogging) TraceLog.d("MeituDiy", "AccountSdkRegister: uid=" + uid);

        if (loginCallback != null) {
            loginCallback.onLoginSuccess();
        }

        if (currentActivity != null) {
            currentActivity.onRegister(event);
        }

        AnalyticsFacade.setUid(uid);
        MobclickAgent.onProfileSignIn(uid);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountSdkRelogin(ReloginEvent event) {
        TraceLog.d("MeituDiy", "relogin");
        MeiYin.logout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountSdkShowWebview(ShowWebviewEvent event) {
        if (currentActivity != null) {
            currentActivity.onShowWebview(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountSdkLoginSuccess(ActivityParamsHolder params) {
        String uid = String.valueOf(getUserId2());
        if (debugLogging) TraceLog.d("MeituDiy", "onAccountSdkLogin: uid=" + uid);

        AnalyticsFacade.setUid(uid);
        MobclickAgent.onProfileSignIn(uid);

        if (loginCallback != null) {
            loginCallback.onLoginSuccess();
        }

        if (currentActivity != null) {
            currentActivity.onLoginSuccess(params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountThirdLoginFailure(ThirdPartyLoginFailureEvent event) {
        if (currentActivity != null) {
            currentActivity.onThirdLoginFailure(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartAccountManage(StartAccountManageEvent event) {
        // Opens the account SDK's account management for the activity carried by the event.
        MTAccount.startAccountManage(event.activityWrf.get());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartAccountProfile(AccountProfileEvent event) {
        // Opens the account web view at the profile dispatch route, using the account SDK's client
        // id.
        AccountSdkWebViewActivity.start(event.activityWrf.get(), AccountSdk.getClientId(),
                "/index.html#!/client/dispatch?action=profile", null);
    }

    /**
     * Handed to MeiYin.init in onCreate. Most methods delegate to the helpers at the end of
     * MeituDiy; soft id 52 and the "meiyin" scheme are fixed values returned as they stand.
     */
    private class MeiYinInitializerImpl implements MeiYinInitializer {
        @Override
        public int getSoftId() {
            return 52;
        }

        @Override
        public String getChannel() {
            return getChannel2();
        }

        @Override
        public String getClientId() {
            return getClientId2();
        }

        /**
         * The stored token is URL-decoded as UTF-8 before MeiYin gets it. UTF-8 is always
         * supported in Java, so the empty-string fallback is practically unreachable.
         */
        @Override
        public String getAccessToken() {
            String accessToken;
            try {
                accessToken = URLDecoder.decode(AccountSdk.getAccessToken(getClientId()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                accessToken = "";
            }
            return accessToken;
        }

        @Override
        public String getGid() {
            return getGid2();
        }

        @Override
        public long getUserId() {
            return getUserId2();
        }

        /**
         * A logged-in user (id not 0) is looked up in the stored history JSON by uid as a string.
         * The first matching entry supplies avatar, name, email and phone. No login, no history, a
         * parse result of null or empty, or no match all return null.
         */
        @Override
        public UserInfo getUserInfo() {
            long userId = getUserId();
            if (userId != 0) {
                String jsonString = UserHistoryStore.getUserHistoryJson();
                if (!TextUtils.isEmpty(jsonString)) {
                    List<AccountSdkUserHistoryBean> list = AccountJsonParser.parseList(jsonString, AccountSdkUserHistoryBean.class);
                    if (list != null && !list.isEmpty()) {
                        for (AccountSdkUserHistoryBean bean : list) {
                            String uidStr = String.valueOf(userId);
                            // Example: userId 12345 matches the first history entry whose getUid()
                            // is "12345".
                            if (uidStr.equals(bean.getUid())) {
                                return new UserInfo(bean.getAvatar(), bean.getScreen_name(),
                                        bean.getEmail(), bean.getPhone());
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public boolean isLogin() {
            return MTAccount.isLogin();
        }

        @Override
        public String getAppScheme() {
            return "meiyin";
        }

        @Override
        public boolean isDebug() {
            return Debug.DEG;
        }

        @Override
        public String getDebugEnvironment() {
            return Debug.HOST_PREFIX;
        }

        @Override
        public String getWebDebugHost() {
            return Debug.HOST;
        }

        @Override
        public void login(Activity activity, BaseInitializer.LoginFinishCallback callback) {
            loginCallback = callback;
            activity.startActivity(new Intent(activity, AccountActivity.class));
        }

        @Override
        public void logout() {
            MTAccount.logout();
            PushNotifier.unbindUser();

            AnalyticsFacade.setUid(null);
            MobclickAgent.onProfileSignOff();
        }

        @Override
        public void logEvent(String id) {
            if (debugLogging) {
                TraceLog.d("MeituDiy:log_event", "logEvent() called with: id = [" + id + "]");
            }
            AnalyticsFacade.trackEventNoParams(id);
            // Each event goes to both the analytics SDK and Umeng under the same id.
            MobclickAgent.onEvent(MeiYin.getApplication(), id);
        }

        @Override
        public void logEvent(String id, Map<String, String> values) {
            if (values == null || values.size() == 0) {
                logEvent(id);
                return;
            }
            if (debugLogging) {
                TraceLog.d("MeituDiy:log_event", "logEvent() called with: id = [" + id + "], values = [" + values + "]");
            }

            EventParam[] params = new EventParam[values.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                params[i++] = new EventParam(entry.getKey(), entry.getValue());
            }

            AnalyticsFacade.trackEvent(id, params);
            MobclickAgent.onEvent(MeiYin.getApplication(), id, values);
        }

        @Override
        public boolean openCamera(Activity activity, int requestCode) {
            return false;
        }

        @Override
        public void startMainActivity(Activity activity) {
            MainActivity.launch(activity);
        }

        @Override
        public void startMainActivity(Activity activity, Uri feedData) {
            MainActivity.launchFromUri(activity, feedData);
        }

        @Override
        public void startTrackPage(String name) {
            AnalyticsFacade.startTrackPage(name);
        }

        @Override
        public void stopTrackPage(String name) {
            AnalyticsFacade.stopTrackPage(name);
        }
    }

    /**
     * MeiYin's gid is the analytics SDK's device id; it can be empty before the SDK has one, which
     * is what the startup-report checks test.
     */
    private String getGid2() {
        return AnalyticsFacade.getDeviceId();
    }

    /**
     * Reads the stored login-connect data for this app's client id and parses its id_ex. With no
     * data, an empty string goes to NumberFormatUtil.parseLong; callers treat 0 as not logged in.
     */
    private long getUserId2() {
        AccountSdkLoginConnectBean data = LoginConnectStore.getLoginConnectData(getClientId2());
        String uid = data == null ? "" : data.getId_ex();
        return NumberFormatUtil.parseLong(uid);
    }

    private String getChannel2() {
        // Walle reads the channel written into the installed APK; the second argument is the
        // fallback returned when there is none.
        return WalleChannelReader.getChannel(MeituDiy.this, "setup");
    }

    /**
     * Resolves the client id from the account_client_id string resource on first use and caches
     * it. An exception returns an empty string without caching, so the next call tries again.
     */
    private String getClientId2() {
        try {
            if (TextUtils.isEmpty(clientId)) {
                clientId = ClientIdResolver.resolve(getString(R.string.account_client_id), false);
            }
            return clientId;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
