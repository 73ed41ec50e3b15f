/*
 * Declares the GET and POST contract the SDK uses and the HttpResponse value it returns. The
 * response fields are package-private, so implementations in this package, such as
 * DefaultHttpClient, fill them and callers read them through the getters.
 */
package com.renvozo.library.analytics.sdk.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * HTTP 请求客户端
 */
public abstract class HttpClient {

    public abstract HttpResponse get(@NonNull String uri);

    public abstract HttpResponse post(@NonNull String uri, @Nullable byte[] bytes);

    public static class HttpResponse {
        /**
         * code is the HTTP status; DefaultHttpClient leaves it at -1 when no response arrived.
         * status is the SDK's own outcome, 0 or 2 there.
         */
        int code;
        int status;
        boolean successful;
        byte[] body;

        public int getStatus() {
            return status;
        }

        public int getCode() {
            return code;
        }

        public byte[] getBody() {
            return body;
        }

        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public String toString() {
            // Prints the body as a byte list, e.g. [72, 105], and leaves out status and
            // successful.
            return "HttpResponse{" +
                    "code=" + code +
                    ", body=" + Arrays.toString(body) +
                    '}';
        }
    }
}
