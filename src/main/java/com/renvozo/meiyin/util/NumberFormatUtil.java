/*
 * Parses strings to numbers without throwing. Any exception, including from null or malformed
 * input, returns the default, which is 0 in the one-argument forms. Stack traces print only in
 * debug builds.
 */
package com.renvozo.meiyin.util;

import com.renvozo.meiyin.MeiYin;

public class NumberFormatUtil {

    public static Double parseDouble(String str) {
        return parseDouble(str, 0D);
    }

    /**
     * Returns a boxed Double, so a null defaultVal can come back as null. Double.parseDouble trims
     * whitespace, so " 1.5 " gives 1.5.
     */
    public static Double parseDouble(String str, Double defaultVal) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            if (MeiYin.isDebug()) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    public static float parseFloat(String str) {
        return parseFloat(str, 0f);
    }

    public static float parseFloat(String str, float defaultVal) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            if (MeiYin.isDebug()) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    public static int parseInt(String str) {
        return parseInt(str, 0);
    }

    /**
     * Integer.parseInt does not trim, so " 12", "12a" and any value beyond int range all give
     * defaultVal.
     */
    public static int parseInt(String str, int defaultVal) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            if (MeiYin.isDebug()) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }

    public static long parseLong(String str) {
        return parseLong(str, 0);
    }

    public static long parseLong(String str, long defaultVal) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            if (MeiYin.isDebug()) {
                e.printStackTrace();
            }
        }

        return defaultVal;
    }
}
