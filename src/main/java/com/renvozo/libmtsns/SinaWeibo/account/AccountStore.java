/*
 * Stores Weibo authorization data and the raw user-info JSON in one private SharedPreferences
 * file. saveAccessToken writes the token with its absolute expiry time, and readAccessToken
 * rebuilds an SDK token from it with the remaining lifetime in seconds. saveUserInfo stamps a save
 * time that shouldUpdateUserInfo compares against an interval. parseUserInfo turns the stored JSON
 * into a UserInfo. clearAccount wipes every key at once.
 */
package com.renvozo.libmtsns.SinaWeibo.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.libmtsns.SinaWeibo.model.UserInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博授权信息与用户资料的本地存储。
 */
public class AccountStore {
	private static final String PREFS = "com_renvozo_libmtsns_sina";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_USER_INFO_TIME = "user_info_time";

	private static SharedPreferences prefs(Context context) {
		// The file is opened through the application context, so any Context passed in reaches the
		// same file.
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveAccessToken(Context context, Oauth2AccessToken token, String uid) {
		// apply() writes in the background, so the values are visible to readers in this process
		// at once but may reach disk later.
		prefs(context).edit()
				.putString(KEY_TOKEN, token.getToken())
				.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
				.putString(KEY_REFRESH_TOKEN, token.getRefreshToken())
				.putString(KEY_UID, uid)
				.apply();
	}

	/** 读出保存的授权，没有时返回 null */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences sp = prefs(context);
		String token = sp.getString(KEY_TOKEN, null);
		if (TextUtils.isEmpty(token)) return null;
		// This converts the stored absolute expiry in milliseconds into remaining seconds. For
		// example, an expiry 7,200,000 ms from now gives "7200". An expired token, or one with no
		// stored expiry (which reads as 0), gives a negative count.
		long remaining = (sp.getLong(KEY_EXPIRES_TIME, 0L) - System.currentTimeMillis()) / 1000L;
		Oauth2AccessToken accessToken = new Oauth2AccessToken(token, String.valueOf(remaining));
		accessToken.setRefreshToken(sp.getString(KEY_REFRESH_TOKEN, null));
		accessToken.setUid(sp.getString(KEY_UID, null));
		return accessToken;
	}

	/** 有未过期的授权 */
	public static boolean hasSession(Context context) {
		if (context == null) return false;
		Oauth2AccessToken token = readAccessToken(context);
		// Whether a token counts as valid, including one with negative remaining seconds, is
		// decided by the SDK's isSessionValid.
		return token != null && token.isSessionValid();
	}

	public static String getAccessToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, null);
	}

	public static String getRefreshToken(Context context) {
		return prefs(context).getString(KEY_REFRESH_TOKEN, null);
	}

	public static String getUid(Context context) {
		return prefs(context).getString(KEY_UID, null);
	}

	public static void saveUserName(Context context, String userName) {
		prefs(context).edit().putString(KEY_USER_NAME, userName).apply();
	}

	public static void clearAccount(Context context) {
		// Clears the whole file, so the saved user info and its time go too, along with the token.
		prefs(context).edit().clear().apply();
	}

	/** 保存用户资料的原始 JSON，并记下保存时间 */
	public static boolean saveUserInfo(Context context, String json) {
		// Unlike the token, this is written with commit(), which writes synchronously and returns
		// whether the write succeeded.
		return prefs(context).edit()
				.putString(KEY_USER_INFO, json)
				.putLong(KEY_USER_INFO_TIME, System.currentTimeMillis())
				.commit();
	}

	public static UserInfo getUserInfo(Context context) {
		return parseUserInfo(prefs(context).getString(KEY_USER_INFO, null));
	}

	/** 距上次保存用户资料已超过 interval 毫秒（或从未保存）时返回 true */
	public static boolean shouldUpdateUserInfo(Context context, long interval) {
		long last = prefs(context).getLong(KEY_USER_INFO_TIME, 0L);
		// A missing time reads as 0, which always forces an update. For example, with an interval
		// of 86,400,000 ms and a save 25 hours ago, the elapsed time of 90,000,000 ms is at least
		// the interval, so the result is true.
		return last <= 0 || System.currentTimeMillis() - last >= interval;
	}

	/** 解析 users/show 的返回，缺少 screen_name 时返回 null */
	public static UserInfo parseUserInfo(String json) {
		if (TextUtils.isEmpty(json)) return null;
		try {
			JSONObject object = new JSONObject(json);
			String screenName = object.optString("screen_name");
			// An empty or missing screen_name rejects the whole record.
			if (TextUtils.isEmpty(screenName)) return null;
			String avatar = object.optString("avatar_large");
			// optString returns "" for a missing key, so an empty avatar_large falls back to
			// profile_image_url.
			if (TextUtils.isEmpty(avatar)) avatar = object.optString("profile_image_url");
			// The id prefers "idstr" and uses "id" only when "idstr" is absent. Missing gender or
			// description become "".
			return new UserInfo(object.optString("idstr", object.optString("id")), screenName, avatar,
					object.optString("gender"), object.optString("description"));
		} catch (JSONException e) {
			return null;
		}
	}
}
