/*
 * Callback for a raw string response tied to a TemplateFragment. onSuccess and onFailure only
 * check isValid() and return, so the response data is not used here.
 */
package com.renvozo.meiyin.app.template.model;

import com.renvozo.meiyin.app.template.fragment.TemplateFragment;
import com.renvozo.meiyin.network.api.SimpleFragmentChangeListener;

public class TemplateDataListener extends SimpleFragmentChangeListener<String, TemplateFragment> {

	public TemplateDataListener(TemplateFragment conner) {
		super(conner);
	}

	@Override
	public void onSuccess(String response) {
		if (!isValid()) {
			return;
		}
	}

	@Override
	public void onFailure(int statusCode, String errorMessage) {
		if (!isValid()) {
			return;
		}
	}
}
