/*
 * Persists the QQ login token, its lifetime and open id in one private SharedPreferences file, and
 * reports whether a stored token is still unexpired. saveToken turns the lifetime in seconds into
 * an absolute expiry time in milliseconds. isTokenValid compares that time with the clock, and
 * clear wipes the whole file.
 */
package com.renvozo.libmtsns.Tencent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * QQ 登录得到的令牌的存取，登录成功后交给账号服务做联合登录。
 */
public class TencentTokenHelper {
	private static final String PREFS = "com_renvozo_libmtsns_tencent";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_EXPIRES_TIME = "expires_time";
	private static final String KEY_OPEN_ID = "openid";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * @param expiresIn 有效期（秒）
	 */
	public static void saveToken(Context context, String accessToken, String expiresIn, String openId) {
		// A lifetime that is null or not numeric becomes 0, so the stored expiry equals the save
		// time and isTokenValid reports false at once.
		long seconds = 0;
		try {
			seconds = Long.parseLong(expiresIn);
		} catch (NumberFormatException e) {
			seconds = 0;
		}
		// Example: expiresIn "7200" gives an expiry of now plus 7,200,000 ms.
		prefs(context).edit()
				.putString(KEY_TOKEN, accessToken)
				.putString(KEY_EXPIRES_IN, expiresIn)
				.putLong(KEY_EXPIRES_TIME, System.currentTimeMillis() + seconds * 1000L)
				.putString(KEY_OPEN_ID, openId)
				.apply();
	}

	public static String getAccessToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, null);
	}

	public static String getExpiresIn(Context context) {
		return prefs(context).getString(KEY_EXPIRES_IN, null);
	}

	/** 有未过期的令牌 */
	public static boolean isTokenValid(Context context) {
		SharedPreferences sp = prefs(context);
		return !TextUtils.isEmpty(sp.getString(KEY_TOKEN, null))
				&& sp.getLong(KEY_EXPIRES_TIME, 0L) > System.currentTimeMillis();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().apply();
	}
}
