/*
 * Plain Gson data holder for the parameters of an Alipay order. Each public String field is bound
 * to the JSON key named in its @SerializedName, and toString lists every field.
 */
package com.renvozo.meiyin.app.pay.alipay.bean;

import com.google.gson.annotations.SerializedName;

public class AliPayResponseData {
    @SerializedName("app_id")
    public String app_id;
    @SerializedName("charset")
    public String charset;
    @SerializedName("method")
    public String method;
    @SerializedName("sign_type")
    public String sign_type;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("version")
    public String version;
    @SerializedName("timeout_express")
    public String timeout_express;
    @SerializedName("product_code")
    public String product_code;
    /**
     * Kept as a String, so the amount passes through exactly as the server formatted it, with no
     * numeric parsing.
     */
    @SerializedName("total_amount")
    public String total_amount;
    @SerializedName("subject")
    public String subject;
    @SerializedName("body")
    public String body;
    @SerializedName("out_trade_no")
    public String out_trade_no;
    @SerializedName("notify_url")
    public String notify_url;
    @SerializedName("format")
    public String format;
    /**
     * The signature as delivered in the JSON; this class neither computes nor checks it.
     */
    @SerializedName("sign")
    public String sign;
    /**
     * Separate from the individual parameters above; this class holds it as one opaque string and
     * does not build it from them.
     */
    @SerializedName("order_info")
    public String order_info;

    @Override
    public String toString() {
        return "AliPayResponseData{" +
                "app_id='" + app_id + '\'' +
                ", charset='" + charset + '\'' +
                ", method='" + method + '\'' +
                ", sign_type='" + sign_type + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", version='" + version + '\'' +
                ", timeout_express='" + timeout_express + '\'' +
                ", product_code='" + product_code + '\'' +
                ", total_amount='" + total_amount + '\'' +
                ", subject='" + subject + '\'' +
                ", body='" + body + '\'' +
                ", out_trade_no='" + out_trade_no + '\'' +
                ", notify_url='" + notify_url + '\'' +
                ", format='" + format + '\'' +
                ", sign='" + sign + '\'' +
                "order_info='" + order_info + '\'' +
                '}';
    }
}
