/*
 * Gives the screen width in px from the given context's display metrics. With a null context, and
 * for dip2px, it uses EventRecord in the locale package.
 */
package com.renvozo.library.util.display;

import android.content.Context;

import com.renvozo.library.util.locale.EventRecord;

/**
 * 屏幕宽度与 dp 换算
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        if (context == null) {
            return EventRecord.getScreenWidth();
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(float dp) {
        return EventRecord.dip2px(dp);
    }
}
