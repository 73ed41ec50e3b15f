/*
 * Forwards screen width and density queries to EventRecord in this package.
 */
package com.renvozo.library.util.locale;

/**
 * 屏幕宽度与密度
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return EventRecord.getScreenWidth();
    }

    public static float getDensityValue() {
        return EventRecord.getDensityValue();
    }
}
