/*
 * Extends the goods SKU model with a subtitle that Gson fills from the JSON key "title". The
 * subtitle also travels through Parcelable, written after the superclass's fields.
 */
package com.renvozo.meiyin.app.photocustom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.GoodsBean;

public class PhotoCustomSkuModel extends GoodsBean.SkuModel {

    @SerializedName("title")
    public String subTitle;


    public PhotoCustomSkuModel(String subTitle) {
        super();
        this.subTitle = subTitle;
    }

    /**
     * Reads the superclass fields first and the subtitle last, mirroring writeToParcel; the two
     * orders must stay matched or the subtitle reads the wrong bytes.
     */
    private PhotoCustomSkuModel(Parcel in) {
        super(in);
        subTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(subTitle);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<PhotoCustomSkuModel> CREATOR = new Parcelable.Creator<PhotoCustomSkuModel>() {
        @Override
        public PhotoCustomSkuModel createFromParcel(Parcel in) {
            return new PhotoCustomSkuModel(in);
        }

        @Override
        public PhotoCustomSkuModel[] newArray(int size) {
            return new PhotoCustomSkuModel[size];
        }
    };
}
