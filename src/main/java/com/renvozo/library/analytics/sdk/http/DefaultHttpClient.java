/*
 * Implements HttpClient over an OkHttp client supplied by the caller. get and post build a request
 * and pass it to execute. execute runs the call synchronously on the current thread and packs the
 * outcome into an HttpResponse. Failures never throw out of these methods; they come back as
 * status 2.
 */
package com.renvozo.library.analytics.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DefaultHttpClient extends HttpClient {
    public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private OkHttpClient client;

    public DefaultHttpClient(OkHttpClient client) {
        this.client = client;
    }

    private HttpResponse execute(Request request) {
        HttpResponse hr = new HttpResponse();
        // If the call throws before any response exists, -1 remains as the code, so callers can
        // tell that no HTTP code was received.
        hr.code = -1;
        try {
            OkHttpClient client = this.client;
            // run the call synchronously
            Response response = client.newCall(request).execute();
            // successful means a response arrived, not that it was 2xx; a 404 still gives
            // successful true, code 404 and status 0.
            hr.successful = true;
            hr.code = response.code();
            hr.status = 0;
            hr.body = response.body().bytes();
        } catch (Exception e) {
            e.printStackTrace();
            // If reading the body throws after a response arrived, the result keeps successful
            // true and the real code, but has status 2.
            hr.status = 2;
        }
        return hr;
    }

    @Override
    public HttpResponse get(@NonNull String url) {
        Request request;
        request = new Request.Builder()
                .url(url)
                .get()
                .build();
        return execute(request);
    }

    @Override
    public HttpResponse post(@NonNull String uri, @Nullable byte[] bytes) {
        RequestBody body;
        // A null payload becomes an empty array, so the POST is still sent with a zero-length
        // body.
        if (bytes == null) {
            bytes = new byte[0];
        }

        // The payload is sent as raw bytes with no content interpretation, labelled
        // application/octet-stream.
        body = RequestBody.create(OCTET_STREAM, bytes);
        Request request = new Request.Builder()
                .url(uri)
                .post(body)
                .build();
        return execute(request);
    }
}
