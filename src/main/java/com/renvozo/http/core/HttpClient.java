package com.renvozo.http.core;

import com.renvozo.download.base.BaseCallback;
import com.renvozo.download.callback.FileDownloadCallback;
import com.renvozo.download.interceptor.BreakpointResumeInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * HTTP client of the download library (OkHttp): synchronous and asynchronous requests, and file
 * downloads that resume from what an earlier download of the same url wrote.
 */
public class HttpClient {

    /* header that asks BreakpointResumeInterceptor to set the Range of a download */
    private static final String REWRITE_FOR_BREAKPOINT_RESUME_HEADER = "RFBP";

    private static volatile HttpClient instance;

    private final BreakpointResumeInterceptor breakpointInterceptor = new BreakpointResumeInterceptor();
    private volatile OkHttpClient client;

    private HttpClient() {
        client = buildClient(new HttpConfig());
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    private OkHttpClient buildClient(HttpConfig config) {
        return new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .addInterceptor(breakpointInterceptor)
                .build();
    }

    /**
     * Later requests use the timeouts of this config.
     */
    public void applyConfig(HttpConfig config) {
        if (config != null) {
            client = buildClient(config);
        }
    }

    private Call newCall(OkHttpClient okHttpClient, DownloadTask task) {
        Call call = okHttpClient.newCall(task.buildRequest());
        task.setCall(call);
        return call;
    }

    /**
     * Runs the task on the calling thread and returns its response.
     */
    public DownloadResponse execute(DownloadTask task) throws IOException {
        Response response = newCall(client, task).execute();
        return new DownloadResponse(task, response);
    }

    /**
     * Runs the task on the calling thread and hands the result to the callback.
     */
    public void execute(DownloadTask task, BaseCallback callback) {
        execute(task, callback, null);
    }

    /**
     * Runs the task on the calling thread with the given timeouts (null: the client's) and hands
     * the result to the callback.
     */
    public void execute(DownloadTask task, BaseCallback callback, HttpConfig config) {
        callback.setCall(task);
        OkHttpClient okHttpClient = config == null ? client : buildClient(config);
        Response response;
        try {
            response = newCall(okHttpClient, task).execute();
        } catch (IOException e) {
            callback.onFailure2(task, e);
            return;
        }
        callback.onResponse2(new DownloadResponse(task, response));
    }

    /**
     * Runs the task on OkHttp's dispatcher and hands the result to the callback.
     */
    public void enqueue(DownloadTask task, BaseCallback callback) {
        callback.setCall(task);
        newCall(client, task).enqueue(callback.getCallback());
    }

    /**
     * Downloads the task's url into the callback's file on OkHttp's dispatcher. A partial file that
     * matches the record of an earlier download of the same url is continued with a Range request;
     * any other file at that path is deleted first (BreakpointResumeInterceptor).
     */
    public void download(DownloadTask task, FileDownloadCallback callback) {
        breakpointInterceptor.putTask(task, callback.getFilePath());
        task.addHeader(REWRITE_FOR_BREAKPOINT_RESUME_HEADER, "1");
        enqueue(task, callback);
    }
}
