package com.renvozo.library.analytics.core.provider;

import android.content.Context;

/**
 * URIs of the analytics provider (AnalyticsProvider, authority {@code <package>.analytics.provider}).
 */
public final class ProviderUris {
    private ProviderUris() {
    }

    private static String authority(Context context) {
        return context.getPackageName() + ".analytics.provider";
    }

    /**
     * e.g. build(context, "crash") gives content://com.example.analytics.provider/crash
     */
    public static String build(Context context, String path) {
        return "content://" + authority(context) + "/" + path;
    }
}
