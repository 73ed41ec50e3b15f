/*
 * Reports the request URL to an optional listener, together with the remote IP address and port of
 * the connection the request travels over. The address is read from the chain's connection before
 * proceeding. The listener is called only after the response returns, so a call that throws
 * produces no report.
 */
package com.renvozo.download.interceptor;

import com.renvozo.download.base.DownloadEventListener;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetSocketAddress;

public class ConnectionInfoInterceptor implements Interceptor {

    private DownloadEventListener listener;

    @Override
    public Response intercept(Chain chain) throws IOException {
        String url = null;
        Request request = chain.request();
        if (request != null && request.url() != null) {
            url = request.url().toString();
        }

        // OkHttp hands a non-null connection only to network interceptors, so this class must be
        // registered as one.
        InetSocketAddress sa = chain.connection().route().socketAddress();

        Response response = chain.proceed(request);
        if (listener != null) {
            listener.onConnect(url, sa.getAddress(), sa.getPort());
        }
        return response;
    }
}
