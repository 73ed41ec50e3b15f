/*
 * Reads device facts: total RAM rounded up to a tier, screen height, SIM country and serial, CPU
 * ABI and an exact manufacturer and model match. The RAM, SIM and ABI getters catch exceptions and
 * return a fallback (0, null or an empty string) instead of throwing. Only getRam keeps state,
 * caching its result in sRamInMB.
 */
package com.renvozo.meiyin.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.MeiYin;

import java.lang.reflect.Method;

/**
 * 设备信息工具类
 *
 */
public class DeviceUtil extends com.renvozo.library.util.locale.EventRecord {
    /** who */
    private static final String TAG = "MeiYinDeviceUtil";
    /** debug */
    private static final boolean DEG = MeiYin.isDebug();

    /** the ram in megabyte of device(-1:null, 0:unknown) */
    private static int sRamInMB = -1;

    /**
     * 是否为美图M4
     */
    public static boolean isMeituM4() {
        return "Meitu".equals(Build.MANUFACTURER) && "Meitu M4".equals(Build.MODEL);
    }

    /**
     * 获取设备运行内存，按档位向上取整.
     *
     * @return the ram in megabyte of device
     */
    public static long getRam() {
        // -1 means not yet computed. The field is set to 0 before querying, so a failure or a
        // pre-Jelly Bean device caches 0 and later calls never retry.
        if (sRamInMB != -1) {
            return sRamInMB;
        } else {
            sRamInMB = 0;
        }
        try {
            ActivityManager activityMgr = (ActivityManager) MeiYin.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityMgr.getMemoryInfo(memoryInfo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                long totalRamInMB = memoryInfo.totalMem / 1024 / 1024;
                float segment;
                // Rounds up to a multiple of a tier size that grows with RAM: 128 below 1024 MB,
                // 256 below 2048, 512 below 4096, otherwise 1024. segment is a float, so the
                // division keeps its fraction. For example, 1900 MB uses 256, and ceil(7.42) = 8
                // gives 2048.
                if (totalRamInMB < 1024) {
                    segment = 128;
                } else if (totalRamInMB < 2048L) {
                    segment = 256;
                } else if (totalRamInMB < 4096L) {
                    segment = 512;
                } else {
                    segment = 1024;
                }
                int adjustedRamInMB = (int) (Math.ceil(totalRamInMB / segment) * segment);
                sRamInMB = adjustedRamInMB;
                if (DEG) {
                    TraceLog.d(TAG, "adjustedRamInMB=" + adjustedRamInMB);
                }
                return adjustedRamInMB;
            }
            return sRamInMB;
        } catch (Exception e) {
        }
        // An exception while querying leaves the 0 set earlier, which stays cached.
        return sRamInMB;
    }

    /**
     * Looks up the platform's config_showNavigationBar boolean by name. An id of 0 means the
     * resource is absent and counts as no navigation bar.
     */
    private static boolean hasNavBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * 获取屏幕高度
     *
     * @return 像素值
     */
    public static int getScreenHeight() {
        // Starts from the library's height. The real display size from getRealMetrics replaces it
        // only when that size is nonzero, differs from the library value and the device reports no
        // navigation bar. The larger side counts as height in either orientation.
        int _defScreenHeight = EventRecord.getScreenHeight();

        int _betterScreenHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager windowManager = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
                if (metrics.widthPixels > metrics.heightPixels) {
                    _betterScreenHeight = metrics.widthPixels; // Landscape mode
                } else {
                    _betterScreenHeight = metrics.heightPixels;
                }
            }
        }
        if (_betterScreenHeight != 0 && _betterScreenHeight != _defScreenHeight && !hasNavBar(BaseApplication.getInstance().getResources())) {
            return _betterScreenHeight;
        }

        return _defScreenHeight;
    }

    /**
     * Returns null when the SIM is absent or its state unknown, or when the lookup throws; any
     * other SIM state queries the ISO code.
     */
    public static String getSimCountryCode() {
        try {
            TelephonyManager telManager = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telManager.getSimState();
            if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                return null;
            } else {
                return telManager.getSimCountryIso();
            }
        } catch (Exception e) {
            if (DEG) {
                TraceLog.d(TAG, e);
            }
            return null;
        }
    }

    /**
     * Permission is checked before SIM state. Without READ_PHONE_STATE the result is an empty
     * string, while an absent or unknown SIM or an exception gives null, so callers can tell the
     * cases apart. A null TelephonyManager counts as an absent SIM.
     */
    @SuppressLint("HardwareIds")
    public static String getSimIccId() {
        try {
            TelephonyManager telManager = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telManager == null ? TelephonyManager.SIM_STATE_ABSENT : telManager.getSimState();
            if (ActivityCompat.checkSelfPermission(MeiYin.getApplication(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            if (simState == TelephonyManager.SIM_STATE_ABSENT || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                return null;
            } else {
                return telManager.getSimSerialNumber();
            }
        } catch (Exception e) {
            if (DEG) {
                TraceLog.d(TAG, e);
            }
            return null;
        }
    }

    /**
     * Maps null to an empty string so callers never get null.
     */
    public static String getSimWrappedCountryCode() {
        String countryCode = getSimCountryCode();
        return countryCode == null ? "" : countryCode.toUpperCase();
    }

    /**
     * Reads the ro.product.cpu.abi system property through reflection, because
     * android.os.SystemProperties is hidden from the public SDK. Any failure leaves the empty
     * string.
     */
    public static String getCpuAbi(Context context) {
        String cpuabi = "";

        try {
            Class<?> clsCL = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method mtdGet = clsCL.getMethod("get", String.class);
            cpuabi = (String) mtdGet.invoke(clsCL, new String("ro.product.cpu.abi"));

        } catch (IllegalArgumentException e) {
            if (DEG) {
                TraceLog.e(TAG + ":getCpuAbi", "IllegalArgumentException() : ", e);
            }
        } catch (Exception e) {
            if (DEG) {
                TraceLog.e(TAG + ":getCpuAbi", "Exception() : ", e);
            }
        }

        return cpuabi;
    }
}
