package com.renvozo.diy.app.invest.model.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**优惠券信息
 *
 */
public class CouponEntity implements Serializable {

    /**
     * 优惠信息
     */
    @SerializedName("discount_message")
    public String      discountMessage;

    /**
     * 优惠数值
     */
    @SerializedName("discount_value")
    public String      discountValue;


}
