/*
 * A Parcelable, Gson-mapped pair of tab appearances, normal and selected, each holding a color
 * string, an int color and a picture URL. Each nested Appearance is written with writeParcelable
 * and read back with readParcelable through Appearance's class loader, so normal must stay ahead
 * of selected on both sides.
 */
package com.renvozo.meiyin.app.design.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class EditTabAppearanceBean implements Parcelable {

    public static final Creator<EditTabAppearanceBean> CREATOR = new Creator<EditTabAppearanceBean>() {
        @Override
        public EditTabAppearanceBean createFromParcel(Parcel in) {
            return new EditTabAppearanceBean(in);
        }

        @Override
        public EditTabAppearanceBean[] newArray(int size) {
            return new EditTabAppearanceBean[size];
        }
    };

    @SerializedName("normal")
    public Appearance normal;
    @SerializedName("selected")
    public Appearance selected;

    public EditTabAppearanceBean() {
    }

    protected EditTabAppearanceBean(Parcel in) {
        normal = in.readParcelable(Appearance.class.getClassLoader());
        selected = in.readParcelable(Appearance.class.getClassLoader());
    }

    public static class Appearance implements Parcelable {

        public static final Creator<Appearance> CREATOR = new Creator<Appearance>() {
            @Override
            public Appearance createFromParcel(Parcel in) {
                return new Appearance(in);
            }

            @Override
            public Appearance[] newArray(int size) {
                return new Appearance[size];
            }
        };
        @SerializedName("font_color")
        public String fontColorStr;
        /**
         * Has no SerializedName, so Gson maps it under its own field name, fontColor; it is still
         * written to and read from the parcel.
         */
        public int fontColor;
        @SerializedName("pic_url")
        public String picUrl;

        public Appearance() {
        }

        /**
         * Reads in exactly the order writeToParcel writes: picUrl, fontColorStr, then fontColor;
         * changing either side alone scrambles the values.
         */
        protected Appearance(Parcel in) {
            picUrl = in.readString();
            fontColorStr = in.readString();
            fontColor = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(picUrl);
            dest.writeString(fontColorStr);
            dest.writeInt(fontColor);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(normal, flags);
        dest.writeParcelable(selected, flags);
    }
}
