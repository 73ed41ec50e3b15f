package com.renvozo.libmtsns.net.callback;

/**
 * 一组请求的回调。按顺序执行每个请求：onResponse 返回 false 或出错时停止，
 * 全部成功后调用 onFinish。
 */
public abstract class TaskCallback {

	/**
	 * @return 该请求是否成功；返回 false 时后续请求不再执行
	 */
	public abstract boolean onResponse(String reqUrl, long requestId, String result);

	/**
	 * @param errorCode HTTP 状态码，网络错误时为 -1
	 */
	public abstract void onError(String reqUrl, long requestId, int errorCode, Exception e);

	/** 进度（0-100），每个请求完成时回调 100 */
	public void onProgress(String reqUrl, long requestId, int percent) {
	}

	/** 全部请求都成功后回调 */
	public void onFinish() {
	}
}
