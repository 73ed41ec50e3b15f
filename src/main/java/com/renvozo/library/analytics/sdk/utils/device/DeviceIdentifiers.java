/*
 * Reads the IMEI, the SIM's ICCID and the Android id, falling back to the caller's default
 * whenever a value can't be had. The two telephony reads share getTelephony, which yields null
 * without READ_PHONE_STATE, and all three pass the result through orDefault, so an empty string
 * counts the same as a missing one.
 */
package com.renvozo.library.analytics.sdk.utils.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renvozo.library.analytics.device.DeviceUtils;

/**
 * Device identifiers. Each getter returns the default when the permission is missing, the
 * value is empty or the platform refuses it.
 */
public final class DeviceIdentifiers {
    private DeviceIdentifiers() {
    }

    /**
     * IMEI (or MEID) of the phone.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getHardwareId(Context context, String defaultValue) {
        TelephonyManager manager = getTelephony(context);
        if (manager == null) {
            return defaultValue;
        }
        // Any exception from the platform call, such as a SecurityException, becomes the default
        // instead of reaching the caller.
        try {
            return orDefault(manager.getDeviceId(), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * ICCID of the SIM card.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSimId(Context context, String defaultValue) {
        TelephonyManager manager = getTelephony(context);
        if (manager == null) {
            return defaultValue;
        }
        try {
            return orDefault(manager.getSimSerialNumber(), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Android id (Settings.Secure.ANDROID_ID).
     */
    @SuppressLint("HardwareIds")
    public static String getSystemId(Context context, String defaultValue) {
        // No permission is checked for the Android id; exceptions are still mapped to the default.
        try {
            return orDefault(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static TelephonyManager getTelephony(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Package-private so NetworkIdentifiers can share it. TextUtils.isEmpty covers both null and
     * "", so either gives the default.
     */
    static String orDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
