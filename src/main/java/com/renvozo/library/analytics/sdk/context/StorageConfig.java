/*
 * Static storage locations. appDirName names the app-private directory, and StorageDirs computes
 * the external teemo directory once at class load and resolves files under the app's data
 * directory.
 */
package com.renvozo.library.analytics.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * 管理存储相关的配置。
 */

public final class StorageConfig {

    public static boolean debugMode;
    /**
     * Computed once when the class initializes, so a later write to debugMode does not change it.
     */
    static final String appDirName = StorageConfig.debugMode ? "teemo" : "teemo_test";
    /**
     * 用于管理外部存储空间上 Teemo 自身存放文件的目录。
     */
    public static class StorageDirs {
        public static String dataDir;
        public static final boolean isMounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        public static final String externalRoot = isMounted ? Environment.getExternalStorageDirectory().getAbsolutePath() : null;
        /**
         * Null when external storage is not mounted at class load. The directory name gets a
         * leading dot unless debugMode is already set at that moment.
         */
        public static final String teemoDir = isMounted ? externalRoot + File.separator + (debugMode ? "teemo" : ".teemo") : null;

        public static File getPrefsFile(Context ct, String prefName) {
            String path = getDataDir(ct) + File.separator + "shared_prefs";
            return new File(path, prefName);
        }

        /**
         * Caches the data directory of the first context passed in; later contexts do not change
         * it.
         */
        public static String getDataDir(Context ct) {
            if (dataDir == null) {
                dataDir = ct.getApplicationInfo().dataDir;
            }

            return dataDir;
        }

        /**
         * Returns null unless shared_prefs/<prefName>.xml already exists under the data directory,
         * so only preference files already on disk are opened.
         */
        @Nullable
        public static SharedPreferences getSharedPrefs(Context context, String prefName) {
            File file = getPrefsFile(context, prefName + ".xml");
            if (!file.exists()) {
                return null;
            }
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
    }
}
