/*
 * QQ platform built on the Tencent SDK. A login or share creates an IUiListener and stores it in
 * currentListener, and onActivityResult forwards the SDK's result to it. Only the most recent
 * request's listener receives results. Login saves the token through TencentTokenHelper and
 * reports on status 65537 before running the caller's callback. Each share checks its required
 * fields, fills a Bundle with the SDK keys, reports a -1001 status, and then launches shareToQQ or
 * shareToQzone. Its results go through notifyStatus with the share channel attached.
 */
package com.renvozo.libmtsns.Tencent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.libmtsns.SnsResources;
import com.renvozo.libmtsns.Tencent.util.TencentTokenHelper;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * QQ 平台：QQ 授权登录（结果在 65537 上报告），分享到 QQ 好友（1009）、图片分享（1010）与
 * QQ 空间（1008）。分享结果的附加参数为分享渠道：1 QQ 好友，2 QQ 空间。
 */
public class PlatformTencent extends Platform {
	/** 分享参数的键，与 QQ SDK 的定义一致 */
	private static final String KEY_REQ_TYPE = "req_type";
	private static final String KEY_TITLE = "title";
	private static final String KEY_SUMMARY = "summary";
	private static final String KEY_TARGET_URL = "targetUrl";
	private static final String KEY_IMAGE_LOCAL_URL = "imageLocalUrl";
	private static final String KEY_IMAGE_URL = "imageUrl";
	private static final String KEY_EXT_INT = "cflag";
	/** QQ 分享类型：图文 / 纯图 */
	private static final int TYPE_DEFAULT = 1;
	private static final int TYPE_IMAGE = 5;
	/** 分享后直接打开 QQ 空间 */
	private static final int FLAG_QZONE_AUTO_OPEN = 1;

	/**
	 * Created once per platform instance from the configured app key and the application context.
	 */
	private final Tencent tencent;
	/** 当前请求的回调，onActivityResult 时交给 QQ SDK */
	private IUiListener currentListener;

	public PlatformTencent(Activity activity) {
		super(activity);
		tencent = Tencent.createInstance(getConfig().getAppKey(), activity.getApplicationContext());
	}

	@Override
	protected PlatformResponse buildError(int state) {
		return PlatformResponse.create(getActivity(), state);
	}

	/**
	 * Starts QQ login when the context is still valid. On completion the response must be a
	 * JSONObject with a non-empty access_token; otherwise -1006 is reported on 65537. A valid
	 * response saves the token, expires_in and openid, reports success, and only then runs the
	 * callback. An SDK error reports -1006 with the SDK message, and a cancel goes to
	 * cancelListener(65537). The context is checked again when each result arrives, because the
	 * activity may have gone away in the meantime.
	 */
	@Override
	protected void ensureAuthorized(final Callback callback) {
		if (!isContextValid()) {
			return;
		}
		String scope = ((PlatformTencentConfig) getConfig()).getScope();
		currentListener = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				if (!isContextValid()) {
					return;
				}
				JSONObject json = response instanceof JSONObject ? (JSONObject) response : null;
				String token = json == null ? null : json.optString("access_token");
				if (TextUtils.isEmpty(token)) {
					sendStatus(65537, PlatformResponse.create(getActivity(), -1006));
					return;
				}
				TencentTokenHelper.saveToken(getActivity(), token, json.optString("expires_in"), json.optString("openid"));
				sendStatus(65537, new PlatformResponse(0, getActivity().getString(SnsResources.Strings.login_success)));
				if (callback != null) {
					callback.run();
				}
			}

			@Override
			public void onError(UiError error) {
				Logger.info("QQ login error:" + error.errorCode + " " + error.errorMessage);
				if (!isContextValid()) {
					return;
				}
				sendStatus(65537, new PlatformResponse(-1006, error.errorMessage));
			}

