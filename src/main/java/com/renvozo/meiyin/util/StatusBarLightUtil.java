/*
 * Switches status bar icons to a dark style, but only on API 23 and later and only when the
 * lowercased manufacturer string contains "xiaomi" or "meizu". setStatusBarLight picks the brand,
 * then hands off to one of two private helpers that set a vendor window flag through reflection.
 * Each helper catches any exception from the reflective calls and prints its stack trace. The only
 * shared state is the debug flag and tag used for logging.
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.renvozo.meiyin.MeiYin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarLightUtil {
    /**
     * Fixed once when the class loads; it gates only the TraceLog calls, not printStackTrace.
     */
    private final static boolean DEBUG = MeiYin.isDebug();
    private final static String TAG = "StatusBarLightUtil";

    private static void setMeizuStatusBarLightMode(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                // Both fields are looked up by name on the platform LayoutParams class; a ROM
                // without them throws NoSuchFieldException, which the catch below absorbs.
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, so it is read with a null target; OR-ing keeps the
                // other bits already set in meizuFlags, and setAttributes makes the window apply
                // the changed params.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                if (DEBUG) {
                    TraceLog.d(TAG, "魅族手机该系统调用成功");
                }
            } catch (Exception e) {
                if (DEBUG) {
                    TraceLog.d(TAG, "魅族手机该系统不支持StatusBarLight特性");
                }
                e.printStackTrace();
            }
        }
    }

    public static void setStatusBarLight(Activity activity) {
        // 手机品牌
        String deviceBrand = Build.MANUFACTURER.toLowerCase();
        if (DEBUG) {
            TraceLog.d(TAG, "Build.MANUFACTURER:" + deviceBrand);
        }
        // Below M nothing happens whatever the brand; lowercasing lets "Xiaomi" or "Meizu" match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (deviceBrand.contains("xiaomi")) {
                setXiaomiStatusBarLightMode(activity);
            } else if (deviceBrand.contains("meizu")) {
                setMeizuStatusBarLightMode(activity);
            }
        }
    }

    private static void setXiaomiStatusBarLightMode(Activity activity) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the argument passed to getInt is ignored; a value of 0 falls
            // back to 1 << 4, which is 16.
            int darkModeFlag = field.getInt(layoutParams);
            if (darkModeFlag == 0) {
                darkModeFlag = 1 << 4;
            }
            // The method is resolved on the window's runtime class with an int parameter; if that
            // class lacks it, NoSuchMethodException is caught below.
            Method extraFlagField = clazz.getMethod("addExtraFlags", Integer.TYPE);
            extraFlagField.invoke(activity.getWindow(), darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
