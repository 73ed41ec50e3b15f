/*
 * Request body for ordering a customized goods item, built for Gson serialization: each public
 * final field carries the JSON key it is written under. Callers fill a CustomGoodsOrder.Builder
 * through its chained setters and then call build(), which copies every builder value into the
 * immutable order in one step. Fields never set stay null, or 0 for photoCount. The prop list uses
 * the same Prop type that CustomGoodsSkuBean parses from the H5 detail page, so SKU properties
 * pass straight through. The list reference is shared with the builder, not copied.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 定制商品订单请求体
 */
@SuppressWarnings({"CanBeFinal", "unused"})
public class CustomGoodsOrder {

    @SerializedName("sku_id")
    public final String skuId;
    @SerializedName("num")
    public final String num;
    @SerializedName("side_id")
    public final String sideId;
    @SerializedName("pic_url")
    public final String picUrl;
    @SerializedName("type")
    public final String type;
    @SerializedName("photos")
    public final String photos;
    @SerializedName("material_id")
    public final String materialId;
    @SerializedName("custom_element_data")
    public final String customElementData;
    @SerializedName("download_element_data")
    public final String downloadElementData;
    // Same list object the builder received, so later changes to that list show up in this order
    // and in its JSON.
    @SerializedName("prop")
    public final List<CustomGoodsSkuBean.Prop> prop;
    @SerializedName("price")
    public final String price;
    @SerializedName("goods_id")
    public final String goodsId;
    @SerializedName("c2CmallData")
    public final String c2CmallData;
    @SerializedName("photos_title")
    public final String photosTitle;
    // A plain int, so it is written as 0 when never set, while unset String fields stay null and a
    // default Gson leaves them out.
    @SerializedName("photoCount")
    public final int photoCount;
    @SerializedName("goodsName")
    public final String goodsName;
    // The Java name differs from the JSON key: customZipUrl is written as design_zip_url, and
    // customZipMd5 below is written as design_zip_md5.
    @SerializedName("design_zip_url")
    public final String customZipUrl;
    @SerializedName("design_zip_md5")
    public final String customZipMd5;
    @SerializedName("reorder_id")
    public final String reorderId;

    // Private, so build() is the only way to create an order; each final field is set here exactly
    // once from the builder.
    private CustomGoodsOrder(Builder builder) {
        skuId = builder.skuId;
        num = builder.num;
        sideId = builder.sideId;
        picUrl = builder.picUrl;
        type = builder.type;
        photos = builder.photos;
        materialId = builder.materialId;
        customElementData = builder.customElementData;
        downloadElementData = builder.downloadElementData;
        prop = builder.prop;
        price = builder.price;
        goodsId = builder.goodsId;
        c2CmallData = builder.c2CmallData;
        photosTitle = builder.photosTitle;
        photoCount = builder.photoCount;
        goodsName = builder.goodsName;
        customZipUrl = builder.customZipUrl;
        customZipMd5 = builder.customZipMd5;
        reorderId = builder.reorderId;
    }

    @Override
    public String toString() {
        // Builds a debug string from sku_id through photos_title, labelling most values by their
        // JSON keys; downloadElementData, photoCount, goodsName and the design zip and reorder
        // fields are not printed.
        return "CustomGoodsOrder{" +
                "sku_id='" + skuId + '\'' +
                ", num='" + num + '\'' +
                ", side_id='" + sideId + '\'' +
                ", pic_url='" + picUrl + '\'' +
                ", type='" + type + '\'' +
                ", photos='" + photos + '\'' +
                ", material_id='" + materialId + '\'' +
                ", custom_element_data='" + customElementData + '\'' +
                ", prop=" + prop +
                ", price='" + price + '\'' +
                ", goodsId='" + goodsId + '\'' +
                ", c2CmallData='" + c2CmallData + '\'' +
                ", photos_title='" + photosTitle + '\'' +
                '}';
    }

    // Mutable holder for the order's values. Each setter returns this so calls can chain, and the
    // same builder can be used for several build() calls.
    public static final class Builder {

        private String skuId;
        private String num;
        private String sideId;
        private String picUrl;
        private String type;
        private String photos;
        private String materialId;
        private String customElementData;
        private String downloadElementData;
        private List<CustomGoodsSkuBean.Prop> prop;
        private String price;
        private String goodsId;
        private String c2CmallData;
        private String photosTitle;
        private int photoCount;
        private String goodsName;
        /**
         * These three are public, so callers may assign them directly as well as through the
         * matching setters.
         */
        public String customZipUrl;
        public String customZipMd5;
        public String reorderId;

        /**
         * Creates a new order on each call and leaves the builder's values in place, so later
         * setter calls do not change orders already built, except through the shared prop list.
         */
        public CustomGoodsOrder build() {
            return new CustomGoodsOrder(this);
        }

        public Builder c2CmallData(String c2CmallData) {
            this.c2CmallData = c2CmallData;
            return this;
        }

        public Builder customZipMd5(String customZipMd5) {
            this.customZipMd5 = customZipMd5;
            return this;
        }

        public Builder customZipUrl(String customZipUrl) {
            this.customZipUrl = customZipUrl;
            return this;
        }

        public Builder downloadElementData(String downloadElementData) {
            this.downloadElementData = downloadElementData;
            return this;
        }

        public Builder goodsId(String goodsId) {
            this.goodsId = goodsId;
            return this;
        }

        public Builder goodsName(String goodsName) {
            this.goodsName = goodsName;
            return this;
        }

        public Builder materialId(String materialId) {
            this.materialId = materialId;
            return this;
        }

        public Builder num(String num) {
            this.num = num;
            return this;
        }

        /**
         * The setter name differs from the field: the value is stored in customElementData and
         * sent as custom_element_data.
         */
        public Builder onlineElementData(String onlineElementData) {
            this.customElementData = onlineElementData;
            return this;
        }

        public Builder photoCount(int photoCount) {
            this.photoCount = photoCount;
            return this;
        }

        public Builder photos(String photos) {
            this.photos = photos;
            return this;
        }

        public Builder photosTitle(String photosTitle) {
            this.photosTitle = photosTitle;
            return this;
        }

        public Builder picUrl(String picUrl) {
            this.picUrl = picUrl;
            return this;
        }

        public Builder price(String price) {
            this.price = price;
            return this;
        }

        public Builder prop(List<CustomGoodsSkuBean.Prop> prop) {
            this.prop = prop;
            return this;
        }

        public Builder reorderId(String reorderId) {
            this.reorderId = reorderId;
            return this;
        }

        public Builder sideId(String sideId) {
            this.sideId = sideId;
            return this;
        }

        public Builder skuId(String skuId) {
            this.skuId = skuId;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }
    }

}
