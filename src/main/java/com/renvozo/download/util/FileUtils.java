/*
 * Small filesystem helpers for download paths: existence and length checks that accept empty
 * paths, quiet deletion, and creation of directories or empty files. ensureFile relies on
 * getValidParentPath to create the parent folder. That method falls back to the external storage
 * root when the parent cannot be used.
 */
package com.renvozo.download.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "a";

    public static boolean exists(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Returns -1 when the path is empty, missing or a directory, so callers can compare the result
     * with a stored byte count without a separate existence check.
     */
    public static long length(String path) {
        if (FileUtils.exists(path)) {
            File file = new File(path);
            if (file.isFile()) {
                LogHelper.LOGGER.debug(TAG, "length : " + path + "/" + file.length());
                return file.length();
            }
        }
        LogHelper.LOGGER.debug(TAG, "length : " + path + "/ -1");
        return -1;
    }

    /**
     * Null, empty or nonexistent paths are ignored.
     */
    public static void delete(String filePath) {
        if (filePath == null || filePath.length() <= 0)
            return;
        java.io.File file = new File(filePath);
        if (file.exists()) {
            file.delete();
            LogHelper.LOGGER.debug(TAG, "delete : " + filePath);
        }
    }

    /**
     * Returns the File whether or not mkdirs succeeds, so a non-null result does not prove that
     * the directory exists.
     */
    public static File ensureDirectory(String path) {
        if (TextUtils.isEmpty(path))
            return null;

        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        return f;
    }

    /**
     * Returns an existing file as it is. Otherwise it makes sure a parent directory exists and
     * creates an empty file, returning null for an empty path or when creation fails.
     */
    public static File ensureFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                return file;
            } else if (file.isDirectory()) {
                file.mkdirs();
                return file;
            }

            String path = getValidParentPath(filePath);
            if (new File(path).exists()) {
                try {
                    file.createNewFile();
                    return file;
                } catch (IOException e) {
                    LogHelper.LOGGER.error(TAG, e);
                }
            } else {
                if (new File(path).mkdirs()) {
                    try {
                        file.createNewFile();
                        return file;
                    } catch (IOException e) {
                        LogHelper.LOGGER.error(TAG, e);
                    }
                }
            }
        }

        return null;
    }

    /**
     * 如果path的父目录不存在，则创建目录 如果父目录不可用，返回sd卡目录
     */
    public static String getValidParentPath(String path) {
        final String ROOTPATH = Environment.getExternalStorageDirectory().getPath() + "/";
        if (TextUtils.isEmpty(path))
            return ROOTPATH;

        File f = new File(path);
        String parentPath = f.getParent();
        if (TextUtils.isEmpty(parentPath))
            return ROOTPATH;

        // The trailing slash is part of the returned value, so callers can append a file name
        // directly.
        parentPath += "/";
        if (!FileUtils.exists(parentPath)) {
            FileUtils.ensureDirectory(parentPath);
        }

        File file = new File(parentPath);
        try {
            if (file != null && file.exists() && !file.getPath().equals("")) {
                // A parent of "/" becomes "//" above, which File normalizes back to "/", so the
                // root case is caught here.
                if (file.getPath().equals("/")) {
                    return ROOTPATH;
                } else {
                    return parentPath;
                }
            } else {
                return ROOTPATH;
            }
        } catch (Exception e) {
            return ROOTPATH;
        }
    }
}
