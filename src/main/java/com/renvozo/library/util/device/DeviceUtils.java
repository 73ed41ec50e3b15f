/*
 * Returns the device model string, Build.MODEL, unchanged.
 */
package com.renvozo.library.util.device;

import android.os.Build;

/**
 * 设备型号
 */
public class DeviceUtils {

    public static String getDeviceMode() {
        return Build.MODEL;
    }
}
