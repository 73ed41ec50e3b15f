/*
 * Basic SKU data filled by Gson: id, price, count, property id and a list of name/value props,
 * with a toString that prints every field for logs. Only the nested Prop is Parcelable; the outer
 * bean has no parcel code.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 商品sku基础信息
 */
public class CustomGoodsSkuBean {

    @SerializedName("sku_id")
    public String skuId;
    /**
     * Boxed Double, so a price missing from the JSON stays null instead of 0.0.
     */
    @SerializedName("price")
    public Double price;
    @SerializedName("num")
    public String num;
    @SerializedName("propId")
    public String propId;
    @SerializedName("prop")
    public List<Prop> props;

    /**
     * Quotes each scalar value and appends the props list through Prop.toString.
     */
    @Override
    public String toString() {
        return "MeiYinGoodsDetailH5Data{" +
                "sku_id='" + skuId + '\'' +
                ", price='" + price + '\'' +
                ", num='" + num + '\'' +
                ", propId='" + propId + '\'' +
                ", prop=" + props +
                '}';
    }

    /**
     * One name/value pair of a SKU, parceled as two strings.
     */
    public static class Prop implements Parcelable {
        @SerializedName("name")
        public String name;
        @SerializedName("value")
        public String value;

        public Prop() {
        }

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
        public String toString() {
            return "Prop{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        /**
         * Must write in the order the Parcel constructor reads: name, then value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
