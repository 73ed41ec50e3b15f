/*
 * Keeps the Weixin authorization code, access token, open id and raw user-info JSON in one private
 * SharedPreferences file, along with the time the JSON was saved. Callers ask shouldUpdateUserInfo
 * whether to refetch the profile and read the cached copy back through parseUserInfo.
 */
package com.renvozo.libmtsns.Weixin.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.libmtsns.Weixin.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信授权信息与用户资料的本地存储。
 */
public class AuthStore {
	private static final String PREFS = "com_renvozo_libmtsns_weixin";
	private static final String KEY_AUTH_CODE = "auth_code";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_OPEN_ID = "open_id";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_USER_INFO_TIME = "user_info_time";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveAuthCode(Context context, String code) {
		prefs(context).edit().putString(KEY_AUTH_CODE, code).apply();
	}

	public static String getAuthCode(Context context) {
		return prefs(context).getString(KEY_AUTH_CODE, null);
	}

	public static void saveAccessToken(Context context, String accessToken) {
		prefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
	}

	public static String getAccessToken(Context context) {
		return prefs(context).getString(KEY_ACCESS_TOKEN, null);
	}

	public static void saveOpenId(Context context, String openId) {
		prefs(context).edit().putString(KEY_OPEN_ID, openId).apply();
	}

	public static String getOpenId(Context context) {
		return prefs(context).getString(KEY_OPEN_ID, null);
	}

	/** 保存用户资料的原始 JSON，并记下保存时间 */
	public static boolean saveUserInfo(Context context, String json) {
		// commit writes synchronously and returns whether the write succeeded. The apply calls
		// above return before the data reaches disk.
		return prefs(context).edit()
				.putString(KEY_USER_INFO, json)
				.putLong(KEY_USER_INFO_TIME, System.currentTimeMillis())
				.commit();
	}

	public static UserInfo getCachedUserInfo(Context context) {
		// Returns null when nothing was saved or the saved text cannot be parsed.
		return parseUserInfo(prefs(context).getString(KEY_USER_INFO, null));
	}

	/** 距上次保存用户资料已超过 interval 毫秒（或从未保存）时返回 true */
	public static boolean shouldUpdateUserInfo(Context context, long interval) {
		long last = prefs(context).getLong(KEY_USER_INFO_TIME, 0L);
		// Example: with a one-day interval of 86,400,000 ms and a save 10 hours ago, the elapsed
		// 36,000,000 ms is below the interval, so the result is false.
		return last <= 0 || System.currentTimeMillis() - last >= interval;
	}

	/** 解析 sns/userinfo 的返回，缺少 openid 时返回 null */
	public static UserInfo parseUserInfo(String json) {
		if (TextUtils.isEmpty(json)) return null;
		try {
			JSONObject object = new JSONObject(json);
			// optString yields an empty string for a missing key, so an absent openid ends in null
			// just below. Other missing text fields become empty, and a missing sex becomes 0.
			String openId = object.optString("openid");
			if (TextUtils.isEmpty(openId)) return null;
			return new UserInfo(openId, object.optString("unionid"), object.optString("nickname"),
					object.optString("headimgurl"), object.optInt("sex"));
		} catch (JSONException e) {
			return null;
		}
	}
}
