/*
 * Static shortcuts to the application's Resources, fetched from the BaseApplication singleton on
 * every call. The color and drawable getters use the single-argument forms, so they apply no
 * theme.
 */
package com.renvozo.library.util.app;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.renvozo.library.application.BaseApplication;

/**
 * <br>
 * 1 封装了一些访问安卓应用资源的静态方法<br>
 * 2 所有的方法需要使用{@link #getResources()}<br>
 */
public class ResUtils {
    /**
     * 获取color.xml中资源
     */
    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    /**
     * 通过BaseApplication的实例获取Resources
     */
    public static Resources getResources() {
        return BaseApplication.getInstance().getResources();
    }

    /**
     * 通过资源ID获取Drawable
     */
    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * 通过资源ID获取String
     */
    public static String getString(int id) {
        return getResources().getString(id);
    }


}
