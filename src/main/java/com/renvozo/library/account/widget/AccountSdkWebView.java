/*
 * WebView based on CommonWebView with zoom support switched off; each constructor calls
 * disableZoom after the superclass is set up, so zoom is off as soon as the view exists.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.renvozo.webview.core.CommonWebView;

public class AccountSdkWebView extends CommonWebView {
	public AccountSdkWebView(Context context) {
		// The two-argument constructor already disables zoom, so this call repeats it with the
		// same result.
		this(context, null);
		disableZoom();
	}

	public AccountSdkWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		disableZoom();
	}

	public AccountSdkWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		disableZoom();
	}

	private void disableZoom() {
		getSettings().setSupportZoom(false);
	}

}
