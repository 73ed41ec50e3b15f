/*
 * Holds the discount value and message that Gson reads from a response by these field names.
 */
package com.renvozo.diy.app.invest.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiscountInfo implements Serializable {
    @SerializedName("discount_value")
    public String discountValue;
    @SerializedName("discount_message")
    public String discountMessage;
}
