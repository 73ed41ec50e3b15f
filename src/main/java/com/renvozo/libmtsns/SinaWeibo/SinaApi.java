/*
 * Sends each Weibo open-platform call as an HttpRequest. Every method fills a parameter map with
 * the access token and its own fields, then passes the request to submit(), which hands it to
 * TaskManager either asynchronously or blocking. Only uploadStatus lets the caller choose
 * blocking; every other call is always submitted asynchronously. checkFollow and follow read the
 * token, and for checkFollow the user id, from AccountStore themselves, while the other methods
 * receive the token from the caller.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.libmtsns.SinaWeibo.account.AccountStore;
import com.renvozo.libmtsns.net.callback.TaskCallback;
import com.renvozo.libmtsns.net.request.HttpRequest;
import com.renvozo.libmtsns.net.task.TaskManager;

import java.io.File;
import java.util.HashMap;

/**
 * 微博开放平台接口。各地址与 PlatformSinaWeibo.handleStatus 取消请求时用的地址一致。
 */
class SinaApi {
	private static final String UPLOAD_URL = "https://upload.api.weibo.com/2/statuses/upload.json";
	private static final String REVOKE_URL = "https://api.weibo.com/oauth2/revokeoauth2";
	private static final String AT_USERS_URL = "https://api.weibo.com/2/search/suggestions/at_users.json";
	private static final String USER_SHOW_URL = "https://api.weibo.com/2/users/show.json";
	private static final String FRIENDSHIP_SHOW_URL = "https://api.weibo.com/2/friendships/show.json";
	private static final String FRIENDSHIP_CREATE_URL = "https://api.weibo.com/2/friendships/create.json";

	/** 发一条带本地图片（statusPost.title）的微博 */
	static void uploadStatus(String accessToken, PlatformSinaWeibo.StatusPost statusPost, TaskCallback callback) {
		// The image goes under "pic" as a File built from the path in statusPost.title, and the
		// status text comes from statusPost.description.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		params.put("status", statusPost.description);
		params.put("pic", new File(statusPost.title));
		// Coordinates are sent only when both are present. A request with just one of them sends
		// neither.
		if (statusPost.latitude != null && statusPost.longitude != null) {
			params.put("lat", statusPost.latitude);
			params.put("long", statusPost.longitude);
		}
		// The caller's async flag decides whether this request blocks.
		submit(statusPost.async, callback, new HttpRequest(UPLOAD_URL, params));
	}

	/** 查询当前用户与 request.userId 的关注关系 */
	static void checkFollow(Context context, PlatformSinaWeibo.FollowCheckRequest request, TaskCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The source is the stored account's uid and the target is request.userId. The result
		// shows the relationship between the two.
		params.put("access_token", AccountStore.getAccessToken(context));
		params.put("source_id", AccountStore.getUid(context));
		params.put("target_id", request.userId);
		submit(true, callback, new HttpRequest(FRIENDSHIP_SHOW_URL, params, true));
	}

	/** 关注 request.userId */
	static void follow(Context context, PlatformSinaWeibo.FollowRequest request, TaskCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", AccountStore.getAccessToken(context));
		params.put("uid", request.userId);
		submit(true, callback, new HttpRequest(FRIENDSHIP_CREATE_URL, params));
	}

	/** @ 用户联想 */
	static void searchAtUsers(String accessToken, PlatformSinaWeibo.AtUsersSearch search, TaskCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		params.put("q", search.keyword);
		params.put("type", 0);
		submit(true, callback, new HttpRequest(AT_USERS_URL, params, true));
	}

	/** 用户资料（总是请求网络，缓存由调用方处理，所以 forceUpdate 在这里不另作处理） */
	static void fetchUserInfo(String accessToken, String uid, boolean forceUpdate, TaskCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		// With an empty uid the parameter is left out entirely rather than sent as an empty value.
		if (!TextUtils.isEmpty(uid)) params.put("uid", uid);
		submit(true, callback, new HttpRequest(USER_SHOW_URL, params, true));
	}

	/** 注销授权 */
	static void logout(String accessToken, PlatformSinaWeibo.LogoutRequest request, TaskCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		submit(true, callback, new HttpRequest(REVOKE_URL, params));
	}

	/**
	 * The same callback and request go to either TaskManager entry point. Only the threading
	 * differs.
	 */
	private static void submit(boolean async, TaskCallback callback, HttpRequest request) {
		if (async) {
			TaskManager.getInstance().submit(callback, request);
		} else {
			TaskManager.getInstance().submitBlocking(callback, request);
		}
	}
}
