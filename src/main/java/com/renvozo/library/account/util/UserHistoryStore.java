/*
 * Keeps the device's login history as one JSON array string in a private SharedPreferences file,
 * along with the last used phone number. Each change reads the whole list, edits it in memory and
 * writes it all back through save. save also updates the last phone when it is given a non-empty
 * one. addUserHistory moves an account to the front, updateUserHistory patches matching entries in
 * place, and clear wipes both keys.
 */
package com.renvozo.library.account.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.application.BaseApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 本机登录过的账号列表（JSON 数组，最近登录的在前）。
 */
public class UserHistoryStore {
    private static final String PREFS = "ACCOUNT_USER_HISTORY";
    private static final String KEY_HISTORY = "user_history";
    private static final String KEY_LAST_PHONE = "last_phone";

    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUserHistoryJson() {
        return prefs().getString(KEY_HISTORY, null);
    }

    /** 登录后加入（或替换同一 uid 的）记录，并放到最前 */
    public static void addUserHistory(AccountSdkUserHistoryBean bean) {
        // The uid is how duplicates are found, so entries without one are ignored.
        if (bean == null || TextUtils.isEmpty(bean.getUid())) return;
        List<AccountSdkUserHistoryBean> list = readList();
        // Removing every entry with this uid before inserting leaves exactly one for it; for
        // example, [B, A] plus a new A gives [A, B].
        Iterator<AccountSdkUserHistoryBean> it = list.iterator();
        while (it.hasNext()) {
            if (bean.getUid().equals(it.next().getUid())) it.remove();
        }
        list.add(0, bean);
        // The added account's phone becomes the last phone when it is not empty.
        save(list, bean.getPhone());
    }

    /** 用 bean 中非空的字段更新同一 uid 的记录 */
    public static void updateUserHistory(AccountSdkUserHistoryBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getUid())) return;
        List<AccountSdkUserHistoryBean> list = readList();
        // Only non-empty fields overwrite, so an empty string in bean cannot clear a stored value.
        // When no entry has the uid, nothing changes, but the list is still written back.
        for (AccountSdkUserHistoryBean old : list) {
            if (!bean.getUid().equals(old.getUid())) continue;
            if (!TextUtils.isEmpty(bean.getAvatar())) old.setAvatar(bean.getAvatar());
            if (!TextUtils.isEmpty(bean.getScreen_name())) old.setScreen_name(bean.getScreen_name());
            if (!TextUtils.isEmpty(bean.getPhone_cc())) old.setPhone_cc(bean.getPhone_cc());
            if (!TextUtils.isEmpty(bean.getPhone())) old.setPhone(bean.getPhone());
            if (!TextUtils.isEmpty(bean.getEmail())) old.setEmail(bean.getEmail());
            if (!TextUtils.isEmpty(bean.getPlatform())) old.setPlatform(bean.getPlatform());
        }
        // The last phone is taken from bean even when no entry matched.
        save(list, bean.getPhone());
    }

    /** 最近一次登录使用的手机号，没有时返回 null */
    public static String getLastPhone() {
        return prefs().getString(KEY_LAST_PHONE, null);
    }

    public static void clear() {
        // Removes the history and the last phone together.
        prefs().edit().clear().commit();
    }

    private static List<AccountSdkUserHistoryBean> readList() {
        List<AccountSdkUserHistoryBean> list = null;
        try {
            list = AccountJsonParser.parseList(getUserHistoryJson(), AccountSdkUserHistoryBean.class);
        } catch (RuntimeException e) {
            AccountSdkLog.e("bad user history: " + e.getMessage());
        }
        // A fresh ArrayList is returned in every case, so the add and remove calls above work even
        // when nothing was stored.
        return list == null ? new ArrayList<AccountSdkUserHistoryBean>() : new ArrayList<>(list);
    }

    private static void save(List<AccountSdkUserHistoryBean> list, String phone) {
        SharedPreferences.Editor editor = prefs().edit().putString(KEY_HISTORY, AccountJsonParser.toJson(list));
        // An empty phone leaves the previous last phone as it was.
        if (!TextUtils.isEmpty(phone)) editor.putString(KEY_LAST_PHONE, phone);
        editor.commit();
    }
}
