package com.renvozo.meiyin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.renvozo.meiyin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "app";
    public static final int VERSION_CODE = 3660000;
    public static final String VERSION_NAME = "3.6.6";
}
