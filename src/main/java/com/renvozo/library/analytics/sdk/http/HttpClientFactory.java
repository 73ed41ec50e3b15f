/*
 * Hands out DefaultHttpClient wrappers around one process-wide OkHttpClient that is built on first
 * use, so every wrapper shares its timeouts and connection pool. Both create overloads ignore
 * their argument and return a new wrapper over that same client. createSslContext builds a TLS
 * context from a single trust manager and returns null if setup fails.
 */
package com.renvozo.library.analytics.sdk.http;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;

import okhttp3.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpClientFactory {

    /**
     * Assigned only inside the lock in getClient, and never reset once built.
     */
    private static OkHttpClient client;

    public static HttpClient create(AnalyticsSdk sdk) {
        return new DefaultHttpClient(getClient());
    }

    public static HttpClient create(@NonNull String host) {
        return new DefaultHttpClient(getClient());
    }

    public static OkHttpClient getClient() {
        // This is the fast path without locking. The second check inside the lock stops two
        // threads that both saw null from each building a client.
        if (client != null) {
            return client;
        }

        synchronized (HttpClientFactory.class) {
            if (client != null) {
                return client;
            }

            // connect, read and write timeouts, then retry on connection failure
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                    .readTimeout(10000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true);

            client = builder.build();
        }
        return client;
    }

    static SSLContext createSslContext(TrustManager manager) {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLS");
            // A null key-manager array means the context offers no client certificate.
            ctx.init(null, new TrustManager[]{manager}, new SecureRandom());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // On failure ctx may still be null, or may be an uninitialised context if only init
            // threw.
            e.printStackTrace();
        }
        return ctx;
    }
}
