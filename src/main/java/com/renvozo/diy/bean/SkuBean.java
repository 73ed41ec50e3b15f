/*
 * Groups the SkuInfo pair of sku id and price, which can travel both through a Parcel and through
 * Java serialization.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SkuBean {

	public static class SkuInfo implements Parcelable, Serializable {
		/**
		 * Fixed so that serialized SkuInfo data stays readable while the field set is unchanged.
		 */
		private static final long serialVersionUID = 567778608037645151L;

		@SerializedName("sku_id")
		public String skuId;
		@SerializedName("price")
		public String price;

		/**
		 * Reads skuId then price, matching the write order in writeToParcel.
		 */
		protected SkuInfo(Parcel parcel) {
			skuId = parcel.readString();
			price = parcel.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(skuId);
			dest.writeString(price);
		}

		public static final Creator<SkuInfo> CREATOR = new Creator<SkuInfo>() {
			@Override
			public SkuInfo createFromParcel(Parcel in) {
				return new SkuInfo(in);
			}

			@Override
			public SkuInfo[] newArray(int size) {
				return new SkuInfo[size];
			}
		};
	}
}
