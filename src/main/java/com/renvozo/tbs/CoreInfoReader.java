/*
 * Reads the TBS core description, stored as a Java properties file at tbs/share/core_info in
 * app-private storage. loadCoreInfo returns empty Properties when the file is missing or
 * unreadable, since every error is swallowed; the stream is closed in finally.
 */
package com.renvozo.tbs;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * TBS core info reader.
 */

public class CoreInfoReader {
    public static File getCoreInfoFile(Context context) {
        // getDir creates the tbs directory if needed; the share subdirectory is only referenced,
        // not created.
        File dir = context.getDir("tbs", Context.MODE_PRIVATE);
        File shareFile = new File(dir, "share");
        return new File(shareFile, "core_info");
    }

    public static Properties loadCoreInfo(Context context) {
        File coreInfoFile = getCoreInfoFile(context);
        Properties properties = new Properties();
        FileInputStream source = null;
        try {
            if (coreInfoFile.exists()) {
                source = new FileInputStream(coreInfoFile);
                properties.load(source);
            }
        } catch (Throwable e) {
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                }
            }
        }
        return properties;
    }
}
