/*
 * Base class for a social platform. It holds the Activity weakly, a lazily loaded PlatformConfig
 * and a default PlatformListener. login routes each request through the isLoggedIn and
 * ensureAuthorized checks before calling the subclass's execute. The notify and send helpers post
 * callbacks to the UI thread only while the Activity is alive and not finishing, and drop them
 * otherwise. The notify helpers prefer a per-call listener and fall back to the platform listener.
 */
package com.renvozo.libmtsns.framwork.platform;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.libmtsns.framwork.parser.Logger;

import java.lang.ref.WeakReference;

/**
 * SNS平台基类
 */
public abstract class Platform {

	/** 要操作的相关参数 */
	public abstract static class RequestParams {
		/**
		 * When true, login checks isLoggedIn before executing; subclasses can clear it for
		 * requests that work without authorization.
		 */
		protected boolean needsAuthorization = true;
		/** 未登录时是否先进行授权，授权完成后再继续执行请求 */
		public boolean waitForAuthorization = false;
		public PlatformListener listener = null;
		/** 描述信息 */
		public String description;
		/** 標題 */
		public String title;

		protected RequestParams() {
		}

		/** 获取请求码 */
		protected abstract int getRequestCode();
	}

	/**
	 * Weak so that a Platform kept past the Activity's life does not keep the Activity from being
	 * collected.
	 */
	private WeakReference<Activity> activityRef; // 当前平台的上下文环境
	private PlatformConfig config; // 平台基础信息类
	private PlatformListener listener; // 平台参数回调监听器

	/** 构造器 */
	protected Platform(Activity activity) {
		setActivity(activity);
	}

	/** 认证 */
	public void authorize() {
		// Passes a null callback, so ensureAuthorized implementations must accept null.
		ensureAuthorized(null);
	}

	/** 根据状态码生成结果信息 */
	protected abstract PlatformResponse buildError(int state);

	/** 执行请求 */
	protected abstract void execute(@NonNull final RequestParams params);

	/** 处理状态码 */
	public abstract void handleStatus(int state);

	/** 返回授权状态 */
	public abstract boolean isLoggedIn();

	/**
	 * 授权方法
	 * 
	 * @param callback 授权回调
	 */
	protected abstract void ensureAuthorized(final Callback callback);

	/** 处理当前平台的所有请求的返回信息 */
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * 通知进度
	 * 
	 * @param action action
	 * @param progress progress
	 * @param listener listener
	 */
	protected void notifyProgress(final int action, final int progress, final PlatformListener listener) {
		// A finishing or collected Activity drops the notification silently, since runOnUiThread
		// needs a live Activity.
		Activity activity = getActiveActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PlatformListener l;
				if (listener != null) {
					l = listener;
				}
				else if (Platform.this.listener != null) {
					l = Platform.this.listener;
				}
				else {
					return;
				}
				l.onActionProgress(Platform.this, action, progress);
			}
		});
	}

	/**
	 * 在主线程中通知状态
	 * 
	 * @param action action
	 * @param data data
	 * @param listener listener
	 */
	protected void notifyStatus(final int action, final PlatformResponse data, final PlatformListener listener, final Object... objects) {
		// Uses the same listener choice as notifyProgress: per-call listener first, then the
		// platform listener, otherwise nothing is delivered.
		Activity activity = getActiveActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlatformListener l;
				if (listener != null) {
					l = listener;
				}
				else if (Platform.this.listener != null) {
					l = Platform.this.listener;
				}
				else {
					return;
				}
				l.onStatus(Platform.this, action, data, objects);
			}
		});
	}

	/**
	 * 在主线程中通知平台监听器状态
	 * 
	 * @param action action
	 * @param data data
	 * @param objects objects
	 */
	public void sendStatus(final int action, final PlatformResponse data, final Object... objects) {
		// Unlike notifyStatus, this only ever reaches the platform-level listener.
		Activity activity = getActiveActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Platform.this.listener != null) {
					Platform.this.listener.onStatus(Platform.this, action, data, objects);
				}
			}
		});
	}

	/**
	 * 通知取消
	 * 
	 * @param action action
	 * @param listener listener
	 */
	protected void notifyCancel(final int action, final PlatformListener listener) {
		Activity activity = getActiveActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PlatformListener l;
				if (listener != null) {
					l = listener;
				}
				else if (Platform.this.listener != null) {
					l = Platform.this.listener;
				}
				else {
					return;
				}
				l.onCancel(Platform.this, action);
			}
		});
	}

	/** 设置平台上下文环境 */
	public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	/** 处理平台SDK回调时传递回来的数据 */
	public void handleIntent(Intent data) {

	}

	/** 设置平台的回调监听器 */
	public void setListener(PlatformListener listener) {
		this.listener = listener;
	}

	/** 重置当前平台的会话信息 */
	public void reset() {
		clearSession();
	}

	/** 登录方法 */
	public void login(final RequestParams params) {
		// Both a null params object and a finished Activity end the call with only a log entry; no
		// listener is told.
		if (null == params || !isContextValid()) {
			Logger.error("Input params is null,Please check params availability!");
			return;
		}
		// 授权
		if (params.needsAuthorization && !isLoggedIn()) {
			// 是否先授权再继续执行请求
			if (params.waitForAuthorization) {
				ensureAuthorized(new Callback() {
					@Override
					public void run() {
						// Rechecked because authorization can finish after the Activity has been
						// closed.
						if (!isContextValid()) return;
						execute(params);
					}
				});
			}
			else {
				PlatformListener listener = this.listener;
				Activity activity = getActiveActivity();
				// This status goes to the platform listener directly on the calling thread, not
				// through runOnUiThread.
				if (listener != null && activity != null) listener.onStatus(this, 65537, PlatformResponse.create(activity, -1003));
			}
		}
		else {
			// Reached when authorization is not needed or the user is already logged in.
			execute(params);
		}
	}

	/** 取消授权 */
	public abstract void clearSession();

	/**
	 * 在主线程中通知取消
	 * 
	 * @param action 结束时标识
	 */
	public void cancelListener(final int action) {
		Activity activity = getActiveActivity();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (Platform.this.listener != null) {
					Platform.this.listener.onCancel(Platform.this, action);
				}
			}
		});
	}

	/** 设置平台的相关请求范围 */
	public int[] getScopes() {
		return null;
	}

	/** 获取上下文环境(Activity) */
	public Activity getActivity() {
		// May return an Activity that is finishing; use getActiveActivity when a usable one is
		// required.
		if (activityRef != null) return activityRef.get();
		return null;
	}

	/** 获取当前上下文环境，为空或已结束时返回null */
	@Nullable
	public Activity getActiveActivity() {
		if (activityRef != null) {
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) return activity;
		}
		return null;
	}
	
	protected PlatformConfig getConfig() {
		if (config == null) {
			// Cached after the first non-null result; a null result is looked up again on the next
			// call.
			config = PlatformFactory.getConfig(getActivity(), getClass());
		}
		return config;
	}
	
	/**
	 * 上下文状态是否正常（有效）
	 *
	 */
	public boolean isContextValid() {
		if (getActiveActivity() != null) return true;
		Logger.error("Platform context error.Please check context availability");
		return false;
	}

	/** 认证成功后的回调 */
	public interface Callback {
		void run();
	}
}
