/*
 * Keeps each client's login result as one JSON string in a private SharedPreferences file, under a
 * key built from the client id. saveLoginConnect overwrites the whole entry. updateLoginConnect
 * first fills gaps in the new bean from the stored copy. getLoginConnectData parses the entry back
 * and gives null when it is absent or unreadable. AccountSdk.getAccessToken reads the token
 * through it.
 */
package com.renvozo.library.account.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.application.BaseApplication;

/**
 * 登录结果（令牌与当前用户）的本地存储，按 client id 分开保存。
 */
public class LoginConnectStore {
    private static final String PREFS = "ACCOUNT_LOGIN_CONNECT";

    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveLoginConnect(AccountSdkLoginConnectBean bean, String clientId) {
        if (bean == null) return;
        // commit writes to disk before it returns, which blocks the calling thread until the write
        // is done.
        prefs().edit().putString(key(clientId), AccountJsonParser.toJson(bean)).commit();
    }

    /**
     * 刷新令牌：更新令牌相关字段，保留已保存的用户信息（*_ex）和平台。
     */
    public static void updateLoginConnect(AccountSdkLoginConnectBean bean, String clientId) {
        if (bean == null) return;
        // Only fields that are null in the new bean are taken from the stored one, so a non-null
        // empty value still overwrites the old value.
        AccountSdkLoginConnectBean old = getLoginConnectData(clientId);
        if (old != null) {
            if (bean.getId_ex() == null) bean.setId_ex(old.getId_ex());
            if (bean.getUser_ex() == null) bean.setUser_ex(old.getUser_ex());
            if (bean.getSuggested_info_ex() == null) bean.setSuggested_info_ex(old.getSuggested_info_ex());
            if (bean.getPlatform() == null) bean.setPlatform(old.getPlatform());
        }
        saveLoginConnect(bean, clientId);
    }

    /** 没有保存过或已清除时返回 null */
    public static AccountSdkLoginConnectBean getLoginConnectData(String clientId) {
        // A missing key gives null JSON, which fromJson turns into null.
        String json = prefs().getString(key(clientId), null);
        try {
            return AccountJsonParser.fromJson(json, AccountSdkLoginConnectBean.class);
        } catch (RuntimeException e) {
            AccountSdkLog.e("bad login data: " + e.getMessage());
            return null;
        }
    }

    public static void clear(String clientId) {
        prefs().edit().remove(key(clientId)).commit();
    }

    private static String key(String clientId) {
        // A null client id gives the key login_connect_null, which every null caller shares.
        return "login_connect_" + clientId;
    }
}
