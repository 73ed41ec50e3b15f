/*
 * Carries the parameters for opening a custom goods detail page. It is built with Builder, which
 * requires only the source page, and is passed between components as a Parcelable. writeToParcel
 * and the Parcel constructor handle the fields in the same fixed order. Any field that is added or
 * moved must change in both, or later fields will be read from the wrong bytes. Booleans travel as
 * single bytes and the goods object as a nested Parcelable.
 */
package com.renvozo.diy.app.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.diy.bean.CustomGoodsBean;

/**
 * 定制详情页参数
 *
 */
public class DetailLaunchParams implements Parcelable {
	/**
	 * 来源页面
	 */
	public String sourcePage;
	/**
	 * 标题
	 */
	public String title;
	/**
	 * 商品图片
	 */
	public String imageUrl;
	/**
	 * 链接
	 */
	public String pageUrl;
	/**
	 * 是否支持编辑
	 */
	public boolean editable;
	/**
	 * 渠道
	 */
	public String channel;
	/**
	 * 是否显示加载dialog
	 */
	public boolean showLoading;
	/**
	 * 商品对象
	 */
	public CustomGoodsBean goods;
	/**
	 * 在列表中的位置
	 */
	public int position;
	public String entryId;
	/**
	 * 是否已定制
	 */
	public boolean hasDiy;
	public String sku;
	/**
	 * 默认颜色
	 */
	public String color;
	/**
	 * 备注文字
	 */
	public String remark;

	/**
	 * Reads in exactly the order writeToParcel writes, and any nonzero byte is read as true.
	 */
	protected DetailLaunchParams(Parcel in) {
		sourcePage = in.readString();
		title = in.readString();
		imageUrl = in.readString();
		pageUrl = in.readString();
		editable = in.readByte() != 0;
		channel = in.readString();
		showLoading = in.readByte() != 0;
		// The goods class loader lets the nested Parcelable be found when unmarshalling. A goods
		// value written as null reads back as null.
		goods = in.readParcelable(CustomGoodsBean.class.getClassLoader());
		position = in.readInt();
		entryId = in.readString();
		hasDiy = in.readByte() != 0;
		sku = in.readString();
		color = in.readString();
		remark = in.readString();
	}

	/**
	 * The framework uses this to rebuild instances from a Parcel through the protected
	 * constructor.
	 */
	public static final Creator<DetailLaunchParams> CREATOR = new Creator<DetailLaunchParams>() {
		@Override
		public DetailLaunchParams createFromParcel(Parcel in) {
			return new DetailLaunchParams(in);
		}

		@Override
		public DetailLaunchParams[] newArray(int size) {
			return new DetailLaunchParams[size];
		}
	};

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sourcePage);
		dest.writeString(title);
		dest.writeString(imageUrl);
		dest.writeString(pageUrl);
		dest.writeByte((byte) (editable ? 1 : 0));
		dest.writeString(channel);
		dest.writeByte((byte) (showLoading ? 1 : 0));
		// flags are passed through unchanged to the nested goods object.
		dest.writeParcelable(goods, flags);
		dest.writeInt(position);
		dest.writeString(entryId);
		dest.writeByte((byte) (hasDiy ? 1 : 0));
		dest.writeString(sku);
		dest.writeString(color);
		dest.writeString(remark);
	}

	/**
	 * Copies every builder field, so fields never set keep their Java defaults: null, false or 0.
	 */
	public DetailLaunchParams(Builder builder) {
		sourcePage = builder.sourcePage;
		title = builder.title;
		imageUrl = builder.imageUrl;
		pageUrl = builder.pageUrl;
		editable = builder.editable;
		channel = builder.channel;
		showLoading = builder.showLoading;
		goods = builder.goods;
		position = builder.position;
		entryId = builder.entryId;
		hasDiy = builder.hasDiy;
		sku = builder.sku;
		color = builder.color;
		remark = builder.remark;
	}

	/**
	 * Each setter returns the same builder so calls can be chained. Each call to build gives a new
	 * params object holding the builder's current references.
	 */
	public static final class Builder {
		private String sourcePage;
		private String title;
		private String imageUrl;
		private String pageUrl;
		private boolean editable;
		private String channel;
		private boolean showLoading;
		private CustomGoodsBean goods;
		private int position;
		private String entryId;
		private boolean hasDiy;
		private String sku;
		private String color;
		private String remark;

		/**
		 * The source page is the only value required up front.
		 */
		public Builder(String sourcePage) {
			this.sourcePage = sourcePage;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder setPageUrl(String pageUrl) {
			this.pageUrl = pageUrl;
			return this;
		}

		public Builder setEditable(boolean editable) {
			this.editable = editable;
			return this;
		}

		public Builder setChannel(String channel) {
			this.channel = channel;
			return this;
		}

		public Builder setShowLoading(boolean showLoading) {
			this.showLoading = showLoading;
			return this;
		}

		public Builder setGoods(CustomGoodsBean goods) {
			this.goods = goods;
			return this;
		}

		public Builder setPosition(int position) {
			this.position = position;
			return this;
		}

		public Builder setEntryId(String entryId) {
			this.entryId = entryId;
			return this;
		}

		public Builder setHasDiy(boolean hasDiy) {
			this.hasDiy = hasDiy;
			return this;
		}

		public Builder setSku(String sku) {
			this.sku = sku;
			return this;
		}

		public Builder setColor(String color) {
			this.color = color;
			return this;
		}

		public Builder setRemark(String remark) {
			this.remark = remark;
			return this;
		}

		public DetailLaunchParams build() {
			return new DetailLaunchParams(this);
		}
	}
}
