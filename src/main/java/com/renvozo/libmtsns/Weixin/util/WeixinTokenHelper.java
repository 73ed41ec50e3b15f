/*
 * Hands the account service the Weixin credential, which is the last authorization code stored by
 * AuthStore.
 */
package com.renvozo.libmtsns.Weixin.util;

import android.content.Context;

import com.renvozo.libmtsns.Weixin.store.AuthStore;

/**
 * 取得微信登录交给账号服务的凭证。
 */
public class WeixinTokenHelper {

	/**
	 * 微信登录（UserInfoRequest）只取得授权码，由账号服务用它换取微信的 access token，
	 * 所以这里返回最近一次授权得到的授权码。
	 */
	public static String getAccessToken(Context context) {
		return AuthStore.getAuthCode(context);
	}
}
