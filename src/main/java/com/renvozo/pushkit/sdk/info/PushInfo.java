/*
 * Carries a parsed push message. Its isLightPush check decides whether the receiver hands the
 * message to light-push handling or to its own notification callbacks.
 */
package com.renvozo.pushkit.sdk.info;

import android.text.TextUtils;

import com.renvozo.pushkit.sdk.MeituPush;

import java.io.Serializable;

public class PushInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = -4867779046804605439L;
	public String id;
	public String taskType;
	public String extra;
	public String uri;
	public String scheme;
	public String title;
	public String desc;
	public String payload;
	public String url;
	public String pkg;//lightPush时搭配scheme使用的目标包名
	public String attachment;
	public String sound;
	public String sdk_uri;
	public PopInfo popInfo;

	@Override
	public PushInfo clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the same popInfo instance.
		return (PushInfo) super.clone();
	}

	//scheme解析, 应用间
	public boolean isLightPush() {
		// A light push needs a scheme and a target package that differs, ignoring case, from this
		// app's package name.
		if (TextUtils.isEmpty(scheme)) {
			return false;
		}

		if (TextUtils.isEmpty(pkg)) {
			return false;//目标包名为空时无法进行应用间互推
		}

		if (pkg.equalsIgnoreCase(MeituPush.getContext().getPackageName())) {
			return false;//跳转和当前包名相同，作为应用内处理
		}

		return true;
	}

	@Override
	public String toString() {
		// When payload is set, the raw payload is returned alone; otherwise the non-empty id, uri
		// and scheme are joined.
		if (TextUtils.isEmpty(payload)) {
			return (TextUtils.isEmpty(id) ? "" : "id=" + id)
					+ (TextUtils.isEmpty(uri) ? "" : " uri=" + uri)
					+ (TextUtils.isEmpty(scheme) ? "" : " scheme=" + scheme)
					+ (TextUtils.isEmpty(payload) ? "" : " payload=" + payload);
		} else {
			return payload;
		}
	}
}
