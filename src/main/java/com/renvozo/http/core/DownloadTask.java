/*
 * Describes one HTTP request as a url, ordered headers and ordered form parameters. buildRequest
 * turns it into an OkHttp request, sending a form POST when any parameter is present and a GET
 * otherwise. HttpClient.newCall stores the created Call back into the task, and only after that do
 * cancel() and isCanceled() have anything to act on.
 */
package com.renvozo.http.core;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * One request of {@link HttpClient}: url, headers and form parameters. With parameters the request
 * is a form POST, without them a GET.
 */
public class DownloadTask {

    private String url;
    /**
     * Both maps keep insertion order. Putting a key again replaces its value but keeps the key's
     * original position.
     */
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
    private Context context;
    /**
     * This is written when HttpClient creates the call and may be read from other threads, so it
     * is volatile.
     */
    private volatile Call call;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addHeader(String key, String value) {
        if (key != null) {
            // A null key is dropped. A null value is stored as "", so the builders below never
            // receive null.
            headers.put(key, value == null ? "" : value);
        }
    }

    public void addParam(String key, String value) {
        if (key != null) {
            params.put(key, value == null ? "" : value);
        }
    }

    /**
     * Returns the live map, so changes made by the caller show up in the next buildRequest.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The task's context, else the application's.
     */
    public Context getContext() {
        return context != null ? context : BaseApplication.getApp();
    }

    void setCall(Call call) {
        this.call = call;
    }

    public void cancel() {
        // The call is read once into a local so the null check and the cancel act on the same
        // call. Before a call exists, this does nothing.
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    public boolean isCanceled() {
        Call c = call;
        return c != null && c.isCanceled();
    }

    Request buildRequest() {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        // With no parameters the builder keeps its default GET method. Any parameter switches the
        // request to a form-encoded POST.
        if (!params.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            builder.post(form.build());
        }
        return builder.build();
    }
}
