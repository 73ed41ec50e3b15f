/*
 * Returns the network operator name when READ_PHONE_STATE is granted and the SIM is ready,
 * otherwise the caller's default. Any exception also yields the default.
 */
package com.renvozo.library.analytics.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierUtils {
    public static String getCarrierName(Context appContext, String defaultValue) {
        try {
            if (!DeviceUtils.hasPermission(appContext, "android.permission.READ_PHONE_STATE")) {
                return defaultValue;
            }
            // "phone" is the telephony service name; a null manager falls back to the default.
            TelephonyManager manager = (TelephonyManager) appContext.getSystemService("phone");
            if (manager == null) {
                return defaultValue;
            }
            int simState = manager.getSimState();
            // SIM_STATE_READY
            if (simState == 5) {
                String providerName = manager.getNetworkOperatorName();
                // An empty name is returned as it is; only null falls back.
                if (providerName != null) {
                    return providerName;
                }
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
