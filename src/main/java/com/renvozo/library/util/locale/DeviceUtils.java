/*
 * Reads device identifiers. getDeviceId queries Settings.Secure through BaseApplication's app, and
 * getImeiValue forwards to EventRecord in the locale package. Neither returns null.
 */
package com.renvozo.library.util.locale;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

/**
 * 设备标识：Android ID 与 IMEI。
 */
public class DeviceUtils {

    /**
     * Settings.Secure.ANDROID_ID, "" when it cannot be read.
     */
    public static String getDeviceId() {
        String id = null;
        try {
            Context app = BaseApplication.getApp();
            if (app != null) {
                // If there is no app yet, the lookup is skipped, and any Throwable thrown while
                // reading is swallowed.
                id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Throwable ignored) {
        }
        // Both a null and an empty ID come back as "".
        return TextUtils.isEmpty(id) ? "" : id;
    }

    public static String getImeiValue() {
        return EventRecord.getImeiValue();
    }
}
