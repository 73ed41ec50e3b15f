/*
 * Designer profile read from JSON (uid, avatar, screen name, authentication and follow value). It
 * can be passed between Android components as a Parcelable.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DesignerBean implements Parcelable {

    @SerializedName("uid")
    public String uid;

    @SerializedName("avatar")
    public String avatar;

    /**
     * The JSON key screen_name maps to name.
     */
    @SerializedName("screen_name")
    public String name;

    @SerializedName("authentication")
    public String authentication;

    @SerializedName("follow")
    public int follow;

    /**
     * Reads the four strings and then follow in the same order writeToParcel writes them; changing
     * one order without the other scrambles the fields.
     */
    protected DesignerBean(Parcel in) {
        uid = in.readString();
        avatar = in.readString();
        name = in.readString();
        authentication = in.readString();
        follow = in.readInt();
    }

    public static final Creator<DesignerBean> CREATOR = new Creator<DesignerBean>() {
        @Override
        public DesignerBean createFromParcel(Parcel in) {
            return new DesignerBean(in);
        }

        @Override
        public DesignerBean[] newArray(int size) {
            return new DesignerBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(avatar);
        dest.writeString(name);
        dest.writeString(authentication);
        dest.writeInt(follow);
    }
}
