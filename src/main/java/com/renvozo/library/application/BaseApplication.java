/*
 * Application base class that exposes the process's Application statically. On API level N and
 * later, it passes the system default LocaleList to LocaleUtils at creation and after every
 * configuration change.
 */
package com.renvozo.library.application;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import com.renvozo.library.util.locale.LocaleUtils;

public class BaseApplication extends Application {

    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Lets code set or replace the instance; until this or onCreate runs, getInstance returns
     * null.
     */
    public static void setInstance(Application app) {
        instance = app;
    }

    /**
     * 获取当前进程的Application对象。
     * @return 当前进程的Application对象。
     */
    public static Application getApp() {
        return getInstance();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleUtils.setLocaleList(LocaleList.getDefault());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleUtils.setLocaleList(LocaleList.getDefault());
        }
        // Assigned after the locale list is passed on, so LocaleUtils runs before getInstance
        // becomes non-null.
        instance = this;
    }
}
