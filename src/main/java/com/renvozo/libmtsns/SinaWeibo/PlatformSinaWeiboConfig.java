/*
 * Weibo platform settings layered on PlatformConfig: the redirect url for authorization, an
 * optional scope and a user-info interval in milliseconds.
 */
package com.renvozo.libmtsns.SinaWeibo;

import com.renvozo.libmtsns.framwork.platform.PlatformConfig;

/**
 * 新浪微博平台配置（配置文件中的 SinaWeibo 节点）。
 */
public class PlatformSinaWeiboConfig extends PlatformConfig {
	/** 授权回调地址 */
	private String rediretUrl;
	/** 授权范围，为空时使用平台的默认范围 */
	private String scope;
	/** 用户资料的缓存时间（毫秒） */
	private long userInterval = 24L * 60 * 60 * 1000;

	public String getRediretUrl() {
		return rediretUrl;
	}

	public void setRediretUrl(String rediretUrl) {
		this.rediretUrl = rediretUrl;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public long getUserInterval() {
		return userInterval;
	}

	public void setUserInterval(long userInterval) {
		this.userInterval = userInterval;
	}
}
