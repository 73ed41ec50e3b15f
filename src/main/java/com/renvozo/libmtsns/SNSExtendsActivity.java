/*
 * Base activity that subclasses extend to receive login and share callbacks from one SNS platform.
 * onCreate asks the subclass for a platform class, builds the platform through PlatformFactory,
 * and attaches one listener that turns platform events into the abstract hooks below.
 * onActivityResult forwards results to the platform, and onDestroy passes it action 65536. The
 * platform is only set in onCreate, so the forwarding methods rely on onCreate having run first.
 */
package com.renvozo.libmtsns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.platform.PlatformListener;

/**
 * 
 * 需要此Activity以为获取分享回调的子类请实现的抽象类
 *
 */
public abstract class SNSExtendsActivity extends FragmentActivity {

	private Platform platform;
	private PlatformListener listener;

	{
		// Created in an instance initializer, so the listener already exists when initPlatform
		// attaches it during onCreate.
		listener = new PlatformListener() {

			@Override
			public void onActionProgress(Platform platform, int progress, int max) {
				// 上传进度
				SNSExtendsActivity.this.onProgress(progress, max);
			}

			// Only cancels of action 65537 reach a hook; a cancelled share produces no callback
			// here.
			@Override
			public void onCancel(Platform platform, int action) {
				// 65537: 登录
				if (action == 65537) {
					onLoginCancel();
				}
			}

			@Override
			public void onStatus(Platform paramPlatform, int action, PlatformResponse response, Object... args) {
				// Action 65537 takes the login path. Every other action is treated as a share, and
				// the action number is passed on to the share hooks.
				if (action == 65537) {
					// 登录
					switch (response.getCode()) {
					case 0:
						onLoginSuccess();
						break;
					case -1003:
						onDone();
						break;
					default:
						onError(response);
						break;
					}
				} else {
					// 分享
					int code = response.getCode();
					if (code == 0) {
						onSuccess(action, args);
					} else if (code == -1002) {
						onDone();
						return;
					} else if (code != -1001) {// 其他分享回调错误
						onFailure(action, response);
					}
				}
			}
		};
	}

	private void initPlatform() {
		Class<?> cls = getPlatformClass();
		// A null class is rejected before the factory call, so a subclass that returns null fails
		// during onCreate.
		if (cls == null) {
			throw new RuntimeException("Use SNSExtendsActivity must choose a SNS Platfrom");// 必须制定一个SNSPlatform
		}
		platform = PlatformFactory.create(this, cls);
		platform.setListener(listener);
	}

	// 必须实现
	protected abstract Class<?> getPlatformClass();

	// 分享上传进度方法
	protected abstract void onProgress(int progress, int max);

	// 分享失败
	protected abstract void onFailure(int action, PlatformResponse response);

	// 分享成功
	protected abstract void onSuccess(int action, Object... args);

	// 登录出错
	protected abstract void onError(PlatformResponse response);

	// 分享或登录结束
	protected abstract void onDone();

	// 登录成功
	protected abstract void onLoginSuccess();

	// 取消登录
	protected abstract void onLoginCancel();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		platform.onActivityResult(requestCode, resultCode, result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPlatform();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		platform.handleStatus(65536);
	}

}
