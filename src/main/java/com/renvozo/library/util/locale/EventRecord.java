/*
 * Reads screen and device values from Android: dp conversion and screen size from DisplayMetrics,
 * status bar height from a system dimen, and the IMEI from TelephonyManager. Metrics come from
 * BaseApplication's app when it exists, otherwise from the system resources.
 */
package com.renvozo.library.util.locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.renvozo.library.application.BaseApplication;

/**
 * 屏幕与设备信息：dp 换算、屏幕宽高、状态栏高度、IMEI。
 */
public class EventRecord {

    private static DisplayMetrics getDisplayMetrics() {
        Context app = BaseApplication.getApp();
        // Falling back to Resources.getSystem() means these methods still return values before an
        // application object is available.
        Resources resources = app != null ? app.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }

    public static float getDensityValue() {
        return getDisplayMetrics().density;
    }

    /**
     * dp to px, rounded to the nearest pixel.
     */
    public static int dip2px(float dp) {
        // Adding 0.5 before the int cast rounds the result. For example, 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28. For negative values the cast moves toward zero, so -1 dp at
        // density 2 gives -1.
        return (int) (dp * getDensityValue() + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        // A given context supplies its own density; a null context falls back to the app or system
        // metrics.
        float density = context != null ? context.getResources().getDisplayMetrics().density : getDensityValue();
        return (int) (dp * density + 0.5f);
    }

    /**
     * dp to px, unrounded.
     */
    public static float dip2fpx(float dp) {
        return dp * getDensityValue();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the system status bar in px, 0 when the system does not declare it.
     */
    public static int getStatusHeight(Context context) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        // getIdentifier returns 0 when the system declares no such dimen, which is why the id > 0
        // check is needed.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * The device IMEI, "" when it cannot be read (no permission, no telephony).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImeiValue() {
        String imei = null;
        try {
            Context app = BaseApplication.getApp();
            TelephonyManager tm = app == null ? null : (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Any failure here, including a SecurityException when phone permission is
                // missing, is swallowed below and gives "".
                imei = tm.getDeviceId();
            }
        } catch (Throwable ignored) {
        }
        return TextUtils.isEmpty(imei) ? "" : imei;
    }
}
