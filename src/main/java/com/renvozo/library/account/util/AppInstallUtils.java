/*
 * Checks whether a package is installed by asking the package manager for its info. A
 * NameNotFoundException means the package is absent.
 */
package com.renvozo.library.account.util;

import android.content.pm.PackageManager;

import com.renvozo.library.application.BaseApplication;

/**
 * 检查第三方应用是否已安装。
 */
public class AppInstallUtils {

    public static boolean isAppInstalled(String packageName) {
        try {
            BaseApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
