/*
 * Weixin settings filled from the configuration file. Besides the inherited app key it holds the
 * app secret, the share thumbnail edge (default 96 px) and the user-info cache time (default
 * 86,400,000 ms, one day).
 */
package com.renvozo.libmtsns.Weixin;

import com.renvozo.libmtsns.framwork.platform.PlatformConfig;

/**
 * 微信平台配置（配置文件中的 Weixin 节点）。
 */
public class PlatformWeixinConfig extends PlatformConfig {
	private String appSecret;
	/** 分享缩略图边长（像素），超过 96 时按 96 取 */
	private int thumbnailSize = 96;
	/** 用户资料的缓存时间（毫秒），过期后才重新获取 */
	private long userInterval = 24L * 60 * 60 * 1000;

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public void setThumbnailSize(int thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	public long getUserInterval() {
		return userInterval;
	}

	public void setUserInterval(long userInterval) {
		this.userInterval = userInterval;
	}
}
