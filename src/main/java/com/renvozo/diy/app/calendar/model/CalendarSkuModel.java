/*
 * Extends the parent SKU model with a title that Gson fills from the JSON key "title" and the sort
 * screen shows as each cell's title; it travels between activities as a Parcelable.
 */
package com.renvozo.diy.app.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.GoodsBean;

public class CalendarSkuModel extends GoodsBean.SkuModel {

    @SerializedName("title")
    public String title;

    /**
     * Reads the parent fields first, then title, mirroring the write order in writeToParcel.
     */
    protected CalendarSkuModel(Parcel in) {
        super(in);
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<CalendarSkuModel> CREATOR = new Parcelable.Creator<CalendarSkuModel>() {
        @Override
        public CalendarSkuModel createFromParcel(Parcel in) {
            return new CalendarSkuModel(in);
        }

        @Override
        public CalendarSkuModel[] newArray(int size) {
            return new CalendarSkuModel[size];
        }
    };
}