			@Override
			public void onCancel() {
				cancelListener(65537);
			}
		};
		tencent.login(getActivity(), scope, currentListener);
	}

	/**
	 * QQImageShareRequest, QQShareRequest and QzoneShareRequest are sibling subclasses of
	 * ShareRequest, so the order of these checks does not matter. Any other params type does
	 * nothing.
	 */
	@Override
	protected void execute(@NonNull RequestParams params) {
		if (params instanceof QQImageShareRequest) {
			shareImage((QQImageShareRequest) params);
		} else if (params instanceof QQShareRequest) {
			shareToQQ((QQShareRequest) params);
		} else if (params instanceof QzoneShareRequest) {
			shareToQzone((QzoneShareRequest) params);
		}
	}

	private void shareImage(QQImageShareRequest request) {
		// A missing image path is reported as -1004 on the request's channel, and the SDK is never
		// called.
		if (TextUtils.isEmpty(request.imagePath)) {
			notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004), request.listener,
					request.shareType);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_REQ_TYPE, TYPE_IMAGE);
		bundle.putString(KEY_IMAGE_LOCAL_URL, request.imagePath);
		// The Qzone flag is also forced when sharing to channel 2. For example, shareType 2 with
		// flag false still sets cflag.
		putFlag(bundle, request.flag || request.shareType == 2);
		share(request, request.getRequestCode(), bundle, request.shareType, false);
	}

	private void shareToQQ(QQShareRequest request) {
		// Both the target url and the title are required. If either is empty, -1004 is reported
		// with no SDK call.
		if (TextUtils.isEmpty(request.targetUrl) || TextUtils.isEmpty(request.title)) {
			notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004), request.listener,
					request.shareType);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_REQ_TYPE, TYPE_DEFAULT);
		bundle.putString(KEY_TITLE, request.title);
		bundle.putString(KEY_SUMMARY, request.summary);
		bundle.putString(KEY_TARGET_URL, request.targetUrl);
		if (!TextUtils.isEmpty(request.imagePath)) {
			// A path starting with "http" is sent as a remote image url, and anything else as a
			// local file, so "/x/a.jpg" goes under imageLocalUrl.
			bundle.putString(request.imagePath.startsWith("http") ? KEY_IMAGE_URL : KEY_IMAGE_LOCAL_URL, request.imagePath);
		}
		putFlag(bundle, request.flag);
		share(request, request.getRequestCode(), bundle, request.shareType, false);
	}

	private void shareToQzone(QzoneShareRequest request) {
		if (TextUtils.isEmpty(request.targetUrl) || TextUtils.isEmpty(request.title)) {
			// The Qzone share always reports on channel 2.
			notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004), request.listener, 2);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_REQ_TYPE, TYPE_DEFAULT);
		bundle.putString(KEY_TITLE, request.title);
		bundle.putString(KEY_SUMMARY, request.summary);
		bundle.putString(KEY_TARGET_URL, request.targetUrl);
		// The list is sent under the imageUrl key. When it is null the key is left out.
		if (request.images != null) {
			bundle.putStringArrayList(KEY_IMAGE_URL, request.images);
		}
		share(request, request.getRequestCode(), bundle, 2, true);
	}

	/**
	 * The cflag key is added only when the flag is true. Otherwise it is absent rather than set to
	 * 0.
	 */
	private static void putFlag(Bundle bundle, boolean qzoneAutoOpen) {
		if (qzoneAutoOpen) {
			bundle.putInt(KEY_EXT_INT, FLAG_QZONE_AUTO_OPEN);
		}
	}

	/**
	 * Replaces currentListener, so a result for an earlier request that arrives later goes to this
	 * listener. The action is the request code, and shareChannel is the extra value passed with
	 * each result.
	 */
	private void share(final RequestParams request, final int action, Bundle bundle, final int shareChannel,
					   boolean qzone) {
		currentListener = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				notifyStatus(action, PlatformResponse.create(getActivity(), 0), request.listener, shareChannel);
			}

			@Override
			public void onError(UiError error) {
				Logger.info("QQ share error:" + error.errorCode + " " + error.errorMessage);
				// An SDK error meaning QQ is not installed maps to -1006; every other error maps
				// to -1011.
				notifyStatus(action, new PlatformResponse(error.errorCode == Tencent.ERROR_QQ_NOT_INSTALLED ? -1006 : -1011,
						error.errorMessage), request.listener, shareChannel);
			}

			@Override
			public void onCancel() {
				notifyCancel(action, request.listener);
			}
		};
		// This status goes to the listener before the SDK is launched, so listeners see -1001
		// first and the final result afterwards.
		notifyStatus(action, new PlatformResponse(-1001, ""), request.listener, shareChannel);
		if (qzone) {
			tencent.shareToQzone(getActivity(), bundle, currentListener);
		} else {
			tencent.shareToQQ(getActivity(), bundle, currentListener);
		}
	}

	@Override
	public void handleStatus(int state) {
	}

	@Override
	public boolean isLoggedIn() {
		return isContextValid() && TencentTokenHelper.isTokenValid(getActivity());
	}

	/**
	 * With no pending listener, for example after clearSession, the result is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (currentListener != null) {
			Tencent.onActivityResultData(requestCode, resultCode, data, currentListener);
		}
	}

	/** 释放当前请求的回调（登录令牌保留在 TencentTokenHelper 中） */
	@Override
	public void clearSession() {
		currentListener = null;
	}

	/** 分享的公共参数：分享不需要先登录 */
	private abstract static class ShareRequest extends RequestParams {
		/** 为 true 时分享后直接打开 QQ 空间 */
		public boolean flag = false;

		{
			needsAuthorization = false;
		}
	}

	/** 分享图片，shareType 1 为 QQ 好友，2 为 QQ 空间 */
	public static class QQImageShareRequest extends ShareRequest {
		public String imagePath;
		/**
		 * Defaults to channel 1. Setting it to 2 also turns on the Qzone flag in shareImage.
		 */
		public int shareType = 1;

		@Override
		protected int getRequestCode() {
			return 1010;
		}
	}

	/** 分享图文链接到 QQ 好友 */
	public static class QQShareRequest extends ShareRequest {
		public String imagePath;
		public String targetUrl;
		public String summary;
		/**
		 * This value is passed through only as the reported channel; the share itself always goes
		 * through shareToQQ.
		 */
		public int shareType = 1;

		@Override
		protected int getRequestCode() {
			return 1009;
		}
	}

	/** 分享图文链接到 QQ 空间 */
	public static class QzoneShareRequest extends ShareRequest {
		/**
		 * Passed to the SDK as given, and left out when null.
		 */
		public ArrayList<String> images;
		public String targetUrl;
		public String summary;

		@Override
		protected int getRequestCode() {
			return 1008;
		}
	}
}
