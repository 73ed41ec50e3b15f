/*
 * Static helpers that read the running app's package data from the BaseApplication singleton, open
 * a file in another app, and launch installed apps. Each version and package-name getter goes
 * through getPackageInfo and maps a null result to 0 or "". openFile builds a VIEW intent whose
 * data URI depends on the platform level and the app's target SDK.
 */
package com.renvozo.library.util.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.io.FileUtils;
import com.renvozo.library.util.log.Logger;

import java.io.File;

public class AppUtils {

    /**
     * 获取PackageInfo
     */
    public static PackageInfo getPackageInfo() {
        // Flag 0 requests no extra data; a NameNotFoundException is swallowed and yields null.
        try {
            PackageManager packageManager = BaseApplication.getInstance().getPackageManager();
            return packageManager.getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    /**
     * Uses the default FileProvider authority described in the two-argument form.
     */
    public static void openFile(String fileUrl) {
        openFile(fileUrl, null);
    }

    /**
     * Failures, such as no app to handle the type or a path not covered by the provider, are
     * reported through Logger.reportException and swallowed, so the caller gets no signal.
     */
    public static void openFile(String fileUrl, String authority) {
        try {
            // Stays "" when the path has no extension; an unknown extension makes the lookup
            // return null, and that null becomes the intent type.
            String type = "";
            String fileExtension = FileUtils.getFileExtension(fileUrl);
            if (!TextUtils.isEmpty(fileExtension)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            boolean isUpSetting = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && BaseApplication.getInstance().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N;
            if (isUpSetting) {
                // setFlags replaces all flags, so it has to come before the addFlags call below or
                // it would drop NEW_TASK.
                openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri;
                if (TextUtils.isEmpty(authority)) {
                    // The default authority is the package name plus ".fileProvider", e.g.
                    // "com.example.app.fileProvider"; it has to match a provider declared in the
                    // manifest.
                    authority = BaseApplication.getInstance().getPackageName() + ".fileProvider";
                }
                uri = FileProvider.getUriForFile(BaseApplication.getInstance(), authority, new File(fileUrl));
                openIntent.setDataAndType(uri, type);
            } else {
                openIntent.setDataAndType(Uri.fromFile(new File(fileUrl)), type);
            }
            // Needed because the activity is started from the application context, which has no
            // task of its own.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getInstance().startActivity(openIntent);
        } catch (Exception e) {
            Logger.reportException(e);
        }
    }

    /**
     * Returns true only when a launch intent exists and was started; a null context or a package
     * without a launcher activity logs an error and returns false.
     */
    public static boolean launchApp(Context context, String pkgName) {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                context.startActivity(intent);
                return true;
            } else {
                Logger.error("launch App, the get Intent is null. Make sure the app has installed.");
            }
        } else {
            Logger.error("launch App context is null");
        }
        return false;
    }

    /**
     * 获取程序包名
     *
     * @return 应用包名
     */
    public static String getPackageName() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.packageName;
    }

    /**
     * @return 是否存在apk
     */
    public static boolean isPackageInstalled(String pkgName) {
        // Installed is decided by whether getPackageInfo returns without NameNotFoundException.
        PackageManager pm = BaseApplication.getInstance().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        return pi != null;
    }

    /**
     * 获取程序的版本代码
     *
     * @return 整数 - 程序的版本代码
     */
    public static int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return 0;
        }
        return packageInfo.versionCode;
    }

    /**
     * 获取程序的版本名称
     *
     * @return 字符串 - 程序的版本名称
     */
    public static String getVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) {
            return "";
        }
        return packageInfo.versionName;
    }

}
