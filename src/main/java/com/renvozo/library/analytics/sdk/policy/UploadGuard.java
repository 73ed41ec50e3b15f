package com.renvozo.library.analytics.sdk.policy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvozo.library.analytics.device.DeviceUtils;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.module.ModuleSwitch;

/**
 * Decides whether an upload may start now: the module must not be switched off by cloud control
 * and the device must be online (when the network state can be read at all).
 */
public final class UploadGuard {
    private UploadGuard() {
    }

    public static boolean canUpload(AnalyticsSdk sdk, String module) {
        if (!ModuleSwitch.isEnabled(sdk, module)) {
            SdkLog.debug("UploadGuard", "Module %s is disabled by cloud control.", module);
            return false;
        }
        return isOnline(sdk.getAppContext());
    }

    @SuppressLint("MissingPermission")
    private static boolean isOnline(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
