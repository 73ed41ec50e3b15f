/*
 * Collects app and device facts for analytics: version name, locale, time-zone offset, a digest of
 * the signing certificate, and whether the calling process is the app's main process. Package
 * lookups go through getPackageInfo, which fills the shared AppInfoCache as a side effect. So any
 * successful lookup, including the signature one, also makes the version fields available to later
 * calls. Signature and process name are cached by their own methods once found.
 */
package com.renvozo.library.analytics.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * App统计需要搜集的信息类
 *
 */

public final class AppInfoUtils {

    /**
     * Process-wide cache filled by getPackageInfo and isMainProcess. Fields stay null or 0 until
     * a lookup succeeds, and they are never cleared.
     */
    private static class AppInfoCache{

        static String signature;
        static String packageName;
        static String processName;

        static String versionName;
        static int versionCode;

        /**
         * Stores only the package and version fields. A null argument leaves earlier cached values
         * untouched.
         */
        static void cachePackageInfo(PackageInfo packageInfo) {
            if (packageInfo == null)
                return;
            packageName = packageInfo.packageName;
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        }

    }

    /**
     * 获取进程的信息
     *
     * @param context PackageManager 需要的
     * @param flags PackageManager 需要的
     * @return PackageInfo 注意不可以直接进行使用，要进行null的判断，如果没有获取到信息就返回null
     */
    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context, int flags) {
        @Nullable
        PackageInfo packageInfo = null;
        // Any failure, such as NameNotFoundException, falls through with packageInfo still null
        // and the cache unchanged.
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), flags);
            AppInfoCache.cachePackageInfo(packageInfo);
        } catch (Exception e) {
            //此处无需做任何的异常捕获，因为异常和返回null都要做通用的返回null的操作。
        }
        return packageInfo;
    }

    /**
     * 获取APP的版本号
     *
     * @param context 上下文
     * @return 版本号
     */
    public static String getVersionName(@NonNull Context context){
        String versionName = AppInfoCache.versionName;
        // The cache counts as filled only when non-empty, so while lookups fail each call asks the
        // package manager again and may return null.
        if (TextUtils.isEmpty(versionName)) {
            getPackageInfo(context, 0);
            versionName = AppInfoCache.versionName;
        }
        return versionName;
    }

    /**
     * 获取当前地区和语言信息
     *
     * @return String[2]
     */
    public static String[] getLocale() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // An empty language or country becomes the placeholder "Non", so both entries are always
        // non-empty.
        if (TextUtils.isEmpty(lang)) {
            lang = "Non";
        }
        if (TextUtils.isEmpty(country)) {
            country = "Non";
        }
        return new String[]{lang, country};
    }

    /**
     * 获取时区
     *
     * @return GMTxx
     */
    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            // getRawOffset leaves out daylight saving, and the conversion truncates toward zero.
            // For example, 19800000 ms gives 5 hours and "GMT+5", and -18000000 ms gives -5, which
            // becomes "GMT-5".
            int offsetMs = tz.getRawOffset();
            int offsetHours = (int) TimeUnit.HOURS.convert(offsetMs, TimeUnit.MILLISECONDS);
            char symbol = '+';
            if (offsetHours < 0) {
                symbol = '-';
                offsetHours = -offsetHours;
            }
            return "GMT" + symbol + offsetHours;
        }
        return null;
    }

    /**
     * 搜集应用的签名信息
     *
     * @param context 上下文
     * @return 应用签名信息
     */
    public static String getAppSignature(Context context) {
        if (!TextUtils.isEmpty(AppInfoCache.signature)) {
            return AppInfoCache.signature;
        }

        final PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null)
            return null;

        final Signature[] signatures = packageInfo.signatures;
        if (signatures == null || signatures.length < 1)
            return null;

        // Only the first certificate is hashed. When md5Hex returns "", this returns null without
        // caching, so a later call retries.
        final String rst = Md5Utils.md5Hex(signatures[0].toByteArray());
        if (TextUtils.isEmpty(rst))
            return null;
        AppInfoCache.signature = rst;
        return rst;
    }

    /**
     * 判断是否为主进程
     */
    public static boolean isMainProcess(@NonNull Context context) {
        // If no running entry matches this pid, the process name stays empty and the scan repeats
        // on the next call.
        if (TextUtils.isEmpty(AppInfoCache.processName)){
            //没有名字
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            if (am == null) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null)
                return false;
            final int mainPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == mainPid) {
                    AppInfoCache.processName = info.processName;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(AppInfoCache.packageName)) {
            //没有packageName
            AppInfoCache.packageName = context.getPackageName();
        }
        // Android names an app's main process after its package by default, so a match means the
        // main process. A missing process name gives false.
        return StringUtils.isEqual(AppInfoCache.packageName, AppInfoCache.processName);
    }
}
