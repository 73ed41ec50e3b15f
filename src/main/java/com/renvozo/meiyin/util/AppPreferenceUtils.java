/*
 * Keeps a first-launch flag in a private SharedPreferences file. Its single instance is created
 * through a holder class on the first getInstance call, which reads MeiYin's application at that
 * moment, so the application must be available by then.
 */
package com.renvozo.meiyin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.meiyin.MeiYin;

/**
 * 关于app本地数据的存取简要说明
 */

public final class AppPreferenceUtils {
    private static final String FIRST_INSTALL_AND_LAUNCHER = "first_install_and_launcher";
    private SharedPreferences preferences;

    private static class AppPreferenceUtilsHolder {
        private static final AppPreferenceUtils INSTANCE = new AppPreferenceUtils();
    }

    private AppPreferenceUtils() {
        preferences = MeiYin.getApplication().getSharedPreferences(FIRST_INSTALL_AND_LAUNCHER, Context.MODE_PRIVATE);
    }

    public static AppPreferenceUtils getInstance() {
        return AppPreferenceUtilsHolder.INSTANCE;
    }


    /**
     * 判断是否是第一次安装打开app
     *
     * @return true是第一次，false否
     */
    public boolean isFirstInstallAndLauncher() {
        // Defaults to true, so the flag reads true until false has been stored.
        return preferences.getBoolean(FIRST_INSTALL_AND_LAUNCHER, true);
    }

    public void setIsFirstInstallAndLauncher(boolean is) {
        // apply writes to disk asynchronously, but later reads through the same preferences
        // already see the new value.
        preferences.edit().putBoolean(FIRST_INSTALL_AND_LAUNCHER, is).apply();
    }
}
