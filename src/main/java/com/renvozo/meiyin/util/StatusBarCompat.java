/*
 * Lets the activity's content draw under the status bar. From Lollipop the bar gets a transparent
 * or translucent color. On KitKat only the translucent flag is set, so hideStatusBarBackground has
 * no effect there. Below KitKat the window is left unchanged.
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏兼容处理
 */
public class StatusBarCompat {

    /** 未隐藏背景时状态栏的半透明颜色 */
    private static final int COLOR_TRANSLUCENT = Color.parseColor("#33000000");

    /**
     * 内容延伸到状态栏下面
     *
     * @param hideStatusBarBackground true：状态栏背景全透明；false：状态栏背景半透明
     */
    public static void translucentStatusBar(Activity activity, boolean hideStatusBarBackground) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared because, while set, the system draws its own scrim
            // and ignores setStatusBarColor; the color also needs
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(hideStatusBarBackground ? Color.TRANSPARENT : COLOR_TRANSLUCENT);
            View decorView = window.getDecorView();
            // The existing flags are kept and the layout flags ORed in, so the content is laid out
            // behind the bar without hiding it.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
