package com.renvozo.meiyin.app.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.GoodsBean;

/**
 * @des Sku具体数据模型类
 **/
public class CalendarSkuModel extends GoodsBean.SkuModel {


    @SerializedName("title")
    public String subTitle;

    /**
     * Reads the parent's fields first and then the subtitle, the same order writeToParcel writes
     * them; changing either order would read the wrong values.
     */
    protected CalendarSkuModel(Parcel in) {
        super(in);
        subTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(subTitle);
    }


    /**
     * Builds a model holding only a subtitle; the parent's fields come from its no-argument
     * constructor.
     */
    public CalendarSkuModel(String subTitle) {
        this.subTitle = subTitle;
    }

    /**
     * Needed so that a parcel rebuilds a CalendarSkuModel with its subtitle rather than a bare
     * parent SKU.
     */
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
