/*
 * Reads the stored Weibo access and refresh tokens by delegating to AccountStore.
 */
package com.renvozo.libmtsns.SinaWeibo.util;

import android.content.Context;

import com.renvozo.libmtsns.SinaWeibo.account.AccountStore;

/**
 * 取得微博登录后保存的令牌，交给账号服务做联合登录。
 */
public class SinaWeiboTokenHelper {

	public static String getAccessToken(Context context) {
		return AccountStore.getAccessToken(context);
	}

	public static String getRefreshToken(Context context) {
		return AccountStore.getRefreshToken(context);
	}
}
