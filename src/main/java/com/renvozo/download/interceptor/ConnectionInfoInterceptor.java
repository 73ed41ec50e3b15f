package com.renvozo.download.interceptor;

import com.renvozo.download.base.DownloadEventListener;

import e.ab;
import e.ad;
import e.v;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Reports url, remote address and port to the listener once the response returns; nothing is
 * reported when the call throws.
 */
public class ConnectionInfoInterceptor implements v {

    private DownloadEventListener listener;

    @Override
    public ad intercept(a_2 chain) throws IOException {
        String url = null;
        ab request = chain.a();
        if (request != null && request.a() != null) {
            url = request.a().toString();
        }

        InetSocketAddress sa = chain.b().a().c();

        ad response = chain.a(request);
        if (listener != null) {
            listener.onConnect(url, sa.getAddress(), sa.getPort());
        }
        return response;
    }
}
