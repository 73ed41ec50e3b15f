/*
 * Chooses the Alipay endpoints for the current build: one for fetching order info and one for
 * posting payment error traces. Each getter checks MeiYin.isDebug first and checks
 * MeiYin.isBetaEnvironment only in debug builds, so release builds always get the production URL.
 */
package com.renvozo.meiyin.app.pay.alipay;

import com.renvozo.meiyin.MeiYin;

public class AliPayUtils {
    private static final String ALIPAY_GET_ORDER_INFO_URL = "https://api.shop.example/alipay/pay.json";
    private static final String ALIPAY_GET_ORDER_INFO_URL_BETA = "http://betaapi.shop.example/alipay/pay.json";
    private static final String ALIPAY_GET_ORDER_INFO_URL_TEST = "http://preapi.shop.example/alipay/pay.json";

    private static final String MEIYIN_PAY_ERROR_ALIPAY_URL = "https://api.shop.example/alipay/trace.json";
    private static final String MEIYIN_PAY_ERROR_ALIPAY_URL_BETA = "http://betaapi.shop.example/alipay/trace.json";
    private static final String MEIYIN_PAY_ERROR_ALIPAY_URL_TEST = "http://preapi.shop.example/alipay/trace.json";

    public static String getAlipayGetOrderInfoUrl() {
        // A debug build with beta selects the beta host, and a debug build without beta selects
        // the pre host; the beta and pre URLs use plain http, while production uses https.
        if (MeiYin.isDebug()) {
            if (MeiYin.isBetaEnvironment()) {
                return ALIPAY_GET_ORDER_INFO_URL_BETA;
            } else {
                return ALIPAY_GET_ORDER_INFO_URL_TEST;
            }
        } else {
            return ALIPAY_GET_ORDER_INFO_URL;
        }

    }

    public static String getAliPayErrorLogUrl() {
        // Uses the same selection as the order-info getter, applied to the error-trace URLs.
        if (MeiYin.isDebug()) {
            if (MeiYin.isBetaEnvironment()) {
                return MEIYIN_PAY_ERROR_ALIPAY_URL_BETA;
            } else {
                return MEIYIN_PAY_ERROR_ALIPAY_URL_TEST;
            }
        } else {
            return MEIYIN_PAY_ERROR_ALIPAY_URL;
        }
    }


}
