/*
 * Calls two Weixin open-platform endpoints: one exchanges an authorization code for an access
 * token, the other fetches the user profile with that token. Each builds a parameter map and hands
 * a single HttpRequest to the shared TaskManager through send. send adapts the task callback to
 * the ApiCallback the caller supplied.
 */
package com.renvozo.libmtsns.Weixin.api;

import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.net.callback.ApiCallback;
import com.renvozo.libmtsns.net.callback.TaskCallback;
import com.renvozo.libmtsns.net.request.HttpRequest;
import com.renvozo.libmtsns.net.task.TaskManager;

import java.util.HashMap;

/**
 * 微信开放平台接口。
 */
public class WeixinApi {
	private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";
	private static final String USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo";

	/** 用授权码换取 access token */
	public static void getAccessToken(String appId, String appSecret, String code, ApiCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appid", appId);
		params.put("secret", appSecret);
		params.put("code", code);
		params.put("grant_type", "authorization_code");
		send(new HttpRequest(ACCESS_TOKEN_URL, params, true), callback);
	}

	/** 获取用户资料（request 的提示选项由调用方处理） */
	public static void fetchUserInfo(String accessToken, String openId, PlatformWeixin.UpdateUserInfoRequest request,
									 ApiCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		params.put("openid", openId);
		send(new HttpRequest(USER_INFO_URL, params, true), callback);
	}

	/**
	 * The task's requestId is not forwarded; the caller receives the current time in milliseconds
	 * in its place. onResponse's return value is passed back to the task, and onProgress and
	 * onFinish keep their empty defaults.
	 */
	private static void send(HttpRequest request, final ApiCallback callback) {
		TaskManager.getInstance().submit(new TaskCallback() {
			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				return callback.onResponse(reqUrl, System.currentTimeMillis(), result);
			}

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
				callback.onError(reqUrl, System.currentTimeMillis(), errorCode, e);
			}
		}, request);
	}
}
