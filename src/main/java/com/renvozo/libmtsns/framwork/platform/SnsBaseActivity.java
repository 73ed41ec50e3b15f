/*
 * Base for callback relay pages. The no-title request comes before super.onCreate so it precedes
 * any content being set.
 */
package com.renvozo.libmtsns.framwork.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * 接收第三方客户端回调的透明中转页的基类：无标题，处理完回调即结束。
 */
public class SnsBaseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
