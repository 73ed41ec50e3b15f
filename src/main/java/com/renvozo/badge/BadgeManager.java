package com.renvozo.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows a count on the app's launcher icon. Launchers that follow the badge broadcast (Samsung,
 * LG, ASUS and others) get the broadcast; Huawei's launcher is told through its settings
 * provider. Launchers supporting neither keep the plain icon.
 */
public final class BadgeManager {
    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    private static final Uri HUAWEI_BADGE_URI = Uri.parse("content://com.huawei.android.launcher.settings/badge/");

    private BadgeManager() {
    }

    public static void setBadgeCount(Context context, int count) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ComponentName launcher = getLauncherComponent(appContext);
        if (launcher == null) {
            return;
        }
        int badgeCount = Math.max(0, count);

        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        try {
            appContext.sendBroadcast(intent);
        } catch (RuntimeException ignored) {
            // No receiver may accept it; the icon then stays as it is.
        }

        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER)) {
            Bundle extras = new Bundle();
            extras.putString("package", launcher.getPackageName());
            extras.putString("class", launcher.getClassName());
            extras.putInt("badgenumber", badgeCount);
            try {
                appContext.getContentResolver().call(HUAWEI_BADGE_URI, "change_badge", null, extras);
            } catch (RuntimeException ignored) {
                // An older launcher without the badge provider keeps the plain icon.
            }
        }
    }

    public static void clearBadge(Context context) {
        setBadgeCount(context, 0);
    }

    private static ComponentName getLauncherComponent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }
}
