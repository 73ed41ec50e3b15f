/*
 * Reads debug switches for the DNS layer from a properties file named mt_dns_config at the root of
 * external storage. Every getter reloads the file. A missing file, a read failure or an empty
 * value falls back to false or an empty string, so the switches stay off unless the file exists
 * and sets them.
 */
package com.renvozo.dns;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DnsDebugConfig {

    /**
     * Returns null when the file is missing, cannot be read or lacks the key; errors are
     * swallowed, and a stream that was opened is closed in every case.
     */
    private static String readProperty(String key) {
        File configFile = getConfigFile();
        if (configFile != null) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(configFile);
                Properties properties = new Properties();
                properties.load(fileInputStream);
                return properties.getProperty(key);
            } catch (Throwable t) {
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }


    public static boolean isDebugEnabled() {
        try {
            String value = readProperty("openDebug");
            // Throwing here sends empty values to the same false fallback as errors.
            // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" count as
            // false.
            if (value == null || value.isEmpty())
                throw new IllegalArgumentException("value is null or empty!");
            return Boolean.valueOf(value);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isHijackEnabled() {
        try {
            String value = readProperty("openHijack");
            if (value == null || value.isEmpty())
                throw new IllegalArgumentException("value is null or empty!");
            return Boolean.valueOf(value);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isTestEnabled() {
        try {
            String value = readProperty("openTest");
            if (value == null || value.isEmpty())
                throw new IllegalArgumentException("value is null or empty!");
            return Boolean.valueOf(value);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getTestJson() {
        try {
            String value = readProperty("testJson");
            if (value == null || value.isEmpty())
                throw new IllegalArgumentException("value is null or empty!");
            return value;
        } catch (Throwable t) {
            return "";
        }
    }


    private static File getConfigFile() {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root, "mt_dns_config");
        // Returning null rather than a non-existent File lets readProperty skip opening it.
        return file.exists() ? file : null;
    }

}
