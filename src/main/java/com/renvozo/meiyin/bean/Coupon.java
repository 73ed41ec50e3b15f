/*
 * Holds one coupon as mapped by Gson, and can be passed between components as a Parcelable. Most
 * fields are final and set only through the constructors. userRemainCount and status are left
 * writable so they can change after the coupon is built. The Parcel constructor reads the fields
 * in the same order writeToParcel writes them, so both must change together.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Coupon implements Parcelable {
    //0：未使用
    public static final int STATUS_HAVE_NOT_USE = 0;

    //异常状态：优惠券还没有领取
    public static final int STATUS_HAVE_NOT_GOT = -10;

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

    /**
     * The limit and value stay strings as received, so no number parsing happens here.
     */
    @SerializedName("discount_limit")
    public final String discountLimit;

    @SerializedName("discount_value")
    public final String discountValue;

    /**
     * Not final, so callers can lower it after the coupon is built.
     */
    @SerializedName("user_remain_count")
    public int userRemainCount;

    @SerializedName("scope_message")
    public final String scopeMessage;

    /**
     * Not final. Holds STATUS_HAVE_NOT_USE, STATUS_HAVE_NOT_GOT or other codes from the server.
     */
    @SerializedName("status")
    public int status;

    /**
     * The parameters follow field order, and every field is assigned once.
     */
    public Coupon(String couponId, String name, long startTime, long finishTime, int discountType, String discountLimit,
                  String discountValue, int userRemainCount, String scopeMessage,
                  int status) {
        this.couponId = couponId;
        this.name = name;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.discountType = discountType;
        this.discountLimit = discountLimit;
        this.discountValue = discountValue;
        this.userRemainCount = userRemainCount;
        this.scopeMessage = scopeMessage;
        this.status = status;
    }

    /**
     * Reads strings, longs and ints in the writeToParcel order. Any mismatch shifts every value
     * after it.
     */
    protected Coupon(Parcel in) {
        couponId=in.readString();
        name=in.readString();
        startTime=in.readLong();
        finishTime=in.readLong();
        discountType=in.readInt();
        discountLimit=in.readString();
        discountValue=in.readString();
        userRemainCount=in.readInt();
        scopeMessage=in.readString();
        status=in.readInt();
    }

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

    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(final Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(final int size) {
            return new Coupon[size];
        }
    };
}
