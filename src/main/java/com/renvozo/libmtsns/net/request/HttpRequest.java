/*
 * Describes one API call: its URL, its parameters and whether it is sent as GET. Each instance
 * takes a unique id that TaskManager passes back to every callback.
 */
package com.renvozo.libmtsns.net.request;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一个平台接口请求。参数值为 java.io.File 时以 multipart 方式上传。
 */
public class HttpRequest {
	/**
	 * Shared by all instances, so ids start at 1 and never repeat within the process.
	 */
	private static final AtomicLong ids = new AtomicLong();

	private final long id = ids.incrementAndGet();
	private final String url;
	private final HashMap<String, Object> params;
	private final boolean get;

	/** POST 请求 */
	public HttpRequest(String url, HashMap<String, Object> params) {
		this(url, params, false);
	}

	public HttpRequest(String url, HashMap<String, Object> params, boolean get) {
		this.url = url;
		// A null map becomes empty, so request building can iterate without null checks.
		this.params = params == null ? new HashMap<String, Object>() : params;
		this.get = get;
	}

	public long getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public HashMap<String, Object> getParams() {
		return params;
	}

	public boolean isGet() {
		return get;
	}
}
