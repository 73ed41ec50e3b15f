/*
 * Describes a coupon or promotion that Gson fills from JSON. The bean can cross Parcel boundaries,
 * and a static helper formats its validity period for display.
 */
package com.renvozo.meiyin.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 优惠券信息 bean
 */
public class PromotionBean implements Parcelable {

    /**
     * 使用时间格式 yyyy.MM.dd
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy.MM.dd";

    /**
     * 活动ID、优惠券ID
     */
    @SerializedName("activity_id")
    public String activityId;

    /**
     * 优惠券名
     */
    @SerializedName("name")
    public String name;

    /**
     * 优惠券使用条件
     */
    @SerializedName("condition")
    public String condition;

    /**
     * 优惠券使用条件提示信息
     */
    @SerializedName("condition_tip")
    public String conditionTip;

    /**
     * 优惠券满减
     */
    @SerializedName("cd_min_cost")
    public float cdMinCost;

    /**
     * 优惠券满件
     */
    @SerializedName("cd_min_amount")
    public int cdMinAmount;

    /**
     * 优惠类型
     */
    @SerializedName("denomination_type")
    public String denominationType;

    /**
     * 优惠值
     */
    @SerializedName("denomination")
    public float denomination;

    /**
     * 最多购买件数
     */
    @SerializedName("max_use_times")
    public String maxUseTimes;

    /**
     * 优惠券/活动 开始时间戳 (秒)
     */
    @SerializedName("begin_time")
    public long beginTime;

    /**
     * 优惠券/活动结束时间戳 (秒)
     */
    @SerializedName("end_time")
    public long endTime;

    /**
     * 获取 优惠券/活动 有效时间格式化 String
     *
     * @return format date string
     */
    public static String getEffectDateString(Context context, PromotionBean bean) {
        // Builds a new formatter on each call with the default locale. Both dates are then placed
        // into the two arguments of the meiyin_promotion_goods_date string resource.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault());
        String beginString = sdf.format(new Date(bean.beginTime * 1000));
        String endString = sdf.format(new Date(bean.endTime * 1000));
        return context.getString(R.string.meiyin_promotion_goods_date, beginString, endString);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field needs
     * the same change in both places.
     */
    protected PromotionBean(Parcel in) {
        activityId = in.readString();
        name = in.readString();
        condition = in.readString();
        conditionTip = in.readString();
        cdMinCost = in.readFloat();
        cdMinAmount = in.readInt();
        denominationType = in.readString();
        denomination = in.readFloat();
        maxUseTimes = in.readString();
        beginTime = in.readLong();
        endTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(activityId);
        dest.writeString(name);
        dest.writeString(condition);
        dest.writeString(conditionTip);
        dest.writeFloat(cdMinCost);
        dest.writeInt(cdMinAmount);
        dest.writeString(denominationType);
        dest.writeFloat(denomination);
        dest.writeString(maxUseTimes);
        dest.writeLong(beginTime);
        dest.writeLong(endTime);
    }

    /**
     * Used by the Android framework to rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<PromotionBean> CREATOR = new Creator<PromotionBean>() {
        @Override
        public PromotionBean createFromParcel(Parcel in) {
            return new PromotionBean(in);
        }

        @Override
        public PromotionBean[] newArray(int size) {
            return new PromotionBean[size];
        }
    };
}
