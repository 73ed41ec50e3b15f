package com.renvozo.library.analytics.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.a.a.a.a.a.a_2;

import e.ab;
import e.ac;
import e.ad;
import e.w;
import e.y;

public class DefaultHttpClient extends HttpClient {
    public static final w OCTET_STREAM = w.a("application/octet-stream");

    private y client;

    public DefaultHttpClient(y client) {
        this.client = client;
    }

    /**
     * Never throws. Failures are reported through status 2 with code -1 and a null body.
     */
    private HttpResponse execute(ab request) {
        HttpResponse hr = new HttpResponse();
        hr.code = -1;
        try {
            y client = this.client;
            // run the call synchronously
            ad response = client.a(request).b();
            hr.successful = true;
            hr.code = response.b();
            hr.status = 0;
            hr.body = response.g().d();
        } catch (Exception e) {
            a_2.a(e);
            hr.status = 2;
        }
        return hr;
    }

    @Override
    public HttpResponse get(@NonNull String url) {
        ab request;
        request = new ab.a_2()
                .a(url)
                .a()
                .b();
        return execute(request);
    }

    @Override
    public HttpResponse post(@NonNull String uri, @Nullable byte[] bytes) {
        ac body;
        // A null payload is sent as an empty octet-stream body rather than omitted.
        if (bytes == null) {
            bytes = new byte[0];
        }

        body = ac.create(OCTET_STREAM, bytes);
        ab request = new ab.a_2()
                .a(uri)
                .a(body)
                .b();
        return execute(request);
    }
}
