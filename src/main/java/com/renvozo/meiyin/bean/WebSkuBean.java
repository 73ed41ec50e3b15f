/*
 * Describes a product SKU that Gson reads from JSON. It also holds nested product detail, property
 * list and page list, and can pass through a Parcel whole.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomSkuModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The outer fields and those in PageCustomDetailBean are written and read in matching order.
 * Nested objects go through their own Parcelable implementations.
 */
public class WebSkuBean implements Parcelable {

    @SerializedName("sku_id")
    public String skuId;

    @SerializedName("num")
    public int num;

    @SerializedName("side_id")
    public String sideId;

    @SerializedName("pic_url")
    public String picUrl;

    /**
     * 商品类型
     */
    @SerializedName("type")
    public String type;

    @SerializedName("photos")
    public String photos;

    @SerializedName("material_id")
    public String materialId;

    @SerializedName("price")
    public String price;

    @SerializedName("goods_id")
    public String goodsId;

    @SerializedName("goods_name")
    public String goodsName;

    /**
     * Parcelled through GoodsBean.SkuModel's own Parcelable implementation.
     */
    @SerializedName("custom_detail_data")
    public GoodsBean.SkuModel customDetailData;

    /**
     * Parcelled as a typed list, using CustomGoodsSkuBean.Prop.CREATOR to read it back.
     */
    @SerializedName("prop")
    public List<CustomGoodsSkuBean.Prop> prop;

    @SerializedName("page_custom_detail_list")
    public PageCustomDetailBean pageCustomDetailBean;


    /**
     * Holds a detail id, a title, and a list of page models that is parcelled as a typed list.
     */
    public static class PageCustomDetailBean implements Parcelable {

        @SerializedName("id")
        public String id;
        @SerializedName("title")
        public String title;
        @SerializedName("page_list")
        public ArrayList<PhotoCustomSkuModel> pageList;


        /**
         * The page list is rebuilt with PhotoCustomSkuModel.CREATOR, matching the writeTypedList
         * call in writeToParcel.
         */
        protected PageCustomDetailBean(Parcel in) {
            id = in.readString();
            title = in.readString();
            pageList = in.createTypedArrayList(PhotoCustomSkuModel.CREATOR);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(title);
            dest.writeTypedList(pageList);
        }

        public static final Creator<PageCustomDetailBean> CREATOR = new Creator<PageCustomDetailBean>() {
            @Override
            public PageCustomDetailBean createFromParcel(Parcel in) {
                return new PageCustomDetailBean(in);
            }

            @Override
            public PageCustomDetailBean[] newArray(int size) {
                return new PageCustomDetailBean[size];
            }
        };
    }


    /**
     * Read order must follow writeToParcel exactly: ten plain fields, then customDetailData, prop
     * and pageCustomDetailBean.
     */
    protected WebSkuBean(Parcel in) {
        skuId = in.readString();
        num = in.readInt();
        sideId = in.readString();
        picUrl = in.readString();
        type = in.readString();
        photos = in.readString();
        materialId = in.readString();
        price = in.readString();
        goodsId = in.readString();
        goodsName = in.readString();
        // Nested parcelables need a class loader that can find their classes, so each one passes
        // its own class's loader.
        customDetailData = in.readParcelable(GoodsBean.SkuModel.class.getClassLoader());
        prop = in.createTypedArrayList(CustomGoodsSkuBean.Prop.CREATOR);
        pageCustomDetailBean = in.readParcelable(PageCustomDetailBean.class.getClassLoader());
    }

    public static final Creator<WebSkuBean> CREATOR = new Creator<WebSkuBean>() {
        @Override
        public WebSkuBean createFromParcel(Parcel in) {
            return new WebSkuBean(in);
        }

        @Override
        public WebSkuBean[] newArray(int size) {
            return new WebSkuBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changing the order here without changing the Parcel constructor the same way would shift
     * every field read after the change.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(skuId);
        dest.writeInt(num);
        dest.writeString(sideId);
        dest.writeString(picUrl);
        dest.writeString(type);
        dest.writeString(photos);
        dest.writeString(materialId);
        dest.writeString(price);
        dest.writeString(goodsId);
        dest.writeString(goodsName);
        // Passes flags through so nested objects are written with the same settings as this one.
        dest.writeParcelable(customDetailData, flags);
        dest.writeTypedList(prop);
        dest.writeParcelable(pageCustomDetailBean, flags);
    }
}
