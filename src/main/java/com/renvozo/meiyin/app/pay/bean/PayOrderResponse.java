/*
 * Generic Gson envelope for pay-order server replies. It holds a code and msg, a payload of type
 * DATA (WxPayResponseData in WxPayUtils.orderPay), and optional debug info with the request URI
 * and id.
 */
package com.renvozo.meiyin.app.pay.bean;

import com.google.gson.annotations.SerializedName;

public class PayOrderResponse<DATA> {

    @SerializedName("code")
    public String code;
    @SerializedName("msg")
    public String msg;
    /**
     * Gson can fill this as DATA only when given the full parameterized type; otherwise type
     * erasure yields a generic map.
     */
    @SerializedName("data")
    public DATA data;
    @SerializedName("debug")
    public PayResponseDebug debug;

    @Override
    public String toString() {
        return "PayOrderResponse{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                ", debug=" + debug +
                '}';
    }

    public static class PayResponseDebug {
        @SerializedName("request_uri")
        public String request_uri;
        @SerializedName("request_id")
        public String request_id;

        @Override
        public String toString() {
            return "PayResponseDebug{" +
                    "request_uri='" + request_uri + '\'' +
                    ", request_id='" + request_id + '\'' +
                    '}';
        }
    }
}
