/*
 * Holds the timeouts used during upload: connect and response timeouts for the upload cloud, plus
 * connect, read and write timeouts for fetching a token. Values start at the class constants or
 * TimeoutDefaults; anyone may read them, but the setters are package-private so only code in this
 * package can change them. Instances come only from GlobalConfigHolder because the constructor is
 * private.
 */
package com.renvozo.mtuploader;

import com.renvozo.http.config.TimeoutDefaults;

import java.io.Serializable;

public class GlobalConfig implements Serializable {

	//上传过程中连接上传云的超时时间
	public static final int UPLOAD_CLOUD_CONNECT_TIMEOUT = 10;
	//上传过程中连接上传云后读取响应的超时时间
	public static final int UPLOAD_CLOUD_RESPONSE_TIMEOUT = 60;

	private int uploadCloudConnectTimeout = UPLOAD_CLOUD_CONNECT_TIMEOUT;
	private int uploadCloudResponseTimeout = UPLOAD_CLOUD_RESPONSE_TIMEOUT;

	/**
	 * Token timeouts take their defaults from the shared HTTP TimeoutDefaults, not from the
	 * upload-cloud constants above.
	 */
	private long tokenConnectTimeOut = TimeoutDefaults.CONNECT_TIMEOUT;
	private long tokenSocketReadTimeOut= TimeoutDefaults.SOCKET_READ_TIMEOUT;
	private long tokenSocketWriteTimeOut = TimeoutDefaults.SOCKET_WRITE_TIMEOUT;

	private GlobalConfig() {

	}

	/**
	 * No range check: zero or negative values are stored as given.
	 */
	void setUploadCloudConnectTimeout(final int connectTimeout) {
		uploadCloudConnectTimeout = connectTimeout;
	}

	/**
	 * 获取上传过程中连接上传云的超时时间.<br/>
	 * 默认值为{@link #UPLOAD_CLOUD_CONNECT_TIMEOUT}
	 */
	public int getUploadCloudConnectTimeout() {
		return uploadCloudConnectTimeout;
	}

	void setUploadCloudResponseTimeout(final int responseTimeout) {
		uploadCloudResponseTimeout = responseTimeout;
	}

	/**
	 * 获取上传过程中连接上传云后读取响应的超时时间.<br/>
	 * 默认值为{@link #UPLOAD_CLOUD_RESPONSE_TIMEOUT}
	 */
	public int getUploadCloudResponseTimeout() {
		return uploadCloudResponseTimeout;
	}

	/**
	 * 获取获取token时连接超时的时间,默认{@link TimeoutDefaults#CONNECT_TIMEOUT}
	 * */
	public long getTokenConnectTimeOut()
	{
		return tokenConnectTimeOut;
	}

	void setTokenConnectTimeOut(long tokenConnectTimeOut)
	{
		this.tokenConnectTimeOut = tokenConnectTimeOut;
	}

	/**
	 * 获取获取token时读取服务器响应数据的超时时间,默认{@link TimeoutDefaults#SOCKET_READ_TIMEOUT}
	 * */
	public long getTokenSocketReadTimeOut()
	{
		return tokenSocketReadTimeOut;
	}

	void setTokenSocketReadTimeOut(long tokenSocketReadTimeOut)
	{
		this.tokenSocketReadTimeOut = tokenSocketReadTimeOut;
	}

	/**
	 * 获取获取token时写入请求数据的超时时间,默认{@link TimeoutDefaults#SOCKET_WRITE_TIMEOUT}
	 * */
	public long getTokenSocketWriteTimeOut()
	{
		return tokenSocketWriteTimeOut;
	}

	void setTokenSocketWriteTimeOut(long tokenSocketWriteTimeOut)
	{
		this.tokenSocketWriteTimeOut = tokenSocketWriteTimeOut;
	}

	/**
	 * Each holder creates and keeps its own GlobalConfig, so callers that must see the same
	 * settings have to share one holder instance.
	 */
	public static class GlobalConfigHolder {
		private GlobalConfig config = new GlobalConfig();

		public GlobalConfig getConfig() {
			return config;
		}
	}
}
