/*
 * Holds one promotion (coupon) as parsed by Gson from the keys named in each SerializedName, and
 * moves it between Android components as a Parcelable. The Parcel constructor and writeToParcel
 * must handle the same fields in the same order, and CREATOR is what the framework calls to
 * rebuild an instance. formatValidPeriod turns the stored begin and end seconds into a display
 * string.
 */
package com.renvozo.diy.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PromotionBean implements Parcelable {

	/**
	 * id 对应接口响应的 activity_id
	 */
	@SerializedName("activity_id")
	public String activityId;
	/**
	 * 优惠券名称
	 */
	@SerializedName("name")
	public String name;
	/**
	 * 使用条件
	 */
	@SerializedName("condition")
	public String condition;
	/**
	 * 适用条件提示
	 */
	@SerializedName("condition_tip")
	public String conditionTip;
	/**
	 * 可使用优惠券的最小商品价格
	 */
	@SerializedName("cd_min_cost")
	public float cdMinCost;
	/**
	 * 任意商品累计满 N 件时可以使用优惠券
	 */
	@SerializedName("cd_min_amount")
	public int cdMinAmount;
	/**
	 * 使用类型
	 */
	@SerializedName("denomination_type")
	public String denominationType;
	/**
	 * 减免力度：根据 denomination_type 字段判断
	 */
	@SerializedName("denomination")
	public float denomination;
	/**
	 * 最多使用次数
	 */
	@SerializedName("max_use_times")
	public String maxUseTimes;
	/**
	 * 生效时间 秒
	 */
	@SerializedName("begin_time")
	public long beginTime;
	/**
	 * 失效时间 秒
	 */
	@SerializedName("end_time")
	public long endTime;

	/**
	 * format promotion period in 'yyyy.MM.dd' format
	 *
	 * @param context   Context
	 * @param promotion PromotionBean
	 * @return promotion formatted period
	 */
	public static String formatValidPeriod(Context context, PromotionBean promotion) {
		// Times are stored in seconds, so each is multiplied by 1000 to get the milliseconds Date
		// expects. The pattern uses the default locale and the format uses the default time zone,
		// so the printed day can differ between devices.
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		return context.getString(
				R.string.meiyin_promotion_goods_date,
				format.format(new Date(promotion.beginTime * 1000)),
				format.format(new Date(promotion.endTime * 1000))
		);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Any reordered or added field
	 * must change both methods, or later values are read from the wrong slots.
	 */
	protected PromotionBean(Parcel parcel) {
		activityId = parcel.readString();
		name = parcel.readString();
		condition = parcel.readString();
		conditionTip = parcel.readString();
		cdMinCost = parcel.readFloat();
		cdMinAmount = parcel.readInt();
		denominationType = parcel.readString();
		denomination = parcel.readFloat();
		maxUseTimes = parcel.readString();
		beginTime = parcel.readLong();
		endTime = parcel.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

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

	public static final Creator<PromotionBean> CREATOR = new Creator<PromotionBean>() {
		@Override
		public PromotionBean createFromParcel(Parcel parcel) {
			return new PromotionBean(parcel);
		}

		@Override
		public PromotionBean[] newArray(int size) {
			return new PromotionBean[size];
		}
	};
}
