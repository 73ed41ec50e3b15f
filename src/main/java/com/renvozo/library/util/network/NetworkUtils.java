/*
 * Reports the device's active connection through ConnectivityManager. getNetworkState reduces it
 * to an integer code, and isNetworkAvailable accepts two of those codes. getNetworkType names the
 * connection from its type name and extra info, and isWifi tests that name. Each call queries the
 * system service afresh.
 */
package com.renvozo.library.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.renvozo.library.util.log.Logger;

/**
 * 网络相关工具类
 */
public class NetworkUtils {

    /**
     * Not read by the checks below; each call keeps its own local copies.
     */
    private static ConnectivityManager connectivityManager = null;
    private static NetworkInfo networkInfo = null;

    /**
     * 网络是否可用
     *
     * @return 可用则返回true，否则返回false
     */
    public static boolean isNetworkAvailable(Context context) {
        int networkState = getNetworkState(context);
        // Code 1 (connected) and -5 (connected with a wap extra info) both count as available; -1,
        // -3 and -4 do not.
        if (networkState == 1 || networkState == -5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取网络状态
     */
    public static int getNetworkState(Context context) {
        // Codes: -3 no active network, -1 not connected, -5 wap, 1 any other connection, -4 if
        // anything throws, such as a null context.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                // 无可用的网络
                return -3;
            }
            if (!networkInfo.isConnected()) {
                // 网络不可用
                return -1;
            }
            // indexOf must be above 0, so "wap" only counts after the first character: "abcwap"
            // gives -5, but "wap" alone falls through to 1.
            if (!TextUtils.isEmpty(networkInfo.getExtraInfo())
                    && networkInfo.getExtraInfo().toLowerCase().indexOf("wap") > 0) {
                // wap网络
                return -5;
            }
            // 其他情况
            return 1;
        } catch (Exception e) {
            Logger.reportException(e);
            return -4;
        }
    }

    /**
     * 取得当前网络类型
     *
     * @return wifi 3g net wap other
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "";
            } else {
                if ((networkInfo.getTypeName().toLowerCase()).contains("wifi")) {
                    return "wifi";
                } else if (networkInfo.getExtraInfo() != null) {
                    String extraInfo = networkInfo.getExtraInfo().toLowerCase();
                    // The checks run in order, so "3gwap" reports "3g" and "uninet" reports "net";
                    // an extra info matching none of them is returned lowercased as it is.
                    if (extraInfo.contains("3g"))
                        return "3g";
                    if (extraInfo.contains("net"))
                        return "net";
                    if (extraInfo.contains("wap"))
                        return "wap";
                    return extraInfo;
                } else {
                    return "other";
                }
            }
        } catch (Exception e) {
            Logger.reportException(e);
        }
        // Reached only after an exception, so failures and missing connections both give an empty
        // string.
        return "";
    }

    /**
     * 返回网络是否为wifi
     */
    public static boolean isWifi(Context context) {
        String netWorkType = getNetworkType(context);
        if ("wifi".equals(netWorkType)) {
            return true;
        }
        return false;
    }

}
