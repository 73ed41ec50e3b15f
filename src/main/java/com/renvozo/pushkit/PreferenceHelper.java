/*
 * Wraps Android SharedPreferences with static one-call readers and writers, each opening the named
 * preference file in private mode on every call. Writers commit through apply, so the in-memory
 * value changes at once while the disk write runs in the background. Getters return the caller's
 * default when the key is absent.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    /**
     * Empties every entry of the preference file whose name is passed as key.
     */
    public static void clearPrefs(Context context, String key) {
        // apply 插入文件擦除操作至磁盘
        SharedPreferences preference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        preference.edit().clear().apply();
    }

    public static void removePref(Context context, String pref, String key) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        // The contains check skips opening an editor when the key is already absent, so removing a
        // missing key writes nothing.
        if (preference.contains(key)) {
            preference.edit().remove(key).apply();
        }
    }

    public static void putInt(Context context, String pref, String key, int value) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        preference.edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String pref, String key, long value) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        preference.edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String pref, String key, String value) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        preference.edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String pref, String key, boolean value) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        preference.edit().putBoolean(key, value).apply();
    }

    /**
     * Each getter returns defValue when the key is missing; a key stored with a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static int getInt(Context context, String pref, String key, int defValue) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return preference.getInt(key, defValue);
    }

    public static long getLong(Context context, String pref, String key, long defValue) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return preference.getLong(key, defValue);
    }

    public static String getString(Context context, String pref, String key, String defValue) {
        SharedPreferences preference = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        return preference.getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String pref,
                                     String key, boolean defValue) {
        SharedPreferences preference = context.getSharedPreferences(pref,
                Context.MODE_PRIVATE);
        return preference.getBoolean(key, defValue);
    }
}
