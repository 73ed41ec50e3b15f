/*
 * Keeps one process-wide Context, storing the application context when there is one; a null
 * argument leaves the previous value.
 */
package com.renvozo.fastdns;

import android.content.Context;

/**
 * 持有应用的 Context，供 Fastdns 各组件使用。
 */
public class AppContextHolder {

    private static volatile Context context;

    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }
}
