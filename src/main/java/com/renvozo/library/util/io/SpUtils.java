/*
 * Thin wrappers over named SharedPreferences files, opened in private mode from the application
 * context of BaseApplication.getApp(). Every call looks the file up again by preName. Reads return
 * the given default when the key is absent. Writes use apply on API 9 and later and commit below
 * it.
 */
package com.renvozo.library.util.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.renvozo.library.application.BaseApplication;

public class SpUtils {

    public static SharedPreferences getPreferences(String preName) {
        SharedPreferences sp = BaseApplication
                .getApp()
                .getApplicationContext()
                .getSharedPreferences(preName, Context.MODE_PRIVATE);
        return sp;
    }

    public static int getInt(String preName, String key, int defValue) {
        return getPreferences(preName).getInt(key, defValue);
    }


    public static long getLong(String preName,String key, long defValue) {
        return getPreferences(preName).getLong(key,defValue);

    }

    public static String getString(String preName,String key, String defValue) {
        return getPreferences(preName).getString(key, defValue);

    }

    /**
     * Always uses commit, so it blocks until the cleared file is written, unlike the put methods
     * on API 9 and later.
     */
    public static void clear(String preName) {
        getPreferences(preName).edit().clear().commit();
    }

    public static boolean getBoolean(String preName, String key, boolean defValue) {
        return getPreferences(preName).getBoolean(key, defValue);
    }

    /**
     * Same lookup and result as getBoolean.
     */
    public static boolean readBoolean(String preName, String key, boolean defValue) {
        return getPreferences(preName).getBoolean(key, defValue);
    }

    /**
     * On API 9 and later, apply returns before the disk write, but an immediate read through
     * getPreferences already sees the new value, because SharedPreferences updates its in-memory
     * map first.
     */
    public static void putInt(String preName, String key, int value) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
            getPreferences(preName).edit().putInt(key, value).apply();
        }else {
            getPreferences(preName).edit().putInt(key, value).commit();
        }
    }

    public static void putLong(String preName, String key, long value) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
            getPreferences(preName).edit().putLong(key, value).apply();
        }else {
            getPreferences(preName).edit().putLong(key, value).commit();
        }
    }

    public static void putString(String preName,String key, String value) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
            getPreferences(preName).edit().putString(key, value).apply();
        }else {
            getPreferences(preName).edit().putString(key, value).commit();
        }
    }

    public static void putBoolean(String preName,String key, boolean value) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
            getPreferences(preName).edit().putBoolean(key, value).apply();
        }else {
            getPreferences(preName).edit().putBoolean(key, value).commit();
        }
    }

}
