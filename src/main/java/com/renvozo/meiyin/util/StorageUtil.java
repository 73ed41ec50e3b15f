/*
 * Builds absolute paths under the app's internal files directory for template, sticker and
 * combination content, and reads text files from those places. The static block computes the base
 * path once, when the class first loads, so MeiYin.getApplication() must already return the
 * application by then. The path getters only join strings and never touch the disk.
 * prepareFilesDirs creates directories on disk, and readString loads a file's text.
 */
package com.renvozo.meiyin.util;

import android.app.Application;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.renvozo.meiyin.MeiYin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class StorageUtil {

    /**
     * Base directory without a trailing separator; each public constant below adds a subfolder and
     * a trailing separator, so ids can be appended directly.
     */
    private static final String APP_FILES_PATH;

    public static final String FILES_PATH_EFFECT_TEMPLATE;
    public static final String FILES_PATH_EFFECT_STICKER;
    public static final String FILES_PATH_EFFECT_COMBINATION;
    public static final String FILES_PATH_HOT_COMBINATION;

    static {
        final Application app = MeiYin.getApplication();
        File appFilesDir = app.getFilesDir();
        if (appFilesDir != null) {
            APP_FILES_PATH = appFilesDir.getAbsolutePath();
        } else {
            // Used when getFilesDir returns null; the path is assembled by hand as <data
            // dir>/data/<package name>/files.
            APP_FILES_PATH = Environment.getDataDirectory().getAbsolutePath() +
                    File.separator +
                    "data" +
                    File.separator +
                    app.getPackageName() +
                    File.separator +
                    "files";
        }

        FILES_PATH_EFFECT_TEMPLATE = APP_FILES_PATH + File.separator + "template" + File.separator;
        FILES_PATH_EFFECT_STICKER = APP_FILES_PATH + File.separator + "sticker" + File.separator;
        FILES_PATH_EFFECT_COMBINATION = APP_FILES_PATH + File.separator + "combination" + File.separator;
        FILES_PATH_HOT_COMBINATION = APP_FILES_PATH + File.separator + "hot_combination" + File.separator;
    }

    public static String getCombinationPackagePath(final int combinationId) {
        // For id 42 this gives FILES_PATH_HOT_COMBINATION + "42/package.zip"; it always points
        // under the hot-combination root.
        return FILES_PATH_HOT_COMBINATION + combinationId + File.separator + "package.zip";
    }

    public static String getCombinationPath(final int combinationId, boolean hotCombination) {
        // Returns a directory ending in a separator; hotCombination picks the root, so id 7 with
        // false gives ".../combination/7/".
        return (hotCombination ? FILES_PATH_HOT_COMBINATION : FILES_PATH_EFFECT_COMBINATION) +
                combinationId +
                File.separator;
    }

    public static String getHotCombinationConfigPath(final int combinationId) {
        return FILES_PATH_HOT_COMBINATION + combinationId + File.separator + "config.json";
    }

    /**
     * 在 files 目录下面创建目标文件夹.. 没有则创建
     */
    public static void prepareFilesDirs() {
        // mkdirs also creates missing parents; its boolean result is ignored, so a failure to
        // create leaves no sign here.
        File file = new File(APP_FILES_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(FILES_PATH_EFFECT_TEMPLATE);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(FILES_PATH_EFFECT_STICKER);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(FILES_PATH_HOT_COMBINATION);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String readString(@NonNull File file) {
        // A missing file returns null, the same as a read error below, so callers cannot tell the
        // two apart.
        if (!file.exists()) {
            return null;
        }
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            BufferedReader reader = new BufferedReader(fr);
            String line;
            StringBuilder builder = new StringBuilder();
            // readLine strips line terminators and lines are appended with no separator, so
            // content "a\nb" comes back as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            // Closes on the success path; the finally block then closes fr again on every path,
            // including after an exception.
            fr.close();
            reader.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
