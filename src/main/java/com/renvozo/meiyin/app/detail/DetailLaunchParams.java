/*
 * Carries the arguments for opening the goods detail screen as one Parcelable object, so they can
 * be written to a Parcel and restored from it. Callers fill it through the nested Builder. The
 * Builder takes the goods id up front and sets every other value with chained setters, and build()
 * copies them into the public fields. writeToParcel and the Parcel constructor flatten and restore
 * the same fifteen fields in one fixed order, with booleans stored as single bytes. A field never
 * set stays null, false or 0.
 */
package com.renvozo.meiyin.app.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.meiyin.bean.GoodsBean;

/**
 * 启动商品详情界面的参数
 */

public class DetailLaunchParams implements Parcelable {

    /**
     * May be null: it is written with writeParcelable, which also records a null, and it comes
     * back as null on reading.
     */
    public GoodsBean goodsBean;
    public String goodsId;
    public String customPhotoPath;
    public String customMd5;
    public String propDetailId;
    /**
     * 是否从特效列表点击进来
     */
    public boolean isFromEffect;
    /**
     * 是否需要居中裁剪
     */
    public boolean picCenterCrop;
    public boolean photoFitCenter;
    /**
     * 默认展示大图
     */
    public String defaultPic;
    /**
     * 特效类型
     */
    public String effectType;
    public int materialId;
    public String materialType;
    public String orderId;
    public String orderCustomUrl;
    /**
     * 是否显示回到首页按钮
     */
    public boolean showHome;

    /**
     * Restores an instance from a Parcel, and the reads must follow writeToParcel exactly, field
     * for field and type for type. A read out of order shifts every later value. For example,
     * swapping the two boolean byte reads would exchange picCenterCrop and photoFitCenter, and
     * reading a string where an int was written corrupts everything after it.
     */
    private DetailLaunchParams(Parcel in) {
        goodsId = in.readString();
        customPhotoPath = in.readString();
        propDetailId = in.readString();
        defaultPic = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        picCenterCrop = in.readByte() != 0;
        effectType = in.readString();
        photoFitCenter = in.readByte() != 0;
        // GoodsBean's class loader is passed so the nested Parcelable class can be resolved while
        // unparcelling.
        goodsBean = in.readParcelable(GoodsBean.class.getClassLoader());
        materialId = in.readInt();
        materialType = in.readString();
        isFromEffect = in.readByte() != 0;
        orderId = in.readString();
        orderCustomUrl = in.readString();
        customMd5 = in.readString();
        showHome = in.readByte() != 0;
    }

    /**
     * Package-private, so outside code gets instances through Builder.build(). Each builder value
     * is copied once, so later setter calls on the same builder do not change an instance already
     * built.
     */
    DetailLaunchParams(Builder builder) {
        this.goodsId = builder.goodsId;
        this.customPhotoPath = builder.customPhotoPath;
        this.propDetailId = builder.propDetailId;
        this.effectType = builder.effectType;
        this.photoFitCenter = builder.photoFitCenter;
        this.defaultPic = builder.defaultPic;
        this.picCenterCrop = builder.picCenterCrop;
        this.goodsBean = builder.goodsBean;
        this.materialId = builder.materialId;
        this.materialType = builder.materialType;
        this.isFromEffect = builder.isFromEffect;
        this.orderId = builder.orderId;
        this.orderCustomUrl = builder.orderCustomUrl;
        this.customMd5 = builder.customMd5;
        this.showHome = builder.showHome;
    }

    /**
     * Required by the Parcelable contract; createFromParcel hands the parcel straight to the
     * private constructor.
     */
    public static final Creator<DetailLaunchParams> CREATOR = new Creator<DetailLaunchParams>() {
        @Override
        public DetailLaunchParams createFromParcel(Parcel in) {
            return new DetailLaunchParams(in);
        }

        @Override
        public DetailLaunchParams[] newArray(int size) {
            return new DetailLaunchParams[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodsId);
        dest.writeString(customPhotoPath);
        dest.writeString(propDetailId);
        dest.writeString(defaultPic);
        dest.writeByte((byte) (picCenterCrop ? 1 : 0));
        dest.writeString(effectType);
        dest.writeByte((byte) (photoFitCenter ? 1 : 0));
        dest.writeParcelable(goodsBean, flags);
        dest.writeInt(materialId);
        dest.writeString(materialType);
        dest.writeByte((byte) (isFromEffect ? 1 : 0));
        dest.writeString(orderId);
        dest.writeString(orderCustomUrl);
        dest.writeString(customMd5);
        dest.writeByte((byte) (showHome ? 1 : 0));
    }

    /**
     * Collects launch values before build(). Each setter returns the builder so calls can be
     * chained, and any value never set keeps its Java default.
     */
    public static final class Builder {
        private String goodsId;
        private String customPhotoPath;
        private String propDetailId;
        private boolean picCenterCrop;
        private boolean photoFitCenter;
        private String defaultPic;
        private String effectType;
        private GoodsBean goodsBean;
        private boolean isFromEffect;
        private int materialId;
        private String materialType;
        private String orderId;
        private String orderCustomUrl;
        private String customMd5;
        private boolean showHome;

        /**
         * The goods id is the only value the builder requires at creation, and it is not checked
         * for null or empty.
         */
        public Builder(String goodsId) {
            this.goodsId = goodsId;
        }

        /**
         * Can be called more than once; each call makes a new instance from the builder's current
         * values.
         */
        public DetailLaunchParams build() {
            return new DetailLaunchParams(this);
        }

        public Builder setCustomMd5(String customMd5) {
            this.customMd5 = customMd5;
            return this;
        }

        public Builder setCustomPhotoPath(String customPhotoPath) {
            this.customPhotoPath = customPhotoPath;
            return this;
        }

        public Builder setDefaultPic(String defaultPic) {
            this.defaultPic = defaultPic;
            return this;
        }

        public Builder setEffectType(String effectType) {
            this.effectType = effectType;
            return this;
        }

        public Builder setGoodsBean(GoodsBean goodsBean) {
            this.goodsBean = goodsBean;
            return this;
        }

        public Builder setIsFromEffect(boolean isFromEffect) {
            this.isFromEffect = isFromEffect;
            return this;
        }

        public Builder setMaterialId(int materialId) {
            this.materialId = materialId;
            return this;
        }

        public Builder setMaterialType(String materialType) {
            this.materialType = materialType;
            return this;
        }

        public Builder setOrderCustomUrl(String orderCustomUrl) {
            this.orderCustomUrl = orderCustomUrl;
            return this;
        }

        public Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder setPhotoFitCenter(boolean photoFitCenter) {
            this.photoFitCenter = photoFitCenter;
            return this;
        }

        public Builder setPicCenterCrop(boolean picCenterCrop) {
            this.picCenterCrop = picCenterCrop;
            return this;
        }

        public Builder setPropDetailId(String propDetailId) {
            this.propDetailId = propDetailId;
            return this;
        }

        public Builder setShowHome(boolean showHome) {
            this.showHome = showHome;
            return this;
        }
    }
}
