/*
 * Carries one product SKU, with goods id, name, price, quantity and images, plus nested custom
 * detail data, a property list and a page list, across Android components as a Parcelable. Each
 * class's Parcel constructor reads its fields in the order its writeToParcel writes them. Nested
 * objects are rebuilt through their own CREATORs or class loaders, so every nested type must
 * itself be Parcelable.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.app.calendar.model.CalendarSkuModel;

import java.util.ArrayList;
import java.util.List;

public class WebSkuBean implements Parcelable {
	@SerializedName("sku_id")
	public String skuId;
	/**
	 * 商品可选数量
	 */
	@SerializedName("num")
	public int num;
	/**
	 * 商品sideId
	 */
	@SerializedName("side_id")
	public String sideId;
	/**
	 * 商品sku图片
	 */
	@SerializedName("pic_url")
	public String picUrl;

	/**
	 * 商品sku类型
	 */
	@SerializedName("type")
	public String type;
	@SerializedName("photos")
	public String photos;
	@SerializedName("material_id")
	public String materialId;
	/**
	 * 商品金额
	 */
	@SerializedName("price")
	public String price;
	/**
	 * 商品ID
	 */
	@SerializedName("goods_id")
	public String goodsId;
	/**
	 * 商品的名称
	 */
	@SerializedName("goods_name")
	public String goodsName;
	@SerializedName("custom_detail_data")
	public GoodsBean.SkuModel customDetailData;
	@SerializedName("prop")
	public List<CustomGoodsSkuBean.Prop> props;

	@SerializedName("page_custom_detail_list")
	public PageCustomDetailBean pageCustomDetailList;

	protected WebSkuBean(Parcel in) {
		skuId = in.readString();
		num = in.readInt();
		sideId = in.readString();
		picUrl = in.readString();
		type = in.readString();
		photos = in.readString();
		materialId = in.readString();
		price = in.readString();
		goodsId = in.readString();
		goodsName = in.readString();
		// readParcelable needs the nested type's class loader to find its CREATOR, and a null
		// written by writeParcelable comes back as null.
		customDetailData = in.readParcelable(GoodsBean.SkuModel.class.getClassLoader());
		// Paired with writeTypedList: a null list is written as -1 and rebuilt as null, and each
		// element is rebuilt through Prop.CREATOR.
		props = in.createTypedArrayList(CustomGoodsSkuBean.Prop.CREATOR);
		pageCustomDetailList = in.readParcelable(PageCustomDetailBean.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(skuId);
		dest.writeInt(num);
		dest.writeString(sideId);
		dest.writeString(picUrl);
		dest.writeString(type);
		dest.writeString(photos);
		dest.writeString(materialId);
		dest.writeString(price);
		dest.writeString(goodsId);
		dest.writeString(goodsName);
		dest.writeParcelable(customDetailData, flags);
		// Must stay between customDetailData and pageCustomDetailList to match the read order in
		// the Parcel constructor.
		dest.writeTypedList(props);
		dest.writeParcelable(pageCustomDetailList, flags);
	}

	public static final Creator<WebSkuBean> CREATOR = new Creator<WebSkuBean>() {
		@Override
		public WebSkuBean createFromParcel(Parcel in) {
			return new WebSkuBean(in);
		}

		@Override
		public WebSkuBean[] newArray(int size) {
			return new WebSkuBean[size];
		}
	};

	/**
	 * Page-list section of the SKU, made of an id, a title and a list of CalendarSkuModel pages,
	 * parcelled inside WebSkuBean.
	 */
	public static class PageCustomDetailBean implements Parcelable {
		/**
		 * page list id
		 */
		@SerializedName("id")
		public String id;
		@SerializedName("title")
		public String title;
		@SerializedName("page_list")
		public ArrayList<CalendarSkuModel> pageList;

		protected PageCustomDetailBean(Parcel in) {
			id = in.readString();
			title = in.readString();
			// Uses CalendarSkuModel.CREATOR to rebuild each page that writeTypedList wrote in
			// writeToParcel.
			pageList = in.createTypedArrayList(CalendarSkuModel.CREATOR);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(title);
			dest.writeTypedList(pageList);
		}

		public static final Creator<PageCustomDetailBean> CREATOR = new Creator<PageCustomDetailBean>() {
			@Override
			public PageCustomDetailBean createFromParcel(Parcel in) {
				return new PageCustomDetailBean(in);
			}

			@Override
			public PageCustomDetailBean[] newArray(int size) {
				return new PageCustomDetailBean[size];
			}
		};
	}
}
