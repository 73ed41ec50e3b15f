/*
 * Request for share information about a template preview, built on AbsRequest with the share-info
 * URL. The constructor stores the preview image URL and the template. onInitRequestParams then
 * adds them as parameters before returning the superclass's map.
 */
package com.renvozo.meiyin.app.template.model;

import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.network.api.AbsRequest;

import java.util.Map;

public class ShareRequest extends AbsRequest<ShareEntity> {
	//必传参数
	private TemplateBean mCurrentBean;
	private String mPreviewImageUrl;

	public ShareRequest(String previewImageUrl, TemplateBean bean) {
		super(ConstantApi.getShareInfoUrl(), 2);
		mPreviewImageUrl = previewImageUrl;
		mCurrentBean = bean;
	}

	@Override
	public Map<String, String> onInitRequestParams() {
		addRequestParam("source", "2");//来源
		addRequestParam("pic_url", mPreviewImageUrl);
		addRequestParam("goods_id", mCurrentBean.goodsId);
		// Reads customInfo.maskUrl, so both the bean and its customInfo must be non-null here or
		// this throws NullPointerException.
		addRequestParam("base_url", mCurrentBean.customInfo.maskUrl);
		addRequestParam("domain_path", ConstantWeb.getSharePrefix());
		return super.onInitRequestParams();
	}
}
