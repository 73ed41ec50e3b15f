/*
 * Holds one coupon as parsed by Gson, with its validity window, discount settings and scope text.
 * Most fields are final and set only during construction or deserialization. userRemainCount and
 * status are the only fields that stay writable afterwards.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

//优惠券信息
public class Coupon implements Parcelable {
    @SerializedName("coupon_id")
    public final String couponId;

    @SerializedName("name")
    public final String name;

    @SerializedName("start_time")
    public final long startTime;

    @SerializedName("finish_time")
    public final long finishTime;

    @SerializedName("discount_type")
    public final int discountType;

    @SerializedName("discount_limit")
    public final String discountLimit;

    @SerializedName("discount_value")
    public final String discountValue;

    @SerializedName("user_remain_count")
    public int userRemainCount;

    @SerializedName("scope_message")
    public final String scopeMessage;

    @SerializedName("status")
    public int status;

    /**
     * Reads fields in exactly the order writeToParcel writes them; because most are final, each
     * must be assigned exactly once here.
     */
    protected Coupon(Parcel in) {
        couponId = in.readString();
        name = in.readString();
        startTime = in.readLong();
        finishTime = in.readLong();
        discountType = in.readInt();
        discountLimit = in.readString();
        discountValue = in.readString();
        userRemainCount = in.readInt();
        scopeMessage = in.readString();
        status = in.readInt();
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(couponId);
        dest.writeString(name);
        dest.writeLong(startTime);
        dest.writeLong(finishTime);
        dest.writeInt(discountType);
        dest.writeString(discountLimit);
        dest.writeString(discountValue);
        dest.writeInt(userRemainCount);
        dest.writeString(scopeMessage);
        dest.writeInt(status);
    }
}
