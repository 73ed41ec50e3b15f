/*
 * Stores and reads boolean values by table and key through SpUtils. get returns defValue when
 * nothing is stored.
 */
package com.renvozo.library.util.preference;

import com.renvozo.library.util.io.SpUtils;

/**
 * 按表名读写 SharedPreferences 中的布尔值
 */
public class PreferenceUtil {

    public static void put(String table, String key, boolean value) {
        SpUtils.putBoolean(table, key, value);
    }

    public static boolean get(String table, String key, boolean defValue) {
        return SpUtils.getBoolean(table, key, defValue);
    }
}
