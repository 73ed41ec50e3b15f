/*
 * Entry page that Weixin opens with its results. onCreate builds the Weixin API object from the
 * app key of the configuration found for PlatformWeixin and lets it dispatch the Intent to onReq
 * or onResp. Each response is rebroadcast inside the app, then handed to the subclass, and the
 * page closes. An Intent the API does not handle also closes it.
 */
package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.parser.PackageNames;
import com.renvozo.libmtsns.framwork.platform.PlatformConfig;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口（应用包名下的 wxapi.WXEntryActivity / WXPayEntryActivity 继承它）。
 * 收到的响应以广播转给 PlatformWeixin 的 MessageReceiver，然后结束页面。
 */
public abstract class WXBaseEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlatformConfig config = PlatformFactory.getConfig(this, PlatformWeixin.class);
		// With no configuration the API is created with a null app id rather than failing here.
		api = WXAPIFactory.createWXAPI(this, config == null ? null : config.getAppKey(), false);
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored Intent keeps getIntent in step with the Intent just handled when
		// the page is reused.
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		wxRequest(req);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger.info("WXBaseEntryActivity onResp errCode:" + resp.errCode + " transaction:" + resp.transaction);
		// 与 PlatformWeixin.MessageReceiver 读取的 action 和字段一致
		Intent intent = new Intent("com.renvozo.libmtsns.Weixin.MessageFilter");
		// Setting the package limits delivery of the result and authorization code to receivers in
		// this app.
		intent.setPackage(getPackageName());
		intent.putExtra("package", PackageNames.getPackageName(this));
		intent.putExtra("errCode", resp.errCode);
		intent.putExtra("transation", resp.transaction);
		if (resp instanceof SendAuth.Resp) {
			intent.putExtra("authCode", ((SendAuth.Resp) resp).code);
		}
		sendBroadcast(intent);
		wxResponse(resp);
		finish();
	}

	/** 微信发来的请求 */
	protected abstract void wxRequest(BaseReq req);

	/** 微信返回的响应（已转发给平台） */
	protected abstract void wxResponse(BaseResp resp);
}
