/*
 * Measures how long each request takes to pass through the rest of the OkHttp chain and reports it
 * to an optional listener. The elapsed time goes through onProgress from the finally block, so it
 * is reported for both successful and failed calls. A failure also triggers onError before the
 * same exception is rethrown.
 */
package com.renvozo.download.interceptor;

import com.renvozo.download.base.DownloadEventListener;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class RequestTimingInterceptor implements Interceptor {

    private DownloadEventListener listener;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Exception ex = null;

        String url = null;
        long t1 = System.nanoTime();
        Request request = null;
        try {
            request = chain.request();
            return chain.proceed(request);
        } catch (Exception e) {
            ex = e;
            if (listener != null) {
                if (request != null && request.url() != null) {
                    url = request.url().toString();
                }

                listener.onError(url, ex);
            }

            throw e;
        } finally {
            long t2 = System.nanoTime();
            if (listener != null) {
                if (request != null && request.url() != null) {
                    url = request.url().toString();
                }

                // Dividing the nanosecond difference by 1e6 gives milliseconds; for example,
                // 2,500,000 ns becomes 2.5.
                listener.onProgress(url, (float) ((t2 - t1) / (1.0e6d)));
            }
        }
    }
}
