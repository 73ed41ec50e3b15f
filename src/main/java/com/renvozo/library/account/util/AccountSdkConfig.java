/*
 * Exposes the appearance of the account page's top bar as static fields read through getters.
 * There are two flags, four colour resource ids, two icon resource ids and two margins. Each field
 * starts at Java's default of false or 0.
 */
package com.renvozo.library.account.util;

/**
 * 账号页面顶栏的外观设置。0 / false 表示使用布局中的默认外观；宿主没有定制时保持默认。
 */
public class AccountSdkConfig {
    private static boolean showBackBottomLine;
    private static int backBottomLineColor;
    private static int topBarColor;
    private static int backIconResId;
    private static int buttonIconResId;
    private static int titleColor;
    private static int buttonTextColor;
    private static boolean hideButton;
    private static int buttonMarginLeft;
    private static int rlLeftMargin;

    public static boolean isShowBackBottomLine() {
        return showBackBottomLine;
    }

    /** 颜色资源 id */
    public static int getBackBottomLineColor() {
        return backBottomLineColor;
    }

    /** 颜色资源 id */
    public static int getTopBarColor() {
        return topBarColor;
    }

    public static int getBackIconResId() {
        return backIconResId;
    }

    public static int getButtonIconResId() {
        return buttonIconResId;
    }

    /** 颜色资源 id */
    public static int getTitleColor() {
        return titleColor;
    }

    /** 颜色资源 id */
    public static int getButtonTextColor() {
        return buttonTextColor;
    }

    public static boolean isHideButton() {
        return hideButton;
    }

    public static int getButtonMarginLeft() {
        return buttonMarginLeft;
    }

    public static int getRlLeftMargin() {
        return rlLeftMargin;
    }
}
