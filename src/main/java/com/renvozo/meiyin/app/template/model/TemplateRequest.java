/*
 * Request for the template list, sent to the template-list URL. It sends either the given category
 * id or, when there is none, a data_extra list that asks for the banner, recommend and top_banner
 * sections.
 */
package com.renvozo.meiyin.app.template.model;

import android.text.TextUtils;

import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.api.AbsRequest;

import java.util.Map;

public class TemplateRequest extends AbsRequest<String> {
	//必传参数
	private String mCategoryId;

	public TemplateRequest(String categoryId) {
		super(ConstantApi.getTemplateListUrl(), 1);
		mCategoryId = categoryId;
	}

	@Override
	public Map<String, String> onInitRequestParams() {
		String category_id = "tpl_category_id";
		String category_content = mCategoryId;
		// A null or empty id switches both key and value: null sends
		// data_extra=banner,recommend,top_banner, while "7" sends tpl_category_id=7.
		if (TextUtils.isEmpty(mCategoryId)) {
			category_id = "data_extra";
			category_content = "banner,recommend,top_banner";
		}
		addRequestParam(category_id, category_content);
		return super.onInitRequestParams();
	}

	@Override
	public boolean shouldParseBody() {
		return false;
	}
}
