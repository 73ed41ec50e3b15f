/*
 * Gates each hook kind by API level using inclusive ranges: the Java and DNS hooks from KitKat
 * (19) to O (26), and the library-load and native hooks from KitKat to N_MR1 (25).
 */
package com.renvozo.fastdns.hook;

import android.os.Build;

/**
 * 判断当前API等级是否支持通过hook的方式实现
 *
 */
public class SdkVersionChecker {

    public static boolean isJavaHookSupported() {
        int apiLevel = Build.VERSION.SDK_INT;
        return (apiLevel >= Build.VERSION_CODES.KITKAT
                && apiLevel <= Build.VERSION_CODES.O);
    }

    public static boolean isLoadLibraryHookSupported() {
        int apiLevel = Build.VERSION.SDK_INT;
        return (apiLevel >= Build.VERSION_CODES.KITKAT
                && apiLevel <= Build.VERSION_CODES.N_MR1);
    }

    /**
     * Both clauses must hold; since 19 to 25 lies inside 19 to 26, this is the narrower range.
     */
    public static boolean isNativeHookSupported() {
        int apiLevel = Build.VERSION.SDK_INT;
        return isDnsHookSupported()
                && (apiLevel >= Build.VERSION_CODES.KITKAT
                && apiLevel <= Build.VERSION_CODES.N_MR1);
    }

    public static boolean isDnsHookSupported() {
        int apiLevel = Build.VERSION.SDK_INT;
        return (apiLevel >= Build.VERSION_CODES.KITKAT
                && apiLevel <= Build.VERSION_CODES.O);
    }
}
