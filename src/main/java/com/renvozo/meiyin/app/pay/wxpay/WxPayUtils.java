/*
 * Builds WeChat Pay endpoints and starts a WeChat payment. The URL getters pick production, beta
 * or pre hosts from MeiYin.isDebug and isBetaEnvironment, as the Alipay utilities do. orderPay
 * takes a server order reply and fills a PayReq with the app id from the Weixin platform config
 * and the order fields. It then sends the request through the WeChat SDK, and the final outcome
 * arrives later through MeiYinWXPayEntryActivity as a PayResultEvent.
 */
package com.renvozo.meiyin.app.pay.wxpay;

import android.content.Context;

import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.pay.bean.PayOrderResponse;
import com.renvozo.meiyin.app.pay.wxpay.bean.WxPayResponseData;
import com.renvozo.meiyin.util.TraceLog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayUtils {

    private static final String WXPAY_GET_ORDER_INFO_URL = "https://api.shop.example/wxpay/pay.json";
    private static final String WXPAY_GET_ORDER_INFO_URL_BETA = "http://betaapi.shop.example/wxpay/pay.json";
    private static final String WXPAY_GET_ORDER_INFO_URL_TEST = "http://preapi.shop.example/wxpay/pay.json";

    private static final String MEIYIN_PAY_ERROR_WXPAY_URL = "https://api.shop.example/wxpay/trace.json";

    private static final String MEIYIN_PAY_ERROR_WXPAY_URL_BETA = "http://betaapi.shop.example/wxpay/trace.json";
    private static final String MEIYIN_PAY_ERROR_WXPAY_URL_TEST = "http://preapi.shop.example/wxpay/trace.json";

    /**
     * Read once at class load, so debug logging here follows the debug flag as it was at that
     * time.
     */
    private static final boolean DEG = MeiYin.isDebug();
    private static final String TAG = "WxPayUtils.java";

    public static String getWxpayGetOrderInfoUrl() {
        if (MeiYin.isDebug()) {
            if (MeiYin.isBetaEnvironment()) {     // beta 环境
                return WXPAY_GET_ORDER_INFO_URL_BETA;
            } else {     // test 环境
                return WXPAY_GET_ORDER_INFO_URL_TEST;
            }
        } else {
            return WXPAY_GET_ORDER_INFO_URL;
        }
    }

    public static String getWxPayErrorLogUrl() {
        if (MeiYin.isDebug()) {
            if (MeiYin.isBetaEnvironment()) {
                return MEIYIN_PAY_ERROR_WXPAY_URL_BETA;
            } else {
                return MEIYIN_PAY_ERROR_WXPAY_URL_TEST;
            }
        } else {
            return MEIYIN_PAY_ERROR_WXPAY_URL;
        }
    }

    /**
     * Returns only whether the request was handed to WeChat, not whether payment succeeded. It
     * returns false on a null context, no network, a null response or any exception.
     */
    public static boolean orderPay(Context context, PayOrderResponse<WxPayResponseData> orderResponse) {
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {// Context 为空、网络不可用
            return false;
        }
        if (orderResponse == null) {//订单错误，返回失败
            return false;
        }
        try {
            // orderResponse.data is dereferenced below without a check; a null payload throws, is
            // caught, and results in false.
            String appId = getAppId();
            if (DEG) TraceLog.d(TAG, "返回值：" + orderResponse + ",appId=" + appId);
            IWXAPI api = WXAPIFactory.createWXAPI(context, appId);//appid在开放平台审核过时需要与申请的一致
            // The same app id creates the API, registers it and fills the request, so all three
            // agree.
            api.registerApp(appId);//appid在开放平台审核过时需要与申请的一致

            PayReq request = new PayReq();
            request.appId = appId;
            request.partnerId = orderResponse.data.partnerid;
            request.prepayId = orderResponse.data.prepayid;
            request.nonceStr = orderResponse.data.noncestr;
            request.timeStamp = orderResponse.data.timestamp;
            request.packageValue = orderResponse.data.packageValue;
            request.sign = orderResponse.data.sign;
            request.extData = "app data"; // optional
            if (DEG) TraceLog.d(TAG, "请求参数：" + request);
            boolean sendReq = api.sendReq(request); //调起支付
            if (DEG) TraceLog.d(TAG, "调用返回的值：" + sendReq);
            return sendReq;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called on every orderPay, so the app id always reflects the current platform config.
     */
    public static String getAppId() {
        // The platform instance needs an Activity; its config (same app key) is read with the application.
        return PlatformFactory.getConfig(MeiYin.getApplication(), PlatformWeixin.class).getAppKey();
    }
}
