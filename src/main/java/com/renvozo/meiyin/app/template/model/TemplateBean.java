/*
 * Template goods entry that extends BaseGoodsBean with a type key, highlight text, template id,
 * custom info and config parsed from JSON. linkPage and linkCategoryID carry no SerializedName
 * annotation; TemplateViewModel fills them from the entry's link URL after parsing.
 */
package com.renvozo.meiyin.app.template.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

public class TemplateBean extends BaseGoodsBean {
	@SerializedName("goods_key_com")
	public String goodsType;
	@SerializedName("highlight_desc")
	public String description;
	@SerializedName("template_id")
	public String tmpId;
	@SerializedName("custom_info")
	public CustomInfo customInfo;
	@SerializedName("config")
	public GoodsBean.Config config;
	public String linkPage;
	public String linkCategoryID;

	/**
	 * Sku model that adds the parsed template info, a local custom bitmap path and a fit-center
	 * flag, none of which has a SerializedName annotation except templateInfo.
	 */
	public static class CustomInfo extends GoodsBean.SkuModel {

		@SerializedName("template_info")
		public StickerOrTemplateBean templateInfo;
		public String customBitmapPath;
		public boolean customBitmapFitCenterByDefault;

		protected CustomInfo(Parcel in) {
			super(in);
		}
	}
}
