/*
 * Runs API requests through one shared OkHttp client and reports each outcome to a TaskCallback.
 * The requests run either on a pooled background thread or on the caller's thread. Requests in one
 * submission run one after another. Each Call stays in the running list from creation until it
 * finishes, so cancel can reach it by URL prefix. build turns an HttpRequest into a query-string
 * GET, a form POST, or a multipart POST when any parameter is a File.
 */
package com.renvozo.libmtsns.net.task;

import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.net.callback.TaskCallback;
import com.renvozo.libmtsns.net.request.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 执行平台接口请求。submit 在后台线程执行，submitBlocking 在调用线程执行；
 * cancel 按请求地址取消正在执行的请求（"ALL" 取消全部）。
 */
public class TaskManager {
	private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
	/**
	 * volatile so that the double-checked lock in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile TaskManager instance;

	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS)
			.build();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Guarded by its own monitor: submitBlocking adds and removes entries while cancel iterates
	 * them.
	 */
	private final List<Call> running = new ArrayList<Call>();

	public static TaskManager getInstance() {
		if (instance == null) {
			synchronized (TaskManager.class) {
				if (instance == null) instance = new TaskManager();
			}
		}
		return instance;
	}

	public void submit(final TaskCallback callback, final HttpRequest... requests) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Same flow as the blocking call, moved off the caller's thread. The cached pool
				// starts a new thread when none is idle.
				submitBlocking(callback, requests);
			}
		});
	}

	public void submitBlocking(TaskCallback callback, HttpRequest... requests) {
		for (HttpRequest request : requests) {
			Call call = client.newCall(build(request));
			synchronized (running) {
				running.add(call);
			}
			try {
				Response response = call.execute();
				ResponseBody body = response.body();
				// The body is read in full before the response is closed, because it cannot be
				// read after closing.
				String result = body == null ? null : body.string();
				response.close();
				// continue still runs the finally block, so the call leaves the running list even
				// when there is no callback.
				if (callback == null) continue;
				// 平台接口的错误信息在响应体的 error_code 中，非 2xx 的响应体同样交给 onResponse 解析
				if (result == null && !response.isSuccessful()) {
					callback.onError(request.getUrl(), request.getId(), response.code(), null);
					return;
				}
				callback.onProgress(request.getUrl(), request.getId(), 100);
				// Returning false stops the remaining requests and skips onFinish. For example,
				// with requests A and B, if A returns true and B returns false, onFinish never
				// fires.
				if (!callback.onResponse(request.getUrl(), request.getId(), result)) {
					return;
				}
			} catch (IOException e) {
				Logger.error("request " + request.getUrl() + " failed: " + e);
				if (callback != null) callback.onError(request.getUrl(), request.getId(), -1, e);
				return;
			} finally {
				synchronized (running) {
					running.remove(call);
				}
			}
		}
		// Reached only when every request got a response that the callback accepted.
		if (callback != null) callback.onFinish();
	}

	public void cancel(String url) {
		synchronized (running) {
			for (Call call : running) {
				// Matches by prefix of the full built URL, which for GET includes the query
				// string. "ALL" cancels every running call.
				if ("ALL".equals(url) || call.request().url().toString().startsWith(url)) {
					call.cancel();
				}
			}
		}
	}

	private static Request build(HttpRequest request) {
		Map<String, Object> params = request.getParams();
		if (request.isGet()) {
			// GET parameters go into the query string. Null values are skipped and all others are
			// converted with String.valueOf.
			HttpUrl.Builder url = HttpUrl.parse(request.getUrl()).newBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) url.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
			}
			return new Request.Builder().url(url.build()).get().build();
		}
		boolean multipart = false;
		// A single File value switches the whole body to multipart.
		for (Object value : params.values()) {
			if (value instanceof File) multipart = true;
		}
		RequestBody body;
		if (multipart) {
			MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof File) {
					File file = (File) value;
					// Each file part carries the file's own name and a generic binary media type.
					builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(OCTET_STREAM, file));
				} else if (value != null) {
					builder.addFormDataPart(entry.getKey(), String.valueOf(value));
				}
			}
			body = builder.build();
		} else {
			FormBody.Builder builder = new FormBody.Builder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) builder.add(entry.getKey(), String.valueOf(entry.getValue()));
			}
			body = builder.build();
		}
		return new Request.Builder().url(request.getUrl()).post(body).build();
	}
}
