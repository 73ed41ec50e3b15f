/*
 * Handles the third-party login command and builds the strings that carry a login result back to
 * the page. execute reads a platform type and an action id, from the JSON model when the page sent
 * a handler code or from the URI query otherwise. handleLoginType then passes the action to the
 * callback method for that platform. The static helpers work in the other direction:
 * buildAuthQuery chooses a URL-encoded query or a JSON member list, and getCallbackUrl places that
 * text either after a login-callback fragment of a page URL or inside a script that dispatches a
 * page event.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.ScriptCommand;
import com.renvozo.webview.utils.UnProguard;

/**
 * 授权登录
 */

public class AccountSdkJsFunLoginAuth extends SchemeProcessor {
    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        final ScriptCommand scriptCommand = new AccountSdkScriptCommand(activity, commonWebView, uri);
        if (scriptCommand.hasHandlerCode()) {
            scriptCommand.requestParams(scriptCommand.new ModelCallback<Model>(Model.class) {
                @Override
                public void onModelParsed(Model model) {
                    // With a null model nothing is dispatched, though the command still reports
                    // handled.
                    if (model == null) {
                        return;
                    }
                    handleLoginType(model.type, model.action);
                }
            });
        } else {
            String type = getParam(uri, "type");
            String loginAction = getParam(uri, "action");
            handleLoginType(type, loginAction);
        }

        return true;
    }

    private void handleLoginType(String type, String actionId) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        // The action defaults to 0 when it is absent or not a whole number, so "3" gives 3 and "x"
        // gives 0.
        int loginAction = 0;
        if (!TextUtils.isEmpty(actionId)) {
            try {
                loginAction = Integer.valueOf(actionId);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        AccountSdkLog.debug("loginAction:" + loginAction);
        SchemeCallback sc = getCallback();
        // Types must match exactly, including case; an unknown type or an unbound callback does
        // nothing.
        switch (type) {
            case "wechat":
                if (sc != null) {
                    sc.onWechatLogin(loginAction);
                }
                break;
            case "weibo":
                if (sc != null) {
                    sc.onWeiboLogin(loginAction);
                }
                break;
            case "qq":
                if (sc != null) {
                    sc.onQqLogin(loginAction);
                }
                break;
            case "facebook":
                if (sc != null) {
                    sc.onFacebookLogin(loginAction);
                }
                break;
            case "google":
                if (sc != null) {
                    sc.onGoogleLogin(loginAction);
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * 构建登录回调url
     *
     * @param params           参数拼接字符串
     * @param type             为0时返回回调url，否则返回js脚本
     * @param callbackUrl      派发url
     * @param currentActivity  当前activity
     */
    public static String getCallbackUrl(final String params, final int type,
                                        final String callbackUrl, Context currentActivity) {
        String query = params;
        if (TextUtils.isEmpty(query)) {
            // An empty params string is replaced with a quoted empty literal before either form is
            // built.
            query = " '' ";
        }
        if (type == 0) {
            StringBuilder sb = new StringBuilder();
            // The web activity's current URL wins over callbackUrl, and with neither an empty
            // string is returned. For a base P and query a=1 the result is P#!/login_callback?a=1.
            if (!TextUtils.isEmpty(AccountSdkWebViewActivity.getCurrentUrl())) {
                sb.append(AccountSdkWebViewActivity.getCurrentUrl());
            } else if (!TextUtils.isEmpty(callbackUrl)){
                sb.append(callbackUrl);
            } else {
                return "";
            }
            sb.append("#!/login_callback");
            sb.append("?").append(query);
            return sb.toString();
        } else {
            // Any non-zero type yields the script form instead of a URL.
            return buildCallbackScript(query);
        }
    }

    /**
     * === 拼接js脚本 ===
     */
    private static String buildCallbackScript(String params) {
        StringBuilder sb = new StringBuilder();
        // params is placed verbatim between the braces, so it must already be a JSON member list
        // such as the one buildAuthParams returns.
        sb.append("javascript:WebviewJsBridge.dispatchEvent('_account_third_party_callback_dispatch_', {")
                .append(params).append("});");
        return sb.toString();
    }

    /**
     * === 拼接回调参数字符串 ===
     *
     * {@code actionId} 平台操作类型id
     * {@code externalToken} 授权登录后第三方返回的token
     * {@code refreshToken} 对应平台的refresh_token
     * {@code expiresIn} 第三方授权登录到期时间
     * {@code platform} 第三方授权登录平台类型
     */
    public static String buildAuthQuery(final int actionId, final String externalToken,
                                        final String refreshToken, final String expiresIn, final String platform) {
        // Action 0 gives the query-string form; any other action gives the member-list form, with
        // the action number included.
        if (actionId == 0) {
            return buildTokenQuery(externalToken, refreshToken, expiresIn, platform);
        }
        return buildAuthParams(actionId, externalToken, refreshToken, expiresIn, platform);
    }

    public static String buildAuthParams(final int actionId, final String externalToken,
                                        final String refreshToken, final String expiresIn, final String platform) {
        // Values are joined as quoted strings and the action as a bare number. For action 2,
        // platform qq, token t, expiry 60 and refresh r, the text is "action":2,"platform":"qq",
        // "external_token": "t","expires_in":"60","refresh_token":"r".
        return "\"action\":" + actionId +
                "," +
                "\"platform\":\"" + nullToEmpty(platform) + "\"" + ", " +
                "\"external_token\": \"" + nullToEmpty(externalToken) + "\"" +
                "," +
                "\"expires_in\":\"" + nullToEmpty(expiresIn) + "\"" +
                "," +
                "\"refresh_token\":\"" + nullToEmpty(refreshToken) + "\"";
    }

    /**
     * 拼接token参数
     */
    public static String buildTokenQuery(final String externalToken,
                                         final String refreshToken, final String expiresIn, final String platform) {
        // Nulls become empty and each value is URL-encoded. Token "a b", no refresh token, expiry
        // 7200 and platform qq give
        // external_token=a%20b&refresh_token=&expires_in=7200&platform=qq.
        return "external_token=" + Uri.encode(nullToEmpty(externalToken)) +
                "&refresh_token=" + Uri.encode(nullToEmpty(refreshToken)) +
                "&expires_in=" + Uri.encode(nullToEmpty(expiresIn)) +
                "&platform=" + Uri.encode(nullToEmpty(platform));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void afterExecute(Uri uri) {

    }

    public static class Model implements UnProguard {
        public String type;
        public String action;
    }
}
