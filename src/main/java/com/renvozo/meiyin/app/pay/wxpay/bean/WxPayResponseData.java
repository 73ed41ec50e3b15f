/*
 * Holds payment response fields that Gson maps from the JSON keys named in each annotation, and
 * prints all six in toString.
 */
package com.renvozo.meiyin.app.pay.wxpay.bean;

import com.google.gson.annotations.SerializedName;

public class WxPayResponseData {
    @SerializedName("partnerid")
    public String partnerid;
    @SerializedName("prepayid")
    public String prepayid;
    @SerializedName("noncestr")
    public String noncestr;
    @SerializedName("timestamp")
    public String timestamp;
    /**
     * The JSON key package is a Java reserved word, so the field is named packageValue and the
     * annotation maps it back.
     */
    @SerializedName("package")
    public String packageValue;
    @SerializedName("sign")
    public String sign;

    @Override
    public String toString() {
        // A field that was never set prints as null.
        return "WxPayResponseData{" +
                "partnerid='" + partnerid + '\'' +
                ", prepayid='" + prepayid + '\'' +
                ", noncestr='" + noncestr + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", packageValue='" + packageValue + '\'' +
                ", sign='" + sign + '\'' +
                '}';
    }
}
