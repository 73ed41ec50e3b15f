/*
 * Gson model for a price block, holding the price text and its goods unit as strings.
 */
package com.renvozo.meiyin.app.template.model;

import com.google.gson.annotations.SerializedName;

public class PriceDescBean {
    @SerializedName("price")
    public String price;
    @SerializedName("goods_unit")
    public String unit;
}
