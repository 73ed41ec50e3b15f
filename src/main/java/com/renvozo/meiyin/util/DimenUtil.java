/*
 * Converts between dp and px and captures screen and system bar sizes. The public constants are
 * computed once at class initialization, so they keep the display state of that moment, not later
 * changes such as rotation. Bar heights come from the platform's dimen resources by name, with
 * fallbacks of 24 dp for the status bar and 0 for the navigation bar.
 */
package com.renvozo.meiyin.util;

import android.content.res.Resources;
import android.support.annotation.DimenRes;

import com.renvozo.meiyin.MeiYin;

/**
 * 尺度工具类,处理dp、px的转换,获取屏宽等数据
 */
public class DimenUtil {

    /**
     * 屏幕宽度
     */
    public static final int SCREEN_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * 屏幕高度
     */
    public static final int SCREEN_HEIGHT = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * 屏幕像素密度
     */
    public static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;
    /**
     * 状态栏高度
     */
    public static final int STATUS_BAR_HEIGHT = getStatusBarHeight();
    /**
     * 导航栏高度（0:null）
     */
    public static final int NAVIGATION_BAR_HEIGHT = getNavigationBarHeight();

    /**
     * 描述：dp2px.
     *
     * @param dpValue the dp value
     * @return the int
     */
    public static int dp2px(float dpValue) {
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 10 dp at
        // density 2.75 is 27.5 + 0.5, giving 28 px.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 描述：获取导航栏高度.
     *
     * @return 0 null
     */
    private static int getNavigationBarHeight() {
        // Any missing resource or thrown error leaves 0.
        int _height = 0;
        try {
            Resources r = MeiYin.getApplication().getResources();
            int id = r.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                _height = r.getDimensionPixelSize(id);
            }
        } catch (Throwable ignore) {
        }
        return _height;
    }

    /**
     * 描述：根据id获取到像素值
     *
     * @param id 尺寸id
     * @return 像素值
     */
    public static int getPixel(@DimenRes int id) {
        return MeiYin.getApplication().getResources().getDimensionPixelSize(id);
    }

    /**
     * 描述：getStatusBarHeight，取不到时默认 24dp.
     */
    private static int getStatusBarHeight() {
        // A missing resource or any thrown error falls back to 24 dp converted at the system
        // density.
        try {
            int _defHeight = dp2px(24);
            int id = MeiYin.getApplication().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                return MeiYin.getApplication().getResources().getDimensionPixelSize(id);
            }
            return _defHeight;
        } catch (Throwable ignore) {
        }
        return dp2px(24);
    }

    /**
     * 描述：px2dp.
     *
     * @param pxValue the px value
     * @return the int
     */
    public static int px2dp(float pxValue) {
        // Rounds like dp2px: 100 px at density 3 is 33.3 + 0.5, truncated to 33 dp.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
