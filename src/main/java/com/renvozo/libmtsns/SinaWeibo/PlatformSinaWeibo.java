/*
 * Connects the Sina Weibo SDK and HTTP API to the Platform framework: the constructor installs the
 * SDK with a lazily built AuthInfo, and ensureAuthorized runs SSO login and stores the resulting
 * token in AccountStore. execute dispatches each RequestParams subclass to a private handler. Each
 * handler reads the token from AccountStore, usually notifies -1001 before starting, submits HTTP
 * tasks through TaskManager or SinaApi, and turns the JSON reply into a PlatformResponse, using
 * buildError for Weibo error codes. Each request type's code also identifies the URLs that
 * handleStatus cancels. Posting with pictures chains one upload per picture before a final text
 * post.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.renvozo.libmtsns.SinaWeibo.account.AccountStore;
import com.renvozo.libmtsns.SinaWeibo.model.UserInfo;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.libmtsns.net.callback.TaskCallback;
import com.renvozo.libmtsns.net.request.HttpRequest;
import com.renvozo.libmtsns.net.task.TaskManager;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSinaWeibo extends Platform {
	/**
	 * Null until ensureAuthorized runs, and replaced on each authorization; onActivityResult
	 * forwards to whichever handler was created last.
	 */
	private SsoHandler ssoHandler;
	/**
	 * Cached by getAuthInfo, so the AuthInfo is built at most once per instance, from the config
	 * read at that time.
	 */
	private AuthInfo authInfo;

	/**
	 * getConfig must return a PlatformSinaWeiboConfig, otherwise getAuthInfo's cast throws while
	 * the object is being constructed.
	 */
	public PlatformSinaWeibo(Activity activity) {
		super(activity);
		AuthInfo authInfo = getAuthInfo();
		WbSdk.install(getActivity(), authInfo);
	}

	/**
	 * Builds the AuthInfo on first call from the config's app key, redirect URL and scope, then
	 * returns the cached object.
	 */
	private AuthInfo getAuthInfo() {
		if (authInfo == null) {
			final PlatformSinaWeiboConfig config = (PlatformSinaWeiboConfig) getConfig();
			String scope = config.getScope();
			// A null or empty configured scope falls back to the fixed comma-separated list. Any
			// non-empty scope is passed through unchanged.
			String defaultAuthScope = TextUtils.isEmpty(scope) ?
					"email," +
							"direct_messages_read," +
							"direct_messages_write," +
							"friendships_groups_read," +
							"friendships_groups_write," +
							"statuses_to_me_read," +
							"invitation_write"
					: scope;
			authInfo = new AuthInfo(getActivity(), config.getAppKey(), config
					.getRediretUrl(), defaultAuthScope);
		}
		return authInfo;
	}

	/**
	 * Maps a Weibo error code to a localized message. The switches run one after another, but no
	 * code appears in more than one of them, so at most one assignment happens. For example, 10001
	 * gives sina_error_1 and 20046 gives sina_error_53. The response keeps the raw Weibo code,
	 * except for the codes that return early with the framework's -1002 response.
	 */
	@Override
	protected PlatformResponse buildError(int errorCode) {
		int stringRes = R.string.share_error_unknow;
		switch (errorCode) {
			case 10001:
				stringRes = R.string.sina_error_1;
				break;
			case 10002:
				stringRes = R.string.sina_error_2;
				break;
			case 10003:
				stringRes = R.string.sina_error_3;
				break;
			case 10004:
				stringRes = R.string.sina_error_4;
				break;
			case 10005:
				stringRes = R.string.sina_error_5;
				break;
			case 10006:
				stringRes = R.string.sina_error_6;
				break;
			case 10007:
				stringRes = R.string.sina_error_7;
				break;
			case 10008:
				stringRes = R.string.sina_error_8;
				break;
			case 10009:
				stringRes = R.string.sina_error_9;
				break;
			case 10010:
				stringRes = R.string.sina_error_10;
				break;
			case 10011:
				stringRes = R.string.sina_error_11;
				break;
			case 10012:
				stringRes = R.string.sina_error_12;
				break;
			case 10013:
				stringRes = R.string.sina_error_13;
				break;
			case 10014:
				stringRes = R.string.sina_error_14;
				break;
			default:
				break;
		}
		switch (errorCode) {
			case 10016:
				stringRes = R.string.sina_error_15;
				break;
			case 10017:
				stringRes = R.string.sina_error_16;
				break;
			case 10018:
				stringRes = R.string.sina_error_17;
				break;
			default:
				break;
		}
		switch (errorCode) {
			case 10020:
				stringRes = R.string.sina_error_18;
				break;
			case 10021:
				stringRes = R.string.sina_error_19;
				break;
			case 10022:
				stringRes = R.string.sina_error_20;
				break;
			case 10023:
				stringRes = R.string.sina_error_21;
				break;
			case 10024:
				stringRes = R.string.sina_error_22;
				break;
			default:
				break;
		}
		switch (errorCode) {
			case 20001:
				stringRes = R.string.sina_error_23;
				break;
			case 20002:
				stringRes = R.string.sina_error_24;
				break;
			case 20003:
				stringRes = R.string.sina_error_25;
				break;
			case 20005:
				stringRes = R.string.sina_error_26;
				break;
			case 20006:
				stringRes = R.string.sina_error_27;
				break;
			case 20007:
				stringRes = R.string.sina_error_28;
				break;
			case 20008:
				stringRes = R.string.sina_error_29;
				break;
			case 20009:
				stringRes = R.string.sina_error_30;
				break;
			case 20012:
				stringRes = R.string.sina_error_31;
				break;
			case 20013:
				stringRes = R.string.sina_error_32;
				break;
			case 20014:
				stringRes = R.string.sina_error_33;
				break;
			case 20015:
				stringRes = R.string.sina_error_34;
				break;
			case 20016:
				stringRes = R.string.sina_error_35;
				break;
			case 20017:
				stringRes = R.string.sina_error_36;
				break;
			case 20018:
				stringRes = R.string.sina_error_37;
				break;
			case 20019:
				stringRes = R.string.sina_error_38;
				break;
			case 20020:
				stringRes = R.string.sina_error_39;
				break;
			case 20021:
				stringRes = R.string.sina_error_40;
				break;
			case 20022:
				stringRes = R.string.sina_error_41;
				break;
			case 20031:
				stringRes = R.string.sina_error_42;
				break;
			case 20032:
				stringRes = R.string.sina_error_43;
				break;
			case 20101:
				stringRes = R.string.sina_error_44;
				break;
			case 20102:
				stringRes = R.string.sina_error_45;
				break;
			case 20103:
				stringRes = R.string.sina_error_46;
				break;
			case 20104:
				stringRes = R.string.sina_error_47;
				break;
			default:
				break;
		}
		switch (errorCode) {
			case 20109:
				stringRes = R.string.sina_error_48;
				break;
			case 20111:
				stringRes = R.string.sina_error_49;
				break;
			case 20201:
				stringRes = R.string.sina_error_50;
				break;
			case 20203:
				stringRes = R.string.sina_error_51;
				break;
			case 20204:
				stringRes = R.string.sina_error_52;
				break;
			case 20046:
				stringRes = R.string.sina_error_53;
				break;
			case 21311:
				stringRes = R.string.sina_error_54;
				break;
			case 21313:
				stringRes = R.string.sina_error_55;
				break;
			case 21312:
				stringRes = R.string.sina_error_56;
				break;
			// These codes, and 21327, 21332 and 21501 below, skip the string lookup and return the
			// shared -1002 response built by PlatformResponse.create.
			case 21314:
			case 21315:
			case 21316:
			case 21317:
				return PlatformResponse.create(getActivity(), -1002);
			case 21318:
				stringRes = R.string.sina_error_58;
				break;
			case 21319:
				stringRes = R.string.sina_error_59;
				break;
			case 21320:
				stringRes = R.string.sina_error_60;
				break;
			case 21321:
				stringRes = R.string.sina_error_61;
				break;
			case 20506:
				stringRes = R.string.sina_error_62;
				break;
			case 21327:
				return PlatformResponse.create(getActivity(), -1002);
			case 21332:
				return PlatformResponse.create(getActivity(), -1002);
			case 21501:
				return PlatformResponse.create(getActivity(), -1002);
			default:
				break;
		}
		// Only codes that matched no case still hold share_error_unknow, so they alone get the
		// numeric suffix. For example, 12345 yields the unknown message followed by "(12345)".
		String msg = getActivity().getString(stringRes);
		if (stringRes == R.string.share_error_unknow) {
			msg += "(" + errorCode + ")";
		}
		return new PlatformResponse(errorCode, msg);
	}

	/**
	 * Statuses without a case return before any cancel call, so unknown codes are ignored.
	 */
	@Override
	public void handleStatus(int status) {
		String url;
		switch (status) {
			// Request codes map to the URLs their tasks were submitted under, and cancel matches on
			// those URLs. 65536 passes the literal "ALL". 65538 and 2002 share the revoke URL.
			case 65536:
				url = "ALL";
				break;
			case 65538:
				url = "https://api.weibo.com/oauth2/revokeoauth2";
				break;
			// One post can run picture uploads, then a text post, or a single upload request.
			// Cancelling all three endpoints stops whichever stage is in flight.
			case 2001:
				TaskManager.getInstance().cancel("https://api.weibo.com/2/statuses/upload_pic.json");
				TaskManager.getInstance().cancel("https://api.weibo.com/2/statuses/upload_url_text.json");
				url = "https://upload.api.weibo.com/2/statuses/upload.json";
				break;
			case 2002:
				url = "https://api.weibo.com/oauth2/revokeoauth2";
				break;
			case 2003:
				url = "https://api.weibo.com/2/search/suggestions/at_users.json";
				break;
			case 2004:
				url = "https://api.weibo.com/2/users/show.json";
				break;
			case 2005:
				url = "https://api.weibo.com/2/friendships/show.json";
				break;
			case 2006:
				url = "https://api.weibo.com/2/friendships/create.json";
				break;
			default:
				return;
		}
		TaskManager.getInstance().cancel(url);
	}

	/**
	 * Before the first authorization ssoHandler is null, so results that arrive earlier are only
	 * logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.info("requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data +
				" mSsoHandler:" + ssoHandler);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * After the base reset it wipes WebView cookies and the stored account, then reports a
	 * successful logout under 65538. No revoke request is sent, unlike logout.
	 */
	@Override
	public void reset() {
		super.reset();
		if (!isContextValid()) {
			return;
		}
		// CookieSyncManager.createInstance must run before CookieManager is used on older Android
		// versions.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		// 清除tocken信息
		AccountStore.clearAccount(getActivity());
		sendStatus(65538, new PlatformResponse(0, getActivity().getString
				(R.string.logout_success)));
	}

	/**
	 * Starts SSO authorization. The callback runs only after a valid token has been saved, so it
	 * can rely on AccountStore holding the session.
	 */
	@Override
	protected void ensureAuthorized(final Callback callback) {
		if (!isContextValid()) {
			return;
		}
		// Removing all WebView cookies first means a web-based login page starts without a
		// previously stored login.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		// Kept in the field because the SDK completes authorization through onActivityResult,
		// which must reach this same handler.
		ssoHandler = new SsoHandler(getActivity());
		ssoHandler.authorize(new WbAuthListener() {

			@Override
			public void onSuccess(Oauth2AccessToken values) {
				Logger.info("onComplete");
				if (!isContextValid()) {
					return;
				}
				// The token is saved both in the SDK's AccessTokenKeeper and, below, in
				// AccountStore once it passes the validity check.
				AccessTokenKeeper.writeAccessToken(getActivity(), values);
				String accessToken = values.getToken();
				// Converts the absolute expiry time in milliseconds into seconds remaining. For
				// example, an expiry 7,200,000 ms from now gives "7200".
				String expiresIn = String.valueOf((values.getExpiresTime() - System.currentTimeMillis()) / 1000);
				String uid = values.getUid();
				String refresh_token = values.getRefreshToken();
				Bundle bundle = values.getBundle();
				String userName = bundle.getString("userName");
				// The token is rebuilt from the access token and the remaining seconds, so
				// isSessionValid is judged against the expiry just computed.
				Oauth2AccessToken token = new Oauth2AccessToken(accessToken, expiresIn);
				token.setRefreshToken(refresh_token);
				// userName is stored only when the SDK bundle provides it. Login success goes out
				// under 65537 before the caller's callback runs.
				if (token.isSessionValid()) {
					AccountStore.saveAccessToken(getActivity(), token, uid);
					if (userName != null) {
						AccountStore.saveUserName(getActivity(), userName);
					}
					sendStatus(65537, new PlatformResponse(0,
							getActivity().getString(R.string.login_success)));
					if (callback != null) {
						callback.run();
					}
				} else {
					// On an invalid session the user sees a toast, with the returned code appended
					// when one exists. No status is sent and the callback is not run.
					String code = bundle.getString("code");
					String message = getActivity().getString(R.string.weibosdk_demo_toast_auth_failed);
					if (!TextUtils.isEmpty(code)) {
						message = message + "\nObtained the code: " + code;
					}
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void cancel() {
				Logger.info("onCancel");
				if (!isContextValid()) {
					return;
				}
				// User cancellation is reported through cancelListener. Weibo errors go through
				// sendStatus with -1006 and the SDK message.
				cancelListener(65537);
			}

			@Override
			public void onFailure(WbConnectErrorMessage errorMessage) {
				Logger.info("onWeiboException");
				if (!isContextValid()) {
					return;
				}
				sendStatus(65537, new PlatformResponse(-1006, errorMessage.getErrorMessage()));
			}
		});
	}

	/**
	 * Dispatches on the runtime type of params. A type that matches none of the six branches is
	 * dropped without any notification.
	 */
	@Override
	protected void execute(@NonNull RequestParams params) {
		if (params instanceof StatusPost) {
			postStatus((StatusPost) params);
		} else if (params instanceof FollowCheckRequest) {
			checkFollow((FollowCheckRequest) params);
		} else if (params instanceof FollowRequest) {
			followUser((FollowRequest) params);
		} else if (params instanceof AtUsersSearch) {
			searchAtUsers((AtUsersSearch) params);
		} else if (params instanceof UserInfoRequest) {
			fetchUserInfo((UserInfoRequest) params);
		} else if (params instanceof LogoutRequest) {
			logout((LogoutRequest) params);
		}
	}

	/**
	 * Request for a new status. description holds the text, and title, when set, holds a local
	 * image path that takes precedence over picPaths.
	 */
	public static class StatusPost extends RequestParams {
		/**
		 * Chooses TaskManager.submit when true and submitBlocking when false for the upload
		 * requests built in this class.
		 */
		public boolean async = false;

		public String latitude;

		public String longitude;

		/**
		 * Local file paths that are uploaded one by one when title is empty. Paths of missing
		 * files are skipped.
		 */
		public ArrayList<String> picPaths;

		@Override
		protected int getRequestCode() {
			return 2001;
		}
	}

	/**
	 * 发送个人微博
	 */
	private void postStatus(StatusPost params) {
		// Text (description) is required, plus either an image path (title) or an entry in picPaths. Failing that,
		// -1004 is sent before the -1001 start status is ever sent.
		if ((TextUtils.isEmpty(params.title) && ((params.picPaths == null || params.picPaths.size() <=
				0))) || TextUtils.isEmpty(params.description)) {
			notifyStatus(params.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
					params.listener);
			return;
		}
		// Listeners receive -1001 as the start signal before any network work begins.
		notifyStatus(params.getRequestCode(), new PlatformResponse(-1001, ""),
				params.listener);
		// An image path in title takes precedence, so picPaths are only uploaded when it is empty.
		if (TextUtils.isEmpty(params.title)) {
			uploadPictures(params);
			return;
		}
		if (new File(params.title).exists()) {
			// 发送的是本地图片
			uploadImageStatus(params);
			return;
		}
		// title names an image path but the file is missing. The listener has already had -1001 and now
		// gets -1004.
		notifyStatus(params.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
				params.listener);
	}

	/**
	 * Uploads each existing picture to upload_pic, collects the returned pic_id values, and, once
	 * all have finished, posts the text with those ids through uploadTextStatus.
	 */
	private void uploadPictures(final StatusPost statusPost) {
		List<String> sinaPicIds = new ArrayList<String>();
		if (statusPost.picPaths != null && statusPost.picPaths.size() > 0) {
			sinaPicIds.addAll(statusPost.picPaths);
		}
		int length = sinaPicIds.size();
		List<HttpRequest> httpRequests = new ArrayList<HttpRequest>();
		final String accessToken = AccountStore.getAccessToken(getActivity());
		for (int i = 0; i < length; i++) {
			String sinaPicId = sinaPicIds.get(i);
			File file = new File(sinaPicId);
			// Missing files produce no request and no error, so requestCount can be smaller than
			// picPaths.size().
			if (file.exists()) {
				HashMap<String, Object> parameter = new HashMap<String, Object>();
				parameter.put("access_token", accessToken);
				parameter.put("pic", file);
				httpRequests.add(new HttpRequest("https://api.weibo.com/2/statuses/upload_pic.json", parameter));
			}
		}
		final int requestCount = httpRequests.size();
		// The extra step stands for the final text post, so the picture uploads report only part
		// of the overall progress.
		final int totalStep = requestCount + 1;// 加上上传微博一个步骤
		final List<String> picIds = new ArrayList<String>();
		HttpRequest[] requests = new HttpRequest[httpRequests.size()];
		httpRequests.toArray(requests);
		TaskCallback taskCallback = new TaskCallback() {
			@Override
			public void onFinish() {
				if (!isContextValid()) {
					return;
				}
				// Joins the collected ids with commas and skips nulls, so ["a","b"] becomes "a,b".
				// With no ids collected, picIdStr stays null and the text is posted without
				// pic_id.
				String picIdStr = null;
				if (picIds.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (String picId : picIds) {
						if (picId != null) {
							sb.append(picId);
							sb.append(",");
						}
					}
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
					picIdStr = sb.toString();
				}
				uploadTextStatus(picIdStr, accessToken, statusPost);
			}

			@Override
			public void onProgress(String reqUrl, long requestId, int percent) {
				if (!isContextValid()) {
					return;
				}
				// 图片上传只占总进度的一部分
				percent = (int) (percent * ((float) requestCount / totalStep));
				notifyProgress(statusPost.getRequestCode(), percent, statusPost.listener);
			}

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
				if (!isContextValid()) {
					return;
				}
				notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), statusPost.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				if (!isContextValid()) {
					return false;
				}
				// Stays -1006 when the result is null or not a JSON object. A reply carrying
				// pic_id sets it to 0, and any other reply takes its error_code, keeping -1006 if
				// that key is absent.
				int commentErrorCode = -1006;
				if (result != null) {
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (jsonObject != null) {
						if (jsonObject.has("pic_id")) {
							commentErrorCode = 0;
							picIds.add(jsonObject.optString("pic_id"));
						} else {
							commentErrorCode = jsonObject.optInt("error_code", commentErrorCode);
						}
					}
				}
				boolean success = commentErrorCode == 0;
				if (!success) {
					notifyStatus(statusPost.getRequestCode(), buildError(commentErrorCode),
							statusPost.listener);
				}
				return success;
			}
		};
		// In both modes the same callback handles every picture request, and all of them append to
		// the shared picIds list.
		if (statusPost.async) {
			TaskManager.getInstance().submit(taskCallback, requests);
		} else {
			TaskManager.getInstance().submitBlocking(taskCallback, requests);
		}
	}

	/**
	 * Posts a status with the single local image named by title through SinaApi.uploadStatus, and
	 * maps the reply to 0, a Weibo error or -1006.
	 */
	private void uploadImageStatus(final StatusPost statusPost) {
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onProgress(String reqUrl, long requestId, int percent) {
				if (!isContextValid()) {
					return;
				}
				// Only the final 100 percent is forwarded, so listeners get no intermediate
				// progress for this request.
				if (percent >= 100) {
					notifyProgress(statusPost.getRequestCode(), percent, statusPost.listener);
				}
			}

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception exception) {
				if (!isContextValid()) {
					return;
				}
				notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), statusPost.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				if (!isContextValid()) {
					return false;
				}
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("id")) {
							notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
									0), statusPost.listener);
							return true;
						}
						// getInt throws when error_code is missing, and the catch below turns that
						// into -1006. A null result returns false with no notification.
						PlatformResponse error = buildError(jsonObject.getInt("error_code"));
						notifyStatus(statusPost.getRequestCode(), error, statusPost.listener);
						return false;
					} catch (JSONException e) {
						e.printStackTrace();
						notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
								-1006), statusPost.listener);
						return false;
					}
				}
				return false;
			}
		};
		SinaApi.uploadStatus(AccountStore.getAccessToken(getActivity()), statusPost, taskCallback);
	}

	/**
	 * Posts the status text, optionally with comma-joined picture ids and a location. This is the
	 * last step of uploadPictures, and its reply alone decides the final status sent to the
	 * listener.
	 */
	private void uploadTextStatus(String picIds, String accessToken, final StatusPost statusPost) {
		HashMap<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("access_token", accessToken);
		parameter.put("status", statusPost.description);
		// Null or empty ids leave pic_id out entirely, so a text-only post is sent.
		if (!TextUtils.isEmpty(picIds)) {
			parameter.put("pic_id", picIds);
		}
		// Location is sent only when both coordinates are non-null. A single coordinate is
		// ignored.
		if (statusPost.latitude != null && statusPost.longitude != null) {
			parameter.put("lat", statusPost.latitude);
			parameter.put("long", statusPost.longitude);
		}
		HttpRequest request = new HttpRequest("https://api.weibo.com/2/statuses/upload_url_text.json", parameter);
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onProgress(String reqUrl, long requestId, int percent) {
				if (!isContextValid()) {
					return;
				}
				if (percent >= 100) {
					notifyProgress(statusPost.getRequestCode(), percent, statusPost.listener);
				}
			}

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception exception) {
				if (!isContextValid()) {
					return;
				}
				notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), statusPost.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				if (!isContextValid()) {
					return false;
				}
				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("id")) {
							notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
									0), statusPost.listener);
							return true;
						}
						PlatformResponse error = buildError(jsonObject.getInt("error_code"));
						notifyStatus(statusPost.getRequestCode(), error, statusPost.listener);
						return false;
					} catch (JSONException e) {
						e.printStackTrace();
						notifyStatus(statusPost.getRequestCode(), PlatformResponse.create(getActivity(),
								-1006), statusPost.listener);
						return false;
					}
				}
				return false;
			}
		};
		if (statusPost.async) {
			TaskManager.getInstance().submit(taskCallback, request);
		} else {
			TaskManager.getInstance().submitBlocking(taskCallback, request);
		}
	}

	/**
	 * 检查关注状态
	 */
	public static class FollowCheckRequest extends RequestParams {

		public String userId;
		public boolean enabled = false;

		@Override
		protected int getRequestCode() {
			return 2005;
		}
	}

	/**
	 * Asks whether the given user follows the current account, and passes the followed_by flag as
	 * the extra value with a 0 response.
	 */
	private void checkFollow(final FollowCheckRequest followCheckRequest) {
		if (followCheckRequest == null || TextUtils.isEmpty(followCheckRequest.userId)) {
			notifyStatus(followCheckRequest.getRequestCode(), PlatformResponse.create(getActivity(),
					-1004), followCheckRequest.listener);
			return;
		}
		// userId must be non-empty, otherwise -1004 is sent and no request is made.
		notifyStatus(followCheckRequest.getRequestCode(), new PlatformResponse(-1001, ""),
				followCheckRequest.listener);
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
				if (!isContextValid()) {
					return;
				}
				notifyStatus(followCheckRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), followCheckRequest.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				if (!isContextValid()) {
					return false;
				}
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("source")) {
							JSONObject jo = jsonObject.getJSONObject("source");
							// optBoolean returns false when followed_by is missing, so a source
							// object without that key reports not-followed with code 0.
							Boolean followedBy = jo.optBoolean("followed_by");
							if (followedBy != null) {
								notifyStatus(followCheckRequest.getRequestCode(), PlatformResponse.create
										(getActivity
												(), 0), followCheckRequest.listener, followedBy);
								// The callback returns true only when followed_by is true,
								// although both outcomes were already reported as code 0.
								return followedBy;
							}
						}
						// After the error notification, control still reaches the -1006
						// notification below, so the listener receives both.
						if (jsonObject.has("error_code")) {
							int errorCode = jsonObject.getInt("error_code");
							PlatformResponse error = buildError(errorCode);
							notifyStatus(followCheckRequest.getRequestCode(), error, followCheckRequest
									.listener);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached for an empty reply, a JSON parse failure, a reply with neither source
				// nor a completed source branch, or after an error_code notification. The extra
				// value is false.
				notifyStatus(followCheckRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						-1006), followCheckRequest.listener, false);
				return false;
			}
		};
		SinaApi.checkFollow(getActivity(), followCheckRequest, taskCallback);
	}

	/**
	 * 关注用户
	 */
	public static class FollowRequest extends RequestParams {


		public String userId;
		public boolean enabled = false;

		@Override
		protected int getRequestCode() {
			return 2006;
		}
	}

	/**
	 * 新浪关注
	 */
	private void followUser(final FollowRequest followRequest) {
		// Follows the user named by userId. A missing userId gives -1004 before any request is
		// made.
		if (followRequest == null || TextUtils.isEmpty(followRequest.userId)) {
			notifyStatus(followRequest.getRequestCode(), PlatformResponse.create(getActivity(),
					-1004), followRequest.listener);
			return;
		}
		notifyStatus(followRequest.getRequestCode(), new PlatformResponse(-1001, ""),
				followRequest.listener);
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
				if (!isContextValid()) {
					return;
				}
				Logger.info("onError:" + errorCode + " e:" + e);
				notifyStatus(followRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), followRequest.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				Logger.info(" taskCallback: " + result);
				if (!isContextValid()) {
					return false;
				}
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A reply containing id counts as a successful follow and passes true as
						// the extra value.
						if (jsonObject.has("id")) {
							notifyStatus(followRequest.getRequestCode(), PlatformResponse.create(getActivity
									(), 0), followRequest.listener, true);
							return true;
						} else if (jsonObject.has("error_code") && jsonObject.has("error")) {
							int errorCode = jsonObject.optInt("error_code");
							PlatformResponse error = buildError(errorCode);
							notifyStatus(followRequest.getRequestCode(), error, followRequest.listener, false);
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				notifyStatus(followRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						-1006), followRequest.listener, false);
				return false;
			}
		};
		SinaApi.follow(getActivity(), followRequest, taskCallback);
	}

	/**
	 * 新浪@联想搜索
	 */
	public static class AtUsersSearch extends RequestParams {
		public String keyword;
		public boolean enabled = false;

		@Override
		protected int getRequestCode() {
			return 2003;
		}
	}

	/**
	 * 获取新浪@联想
	 */
	private void searchAtUsers(final AtUsersSearch searchParams) {
		// Fetches @-mention suggestions for keyword. An empty keyword gives -1004 and no request.
		if (searchParams == null || TextUtils.isEmpty(searchParams.keyword)) {
			notifyStatus(searchParams.getRequestCode(), PlatformResponse.create(getActivity(),
					-1004), searchParams.listener);
			return;
		}
		notifyStatus(searchParams.getRequestCode(), new PlatformResponse(-1001, ""),
				searchParams.listener);
		String accessToken = AccountStore.getAccessToken(getActivity());
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
				if (!isContextValid()) {
					return;
				}
				notifyStatus(searchParams.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), searchParams.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				if (!isContextValid()) {
					return false;
				}
				List<String> atUsers = new ArrayList<String>();
				if (result != null) {
					try {
						// The reply must be a JSON array of objects that each have a nickname. The
						// first element that fails stops parsing and leads to -1006.
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							atUsers.add(jsonObject.getString("nickname"));
						}
						notifyStatus(searchParams.getRequestCode(), PlatformResponse.create(getActivity(),
								0), searchParams.listener, atUsers);
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// On failure, atUsers still holds any nicknames parsed before the exception, so
				// the listener can receive a partial list with -1006.
				notifyStatus(searchParams.getRequestCode(), PlatformResponse.create(getActivity(),
						-1006), searchParams.listener, atUsers);
				return false;
			}
		};
		SinaApi.searchAtUsers(accessToken, searchParams, taskCallback);
	}

	@Override
	public void authorize() {
		// Authorizes with no callback, so a successful login is signaled only through sendStatus
		// with 65537.
		ensureAuthorized(null);
	}

	@Override
	public void clearSession() {

	}

	/**
	 * Request for the current user's profile. It can be served from AccountStore's cache, from the
	 * network, or both.
	 */
	public static class UserInfoRequest extends RequestParams {

		/**
		 * Passed to SinaApi.fetchUserInfo unchanged. It does not affect the cache checks in
		 * fetchUserInfo.
		 */
		public boolean forceUpdate = false;

		/**
		 * 为false时，有缓存则只返回缓存，不再去网络请求
		 */
		public boolean checkLately = true;
		/**
		 * When true, both the cached-info reply and the update-interval check are bypassed, and
		 * the network is always used.
		 */
		public boolean skipCache = false;

		@Override
		protected int getRequestCode() {
			return 2004;
		}
	}

	/**
	 * 获取用户信息
	 */
	private void fetchUserInfo(UserInfoRequest userInfoRequest) {
		// With caching allowed, cached info is sent at once with code 0. The network is used only
		// when checkLately is true and the configured interval says an update is due. Without
		// cached info and with no update due, the method returns without any notification.
		if (!userInfoRequest.skipCache) {
			UserInfo userInfo = AccountStore.getUserInfo(getActivity());
			if (userInfo != null) {
				notifyStatus(userInfoRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						0), userInfoRequest.listener, userInfo);
				if (!userInfoRequest.checkLately) {
					Logger.debug("You choose no check data lately");
					return;
				}
			}
			PlatformSinaWeiboConfig sinaConfig = (PlatformSinaWeiboConfig) getConfig();
			// This check runs even when cached info was just sent, so with checkLately true the
			// listener may receive a second, fresh result.
			if (!AccountStore.shouldUpdateUserInfo(getActivity(), sinaConfig.getUserInterval())) {
				Logger.debug("No need to update UserInfo");
				return;
			}
		}
		// -1001 is sent only when a network fetch actually starts, which can be after a cached 0
		// result.
		notifyStatus(userInfoRequest.getRequestCode(), new PlatformResponse(-1001, ""),
				userInfoRequest.listener);
		String accessToken = AccountStore.getAccessToken(getActivity());
		String uid = AccountStore.getUid(getActivity());
		TaskCallback taskCallback = new TaskCallback() {

			@Override
			public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
				if (!isContextValid()) {
					return;
				}
				notifyStatus(userInfoRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						-1005), userInfoRequest.listener);
			}

			@Override
			public boolean onResponse(String reqUrl, long requestId, String result) {
				if (!isContextValid()) {
					return false;
				}
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// screen_name marks a profile reply. Success requires both a non-null
						// parsed UserInfo and a successful save, otherwise control falls through
						// to -1006.
						if (jsonObject.has("screen_name")) {
							UserInfo userInfo = AccountStore.parseUserInfo(result);
							if (userInfo != null && AccountStore.saveUserInfo(getActivity(), result)) {
								notifyStatus(userInfoRequest.getRequestCode(), PlatformResponse.create(getActivity
										(), 0), userInfoRequest.listener, userInfo);
								return true;
							}
						} else {
							// optInt gives 0 when error_code is missing. buildError(0) then yields
							// the unknown message with "(0)", and -1006 follows below.
							int errorCode = jsonObject.optInt("error_code");
							PlatformResponse error = buildError(errorCode);
							notifyStatus(userInfoRequest.getRequestCode(), error, userInfoRequest.listener);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				notifyStatus(userInfoRequest.getRequestCode(), PlatformResponse.create(getActivity(),
						-1006), userInfoRequest.listener);
				return false;
			}
		};
		SinaApi.fetchUserInfo(accessToken, uid, userInfoRequest.forceUpdate, taskCallback);
	}

	/**
	 * Reflects only what AccountStore has stored locally. No network check is made.
	 */
	@Override
	public boolean isLoggedIn() {
		return AccountStore.hasSession(getActivity());
	}

	/**
	 * Request that revokes the Weibo token. Its code 2002 shares the revoke URL with 65538 in
	 * handleStatus.
	 */
	public static class LogoutRequest extends RequestParams {

		public boolean clearData = false;

		@Override
		protected int getRequestCode() {
			return 2002;
		}
	}

	/**
	 * 退出登录
	 */
	public void logout(final LogoutRequest logoutRequest) {
		// Revokes the stored token through SinaApi.logout. The local account is cleared only when
		// the server answers result "true".
		Oauth2AccessToken token = AccountStore.readAccessToken(getActivity());
		if (token != null && token.isSessionValid()) {
			TaskCallback taskCallback = new TaskCallback() {

				@Override
				public void onError(String reqUrl, long requestId, int errorCode, Exception e) {
					if (!isContextValid()) {
						return;
					}
					// A transport error reports -1003 with the logout-failed message and leaves
					// the stored account untouched.
					notifyStatus(logoutRequest.getRequestCode(), new PlatformResponse(-1003,
							getActivity().getString(R.string
							.weibosdk_demo_logout_failed)), logoutRequest.listener);
				}

				@Override
				public boolean onResponse(String reqUrl, long requestId, String result) {
					Logger.info("taskCallback:" + result);
					if (!isContextValid()) {
						return false;
					}
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String res = jsonObject.optString("result");
							Logger.info("value " + res);
							// Case-insensitive, so "TRUE" and "true" both count. A missing result
							// yields an empty string and counts as failure.
							boolean value = "true".equalsIgnoreCase(res);
							if (value) {
								AccountStore.clearAccount(getActivity());
								notifyStatus(logoutRequest.getRequestCode(), new PlatformResponse
										(0, getActivity()
										.getString(R.string.weibosdk_demo_logout_success)), logoutRequest.listener);
								return true;
							}
							// Without an error_code, optInt gives 0 and the unknown message
							// follows. Either way, -1006 is sent afterwards.
							int errorCode = jsonObject.optInt("error_code");
							PlatformResponse error = buildError(errorCode);
							notifyStatus(logoutRequest.getRequestCode(), error, logoutRequest.listener);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					notifyStatus(logoutRequest.getRequestCode(), PlatformResponse.create(getActivity(),
							-1006), logoutRequest.listener);
					return false;
				}
			};
			SinaApi.logout(token.getToken(), logoutRequest, taskCallback);
		} else {
			// Without a valid session the -1003 reply goes out under 65538 instead of the
			// request's own code 2002, and no request is made.
			notifyStatus(65538, new PlatformResponse(-1003,
					getActivity().getString(R.string.login_first)), logoutRequest.listener);
		}
	}


	/**
	 * Returns the same supported-type array used by PlatformWeiboSSOShare.
	 */
	@Override
	public int[] getScopes() {
		return PlatformWeiboSSOShare.supportedTypes;
	}
}
