package com.renvozo.http.core;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/**
 * The response to a {@link DownloadTask}.
 */
public class DownloadResponse {

    private final DownloadTask task;
    private final Response response;

    public DownloadResponse(DownloadTask task, Response response) {
        this.task = task;
        this.response = response;
    }

    public Response response() {
        return response;
    }

    public DownloadTask getTask() {
        return task;
    }

    /**
     * The url of the task, else that of the request.
     */
    public String getUrl() {
        if (task != null && task.getUrl() != null) {
            return task.getUrl();
        }
        return response.request().url().toString();
    }

    public int getCode() {
        return response.code();
    }

    public Map<String, List<String>> headers() {
        return response.headers().toMultimap();
    }

    /**
     * Reads the whole body as a string and closes the response.
     */
    public String getBodyString() throws IOException {
        try {
            return response.body() == null ? "" : response.body().string();
        } finally {
            response.close();
        }
    }
}
