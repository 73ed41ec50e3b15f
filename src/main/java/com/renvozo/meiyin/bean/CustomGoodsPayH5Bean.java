/*
 * Payment details handed to the H5 payment page and serialized with Gson under the keys shown.
 * type and goodsName can still be changed after construction, while sourcePage and thumbnail are
 * fixed.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 支付信息
 */
@SuppressWarnings({"unused", "CanBeFinal"})
public class CustomGoodsPayH5Bean {

    @SerializedName("type")
    public
    String type;

    @SerializedName("goodsName")
    public
    String goodsName;

    @SerializedName("sourcePage")
    public final String sourcePage;

    @SerializedName("thumbnail")
    public final String thumbnail;

    public CustomGoodsPayH5Bean(String type, String goodsName, String sourcePage) {
        // The three-argument form leaves thumbnail null.
        this(type, goodsName, sourcePage, null);
    }

    public CustomGoodsPayH5Bean(String type, String goodsName, String sourcePage, String thumbnail) {
        this.type = type;
        this.goodsName = goodsName;
        this.sourcePage = sourcePage;
        this.thumbnail = thumbnail;
    }

}
