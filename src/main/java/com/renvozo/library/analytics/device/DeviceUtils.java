/*
 * Static helpers that read device and app facts: locale, signing certificate hash, presence of su
 * binaries, time zone offset, version name, permission state and screen size. None keeps state.
 * Failed package lookups are caught and turned into the caller's value or an empty string.
 */
package com.renvozo.library.analytics.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.renvozo.library.analytics.sdk.util.Md5Utils;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceUtils {
    public static String getLocaleString() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (TextUtils.isEmpty(language)) {
            return null;
        }
        // Example: language "en" with no country gives "en_UNKNOWN"; an empty language returns
        // null.
        return language + "_" + (TextUtils.isEmpty(country) ? "UNKNOWN" : country);
    }

    public static String getAppSignature(Context context, String optValue) {
        String result = optValue;
        try {
            // Only the first signature is hashed, as lowercase-or-uppercase MD5 hex as Md5Utils
            // returns it; any failure returns optValue.
            return Md5Utils.md5Hex(context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    public static boolean isDeviceRooted(Context context) {
        // Only these two su paths are checked.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    public static String getGmtOffset() {
        TimeZone tz = TimeZone.getDefault();
        if (tz == null) {
            return null;
        }
        // raw offset in whole hours
        int offset = (tz.getRawOffset() / 60000) / 60;
        char sign = '+';
        if (offset < 0) {
            sign = '-';
            offset = -offset;
        }
        return "GMT" + sign + offset;
    }

    public static String getAppVersionName(Context context) {
        String defaultName = "";
        try {
            // versionName can itself be null; only exceptions give the empty default.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultName;
        }
    }

    public static boolean hasPermission(Context context, String permissionName) {
        if (context == null) {
            return false;
        }
        if (TextUtils.isEmpty(permissionName)) {
            return false;
        }
        int result;
        // Before API 23 the package manager check reflects the manifest grant; from 23
        // checkSelfPermission reflects the runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = context.getPackageManager().checkPermission(permissionName, context.getPackageName());
        } else {
            result = context.checkSelfPermission(permissionName);
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public static class DisplayInfo {
        /**
         * "width*height" of the default display in pixels, e.g. "1080*1920".
         */
        public static String getResolution(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "*" + metrics.heightPixels;
        }
    }
}
