/*
 * Base goods detail that Gson fills from server JSON and that Android components pass around as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in the same order, and
 * CustomGoodsBean appends its own fields after them. Nested PriceDesc and SkuModel parcel
 * themselves. ShareInfo is not Parcelable, so it is written by hand behind a presence flag. Config
 * and SkuInfo come from other classes and travel through writeParcelable.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情
 */
public class GoodsBean implements Parcelable {
    @SerializedName("goods_id")
    public String goodsId;

    @SerializedName("goods_type")
    public int goodsType;

    /**
     * 旧商品key
     */
    @SerializedName("goods_key")
    public String goodsKey;

    /**
     * 新商品key
     */
    @SerializedName("new_goods_key")
    public String newGoodsKey;

    @SerializedName("price_desc")
    public PriceDesc priceDesc;
    @SerializedName("share_info")
    public ShareInfo shareInfo;
    @SerializedName("description")
    public String description;

    @SerializedName("main_heading")
    public String mainHeading;
    @SerializedName("sub_heading")
    public String subHeading;
    @SerializedName("desc_img_list")
    public ArrayList<DescImageBean> descImages;
    @SerializedName("tag_pic")
    public String tagPic;

    @SerializedName("sdk_update_text")
    public String sdkUpdateText;
    @SerializedName("suit_sdk_version")
    public String suitSdkVersion;
    /**
     * 商品状态
     */
    @SerializedName("status")
    public String status;

    /**
     * 收藏状态
     */
    @SerializedName("subscribed")
    public int subscribed;

    @SerializedName("evaluation_count")
    public int evaluationCount;

    @SerializedName("evaluation_list")
    public List<CommentBean> evaluations;

    @SerializedName("coupon_list")
    public ArrayList<Coupon> coupons;

    @SerializedName("user_coupon_list")
    public ArrayList<Coupon> userCoupons;

    @SerializedName("photo_check_percent")
    public int photoCheckPercent;

    /**
     * Parceled with writeIntArray, so a null array returns as null and an empty array as empty.
     */
    @SerializedName("effect_material_list")
    public int[] effectMaterials;

    /**
     * 配置参数
     */
    @SerializedName("config")
    public CustomGoodsBean.Config config;

    @SerializedName("activity_list")
    public ArrayList<PromotionBean> activities;

    @SerializedName("prop_detail_list")
    public List<SkuModel> skuModels;

    /**
     * Not Parcelable; its single tip string is parceled by GoodsBean itself behind an int flag.
     */
    public static class ShareInfo {
        @SerializedName("tip")
        public String tip;
    }

    /**
     * Per-SKU rendering data: base and mask image URLs, scale factors, stock, mask position, size
     * and text colour, plus the SKU info object.
     */
    public static class SkuModel implements Parcelable {
        @SerializedName("id")
        public String modelId;
        @SerializedName("base_url")
        public String baseUrl;
        @SerializedName("mask_url")
        public String maskUrl;
        @SerializedName("base_ratio")
        public float baseRatio;
        @SerializedName("mask_scale")
        public float maskScale;
        @SerializedName("stock")
        public long stock;
        @SerializedName("mask_cord")
        public String maskCord;
        @SerializedName("pix")
        public String pix;
        @SerializedName("text_rgb")
        public String textRgb;
        @SerializedName("sku_info")
        public SkuBean.SkuInfo skuInfo;

        public SkuModel() {
        }

        /**
         * Reads fields in the exact order writeToParcel writes them; skuInfo is last and needs
         * SkuInfo's class loader.
         */
        protected SkuModel(Parcel in) {
            modelId = in.readString();
            baseUrl = in.readString();
            maskUrl = in.readString();
            baseRatio = in.readFloat();
            maskScale = in.readFloat();
            stock = in.readLong();
            maskCord = in.readString();
            pix = in.readString();
            textRgb = in.readString();
            skuInfo = in.readParcelable(SkuBean.SkuInfo.class.getClassLoader());
        }

        /**
         * maskCord is "x,y" text. "12.5,30" gives 12.5 here and 30.0 from getMaskCordY, and each
         * call splits the string again. A null maskCord throws NullPointerException and
         * non-numeric text throws NumberFormatException. Text without a comma makes getMaskCordY
         * throw ArrayIndexOutOfBoundsException.
         */
        public double getMaskCordX() {
            return Double.parseDouble(maskCord.split(",")[0]);
        }

        public double getMaskCordY() {
            return Double.parseDouble(maskCord.split(",")[1]);
        }

        public static final Creator<SkuModel> CREATOR = new Creator<SkuModel>() {
            @Override
            public SkuModel createFromParcel(Parcel in) {
                return new SkuModel(in);
            }

            @Override
            public SkuModel[] newArray(int size) {
                return new SkuModel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(modelId);
            dest.writeString(baseUrl);
            dest.writeString(maskUrl);
            dest.writeFloat(baseRatio);
            dest.writeFloat(maskScale);
            dest.writeLong(stock);
            dest.writeString(maskCord);
            dest.writeString(pix);
            dest.writeString(textRgb);
            dest.writeParcelable(skuInfo, flags);
        }

        @Override
        public String toString() {
            return "SkuModel{" +
                    "id='" + modelId + '\'' +
                    ", baseUrl='" + baseUrl + '\'' +
                    ", maskUrl='" + maskUrl + '\'' +
                    ", baseRatio=" + baseRatio +
                    ", maskScale=" + maskScale +
                    ", stock=" + stock +
                    ", maskCord='" + maskCord + '\'' +
                    ", pix='" + pix + '\'' +
                    ", textDefaultColor='" + textRgb + '\'' +
                    ", skuInfo=" + skuInfo +
                    '}';
        }
    }

