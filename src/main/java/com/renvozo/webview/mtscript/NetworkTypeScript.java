/*
 * Answers the getNetwork web command by classifying the active connection and posting the result
 * back through MTJs.postMessage with platform 'android'. getNetworkType yields "wifi", "2g", "3g",
 * "4g", the radio's subtype name for other mobile subtypes, or "0" when no network is connected.
 * buildResultJs wraps that string into the reply script.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.WebUtils;

public class NetworkTypeScript extends ScriptCommand {

    public NetworkTypeScript(Activity activity, CommonWebView webView,
                             Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    private String buildResultJs(String handler, String result) {
        // An empty or null result becomes "0", so the page always receives a type.
        String type = TextUtils.isEmpty(result) ? "0" : result;
        // The handler is inserted unquoted and the type inside single quotes. For example, handler
        // 5 with "wifi" gives
        // javascript:MTJs.postMessage({handler:5,result:{platform:'android',type:'wifi'}});
        return "javascript:MTJs.postMessage({handler:" + handler + ",result:{platform:'android',type:'" +
                type + "'}});";
    }

    /**
     * 获取当前网络类型
     *
     * @return 网络类型
     */
    public String getNetworkType() {
        String networkType = "0";
        ConnectivityManager manager =
                (ConnectivityManager) BaseApplication.getInstance().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Only a connected network is classified; otherwise "0" is returned.
        if (null != networkInfo && networkInfo.isConnected()) {
            // Connection types other than Wi-Fi and mobile also leave "0".
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = "wifi";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The subtype name is the starting value, and the known subtype codes below
                // overwrite it.
                networkType = networkInfo.getSubtypeName();
                WebUtils.logDebug("MTScript", "Network getSubtypeName : " + networkType);
                int networkTypeInt = networkInfo.getSubtype();
                switch (networkTypeInt) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:          //2G
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:          //3G
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:          //电信3G
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        networkType = "3g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE://4G
                        networkType = "4g";
                        break;
                    default:
                        // For subtype codes not listed, a name such as "WCDMA" (compared ignoring
                        // case) becomes "3g", and any other name is returned unchanged.
                        if (networkType.equalsIgnoreCase("TD-SCDMA")
                                || networkType.equalsIgnoreCase("WCDMA")
                                || networkType.equalsIgnoreCase("CDMA2000")) {  //电信3G
                            networkType = "3g";
                        }
                }
                WebUtils.logDebug("MTScript", "Network getSubtype : " + Integer.valueOf(networkTypeInt).toString());
            }
        }

        WebUtils.logDebug("MTScript", "Network Type : " + networkType);
        return networkType;
    }

    @Override
    public boolean execute() {
        // The network type is computed synchronously on the calling thread before the reply is
        // posted.
        final String js = buildResultJs(getHandlerCode(), getNetworkType());
        if (!TextUtils.isEmpty(js)) {
            doJsPostMessage(js);
        }

        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }
}
