package com.renvozo.download.interceptor;

import com.renvozo.download.base.DownloadEventListener;

import e.ab;
import e.ad;
import e.v;

import java.io.IOException;

/**
 * Elapsed time in milliseconds, e.g. 1,500,000 ns gives 1.5, goes to onProgress after success and
 * failure; on failure onError comes first and the exception is rethrown.
 */
public class RequestTimingInterceptor implements v {

    private DownloadEventListener listener;

    @Override
    public ad intercept(a_2 chain) throws IOException {
        Exception ex = null;

        String url = null;
        long t1 = System.nanoTime();
        ab request = null;
        try {
            request = chain.a();
            return chain.a(request);
        } catch (Exception e) {
            ex = e;
            if (listener != null) {
                if (request != null && request.a() != null) {
                    url = request.a().toString();
                }

                listener.onError(url, ex);
            }

            throw e;
        } finally {
            long t2 = System.nanoTime();
            if (listener != null) {
                if (request != null && request.a() != null) {
                    url = request.a().toString();
                }

                listener.onProgress(url, (float) ((t2 - t1) / (1.0e6d)));
            }
        }
    }
}
