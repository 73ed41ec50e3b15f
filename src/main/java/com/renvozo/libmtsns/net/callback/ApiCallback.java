package com.renvozo.libmtsns.net.callback;

/**
 * 单个平台接口请求的回调（在后台线程回调）。
 */
public interface ApiCallback {

	/**
	 * @param url       请求地址
	 * @param timestamp 收到响应的时间（毫秒）
	 * @param result    响应体
	 * @return 结果是否有效
	 */
	boolean onResponse(String url, long timestamp, String result);

	/**
	 * @param statusCode HTTP 状态码，网络错误时为 -1
	 */
	void onError(String url, long timestamp, int statusCode, Exception e);
}
