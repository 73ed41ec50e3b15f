/*
 * Keeps the Android resource ids of the strings the Weibo platform shows, so other code refers to
 * them through these constants.
 */
package com.renvozo.libmtsns.SinaWeibo;

/**
 * 新浪微博平台用到的资源（保存的是 R 中的资源 id）。
 */
public final class SinaResources {
	public static final class Strings {
		/** 未安装微博客户端 */
		public static final int share_uninstalled_sina = R.string.share_uninstalled_sina;
		/** 分享失败 */
		public static final int share_fail = R.string.share_fail;
		/** 登录成功 */
		public static final int login_success = R.string.login_success;
	}
}
