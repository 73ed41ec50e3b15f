/*
 * Maps each command host sent by the web page to the processor class that handles it, and hands
 * out one processor per command. A caller looks up a command by host with setHost, then calls
 * getSchemeProcessor on the result. That method builds the processor by reflection on first use
 * and keeps it in the enum constant, so every later lookup of the same command shares that
 * instance and whatever callback it holds. clearCallBack walks every constant and asks only the
 * processors already built to drop their callbacks.
 */
package com.renvozo.library.account.protocol;

import android.support.annotation.Nullable;


/**
 * 通信协议
 */

public enum AccountSdkCommandProtocol {
    LOGIN_AUTHORIZATION("accountLoginAuth", AccountSdkJsFunLoginAuth.class),
    LOGIN_CONNECTED("accountLoginConnect", AccountSdkJsFunLoginConnected.class),
    WEBVIEW_TITLE("accountSetWebViewTitle", AccountSdkJsFunWebViewTitle.class),
    LOGIN_CLOSE_WEBVIEW("accountCloseWebView", AccountSdkJsFunCloseWebView.class),
    LOGOUT("accountLogout", AccountSdkJsFunLogout.class),
    REFRESH_TOKEN("accountRefreshAccessToken", AccountSdkJsFunRefreshToken.class),
    SELECT_COUNTRY_CODE("accountSelectCountryCallingCodes", AccountSdkJsFunSelectCountryCodes.class),
    SELECT_REGION("accountSelectRegion", AccountSdkJsFunSelectRegion.class),
    SELECT_DATE("accountSelectDate",AccountSdkJsFunSelectDate.class),
    RELOGIN("accountRelogin", AccountSdkJsFunRelogin.class),
    THIRD_AUTH_FAILED("accountThirdPartyAccountAuthFailed", AccountSdkJsThirdAuthFaild.class),
    SHOW_WEBVIEW("accountNeedShowWebView", AccountSdkJsFunShowWebView.class),
    JS_BACK("accountBacking", AccountSdkJsBackContinue.class),
    SAFETY_VERIFIED("accountSafetyVerified", AccountSdkJsSafetyVerified.class) ,
    SAFETY_VERIFIED_SUBMITED("accountSafetyVerifiySubmited", AccountSdkJsSafetyVerifiySubmited.class) ,
    SAFETY_VERIFIED_IGNORED("accountSafetyVerifyUserIgnored", AccountSdkJsSafetyVerifyIgnored.class) ,
    ACCOUNT_NOTICE("accountNotice", AccountSdkJsFunAccountNotice.class) ,
    ACCOUNT_UNBIND_PLATFORM("accountThirdPartyAccountUnbind", AccountSdkThirdPartyAccountUnbind.class) ,
    ACCOUNT_READY_SHOW_WEBVIEW("accountReadyShowWebView", AccountSdkJsReadyShowWebView.class),
    ACCOUNT_OPEN_ZM_CERT("accountOpenZmxy", AccountSdkJsOpenZMCert.class),

    ;

    /**
     * Each constant keeps its host string and processor class; the processor itself stays null
     * until it is first requested.
     */
    private AccountSdkCommandProtocol(String host, Class<? extends SchemeProcessor> clz) {
        mHost = host;
        mSchemeProcessorCls = clz;
    }

    public static void clearCallBack() {
        AccountSdkCommandProtocol[] values = AccountSdkCommandProtocol.values();
        for (AccountSdkCommandProtocol protocol : values) {
            protocol.unbindCallBack();
        }
    }

    /**
     * 按host查找协议，忽略大小写
     */
    public static AccountSdkCommandProtocol setHost(String host) {
        AccountSdkCommandProtocol[] values = AccountSdkCommandProtocol.values();
        for (AccountSdkCommandProtocol protocol : values) {
            // Both sides are lower-cased, so "AccountLogout" matches the LOGOUT constant's
            // "accountLogout"; host must not be null, and when nothing matches the method returns
            // null.
            if(protocol.mHost.toLowerCase().equals(host.toLowerCase())) {
                return protocol;
            }
        }
        return null;
    }

    private String mHost;
    private SchemeProcessor mSchemeProcessor;
    private Class<? extends SchemeProcessor> mSchemeProcessorCls;

    @Nullable
    public SchemeProcessor getSchemeProcessor() {
        if (mSchemeProcessor != null) {
            return mSchemeProcessor;
        }
        if (mSchemeProcessorCls != null) {
            try {
                // newInstance needs an accessible no-argument constructor. If it fails, the
                // exception is printed, the field stays null and null is returned, and the next
                // call tries again.
                mSchemeProcessor = mSchemeProcessorCls.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mSchemeProcessor;
    }

    public void unbindCallBack() {
        if (mSchemeProcessor != null) {
            mSchemeProcessor.clearCallback();
        }
    }
}