    /**
     * Price range and unit kept as strings, parceled in the order min, max, market max, unit.
     */
    public static class PriceDesc implements Parcelable {
        @SerializedName("min_price")
        public String minPrice;
        @SerializedName("max_price")
        public String maxPrice;
        @SerializedName("max_market_price")
        public String maxMarketPrice;
        @SerializedName("goods_unit")
        public String goodsUnit;

        protected PriceDesc(Parcel in) {
            minPrice = in.readString();
            maxPrice = in.readString();
            maxMarketPrice = in.readString();
            goodsUnit = in.readString();
        }

        public static final Creator<PriceDesc> CREATOR = new Creator<PriceDesc>() {
            @Override
            public PriceDesc createFromParcel(Parcel in) {
                return new PriceDesc(in);
            }

            @Override
            public PriceDesc[] newArray(int size) {
                return new PriceDesc[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(minPrice);
            dest.writeString(maxPrice);
            dest.writeString(maxMarketPrice);
            dest.writeString(goodsUnit);
        }
    }

    /**
     * The order here is the contract with the Parcel constructor below and with CustomGoodsBean,
     * which writes its fields right after the last one written here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.goodsId);
        dest.writeInt(this.goodsType);
        dest.writeString(this.goodsKey);
        dest.writeString(this.newGoodsKey);
        dest.writeParcelable(this.priceDesc, flags);
        dest.writeString(this.description);
        dest.writeString(this.mainHeading);
        dest.writeString(this.subHeading);
        // Typed lists carry no per-item class name; each is rebuilt by the matching CREATOR, and a
        // null list comes back as null.
        dest.writeTypedList(this.descImages);
        dest.writeString(this.tagPic);
        dest.writeString(this.sdkUpdateText);
        dest.writeString(this.suitSdkVersion);
        dest.writeString(this.status);
        dest.writeInt(this.subscribed);
        dest.writeInt(this.evaluationCount);
        dest.writeTypedList(this.evaluations);
        dest.writeTypedList(this.coupons);
        dest.writeTypedList(this.userCoupons);
        dest.writeTypedList(this.activities);
        dest.writeTypedList(this.skuModels);
        dest.writeInt(this.photoCheckPercent);
        dest.writeParcelable(this.config, flags);
        dest.writeIntArray(this.effectMaterials);
        // Writes 1 and then the tip when shareInfo exists, or only 0; the reader checks this int
        // before reading a string.
        dest.writeInt(this.shareInfo != null ? 1 : 0);
        if (this.shareInfo != null) {
            dest.writeString(this.shareInfo.tip);
        }
    }

    /**
     * Mirrors writeToParcel step by step; reading one field out of order shifts every later value,
     * including the subclass fields that follow.
     */
    protected GoodsBean(Parcel in) {
        this.goodsId = in.readString();
        this.goodsType = in.readInt();
        this.goodsKey = in.readString();
        this.newGoodsKey = in.readString();
        this.priceDesc = in.readParcelable(PriceDesc.class.getClassLoader());
        this.description = in.readString();
        this.mainHeading = in.readString();
        this.subHeading = in.readString();
        this.descImages = in.createTypedArrayList(DescImageBean.CREATOR);
        this.tagPic = in.readString();
        this.sdkUpdateText = in.readString();
        this.suitSdkVersion = in.readString();
        this.status = in.readString();
        this.subscribed = in.readInt();
        this.evaluationCount = in.readInt();
        this.evaluations = in.createTypedArrayList(CommentBean.CREATOR);
        this.coupons = in.createTypedArrayList(Coupon.CREATOR);
        this.userCoupons = in.createTypedArrayList(Coupon.CREATOR);
        this.activities = in.createTypedArrayList(PromotionBean.CREATOR);
        this.skuModels = in.createTypedArrayList(SkuModel.CREATOR);
        this.photoCheckPercent = in.readInt();
        this.config = in.readParcelable(CustomGoodsBean.Config.class.getClassLoader());
        this.effectMaterials = in.createIntArray();
        // A non-zero flag means a tip string follows. Otherwise shareInfo stays null and nothing
        // more is read for it.
        if (in.readInt() != 0) {
            this.shareInfo = new ShareInfo();
            this.shareInfo.tip = in.readString();
        }
    }

    /**
     * Builds only the base class; parcels written by a CustomGoodsBean must be read with that
     * class's own CREATOR.
     */
    public static final Creator<GoodsBean> CREATOR = new Creator<GoodsBean>() {
        @Override
        public GoodsBean createFromParcel(Parcel source) {
            return new GoodsBean(source);
        }

        @Override
        public GoodsBean[] newArray(int size) {
            return new GoodsBean[size];
        }
    };

    /**
     * No field holds a file descriptor, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
