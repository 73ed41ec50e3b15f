/*
 * Gson model of the SKU data sent by the H5 goods detail page: SKU id, price, quantity, a property
 * id and the chosen name/value properties. Prop also implements Parcelable, so properties can be
 * put into an Android Intent or Bundle. CustomGoodsOrder reuses the same Prop list when an order
 * is built.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * h5商品详情json bean
 */
@SuppressWarnings({"CanBeFinal", "unused"})
public class CustomGoodsSkuBean {

    @SerializedName("sku_id")
    public final String sku_id;

    // A boxed Double, so the price can be null.
    @SerializedName("price")
    public final Double price;

    @SerializedName("num")
    public final String num;

    @SerializedName("propId")
    public final String propId;

    @SerializedName("prop")
    public final List<Prop> prop;

    // The constructor does not set this field. Unlike the others it is mutable and has no explicit
    // JSON key.
    public Map<String, Double> addPriceMap;

    public CustomGoodsSkuBean(String sku_id, Double price, String num,
                              String propId, List<Prop> prop) {
        this.sku_id = sku_id;
        this.price = price;
        this.num = num;
        this.propId = propId;
        this.prop = prop;
    }

    @Override
    public String toString() {
        // The label reads MeiYinGoodsDetailH5Data rather than the class name, and addPriceMap is
        // not printed.
        return "MeiYinGoodsDetailH5Data{" +
                "sku_id='" + sku_id + '\'' +
                ", price='" + price + '\'' +
                ", num='" + num + '\'' +
                ", propId='" + propId + '\'' +
                ", prop=" + prop +
                '}';
    }

    public static class Prop implements Parcelable {

        /** 名称 */
        @SerializedName("name")
        public String name;

        /** 值 */
        @SerializedName("value")
        public String value;

        public Prop() {
        }

        /**
         * Reads name and then value, the same order writeToParcel writes them; changing one order
         * without the other swaps the two fields.
         */
        protected Prop(Parcel in) {
            name = in.readString();
            value = in.readString();
        }

        public static final Creator<Prop> CREATOR = new Creator<Prop>() {
            @Override
            public Prop createFromParcel(Parcel in) {
                return new Prop(in);
            }

            @Override
            public Prop[] newArray(int size) {
                return new Prop[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }

        @Override
        public String toString() {
            return "Prop{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

}
