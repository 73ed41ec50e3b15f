/*
 * Returns the crop output path accountsdk/crop.jpg under the app's external cache directory,
 * falling back to internal cache when getExternalCacheDir returns null. The directory is not
 * created here, and every call returns the same file.
 */
package com.renvozo.library.account.photocrop.util;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

/**
 * 证件照裁剪结果的保存位置。
 */
public class PhotoCropPaths {

    public static String getCropPath() {
        File dir = BaseApplication.getInstance().getExternalCacheDir();
        if (dir == null) {
            dir = BaseApplication.getInstance().getCacheDir();
        }
        return new File(new File(dir, "accountsdk"), "crop.jpg").getAbsolutePath();
    }
}
