package com.renvozo.library.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Tells whether the app is a debug build (android:debuggable).
 */
public final class DebugChecker {
    private DebugChecker() {
    }

    public static boolean isDebug(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
