/*
 * Both methods read from the application context. The network type comes from the library's
 * NetworkUtils. The provider is the SIM operator name, and it is empty whenever it cannot be read.
 */
package com.renvozo.meiyin.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;

/**
 * 网络信息工具类
 */
public class NetUtil {

    /**
     * @return 当前网络类型：wifi、3g、net、wap、other，无网络时为空字符串
     */
    public static String getNetworkType() {
        return NetworkUtils.getNetworkType(MeiYin.getApplication());
    }

    /**
     * @return 运营商名称，取不到时为空字符串
     */
    public static String getProvider() {
        try {
            TelephonyManager manager = (TelephonyManager) MeiYin.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
            // Only a SIM in the ready state is asked; an absent or locked SIM, a null name or an
            // exception all give an empty string.
            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String provider = manager.getSimOperatorName();
                return provider == null ? "" : provider;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
