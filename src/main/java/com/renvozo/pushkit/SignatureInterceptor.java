/*
 * Signs outgoing OkHttp requests by appending sig, sig_time and sig_version parameters.
 * computeSignParams gathers the query values and, for POST form bodies, the form values, then
 * passes them with the URL path and the app id prefix to SigEntity.generatorSig. intercept then
 * adds the three results to the query of GET requests or to a rebuilt form of POST requests. Other
 * methods and body types pass through unchanged, as does any request whose signing fails.
 */
package com.renvozo.pushkit;

import android.content.Context;

import com.renvozo.secret.SigEntity;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import java.io.IOException;
import java.util.Iterator;

public class SignatureInterceptor implements Interceptor {
    private String[] computeSignParams(final Request request) {
        if (request == null) {
            return null;
        }
        // With HTTP signing switched off in PushConfig, the fixed triple false, 0, 0 is still
        // returned, so intercept appends it like a real signature.
        if (!PushConfig.getInstance().isUseHttpSig()) {
            return new String[]{"false", "0", "0"};
        }
        String method = request.method();
        HttpUrl httpUrl = request.url();
        Iterator<String> iterator = httpUrl.queryParameterNames().iterator();
        int len = httpUrl.querySize();
        RequestBody body = request.body();
        // Form values are signed only for POST bodies of type FormBody.
        int len2 = ("POST".equals(method) && body instanceof FormBody) ?
                ((FormBody) body).size() : 0;

        // Order matters for the signature: values from httpUrl in iteration order first, then form
        // values by index.
        String[] values = new String[len + len2];
        int index = 0;
        while (iterator.hasNext()) {
            values[index++] = httpUrl.queryParameter(iterator.next());
        }
        if (len2 > 0) {
            FormBody formBody = (FormBody) request.body();
            for (int i = 0; i < len2; i++) {
                values[index++] = formBody.value(i);
            }
        }
        // The path is signed without its leading slash: /v1/token becomes v1/token.
        String url = httpUrl.encodedPath();
        if (url.startsWith("/")) {
            url = url.substring(1);
        }
        final SigEntity entity;
        try {
            final Context context = PushKitManager.getAppContext();
            entity = SigEntity.generatorSig(url, values,
                    PushKitHelper.getAppIdPrefix(context), context);
        } catch (Throwable e) {
            PushKitHelper.getLogger().log("pushInterceptor errors.", e);
            // Any signing error is logged and yields null, which makes intercept send the request
            // unsigned.
            return null;
        }
        return new String[]{entity.sig, entity.sigTime, entity.sigVersion};
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        String[] values = this.computeSignParams(request);
        // The signature covers the request as it was before the sig fields are added, so these
        // fields are not part of their own input.
        if ((values != null && values.length == 3)) {
            String method = request.method();
            if ("GET".equals(method)) {
                HttpUrl url = request.url();
                HttpUrl signedUrl = url.newBuilder().addEncodedQueryParameter("sig", values[0])
                        .addEncodedQueryParameter("sig_time", values[1])
                        .addEncodedQueryParameter("sig_version", values[2])
                        .build();
                requestBuilder.url(signedUrl);
            } else if ("POST".equals(method) && request.body() instanceof FormBody) {
                // A FormBody cannot be changed, so the original pairs are copied in order into a
                // new builder and the three fields are appended after them.
                FormBody.Builder formBuilderNew = new FormBody.Builder();
                FormBody formBodyOld = (FormBody) request.body();
                int len = formBodyOld.size();
                for (int i = 0; i < len; i++) {
                    formBuilderNew.add(formBodyOld.name(i), formBodyOld.value(i));
                }
                formBuilderNew.add("sig", values[0])
                        .add("sig_time", values[1])
                        .add("sig_version", values[2]);
                requestBuilder.post(formBuilderNew.build());
            }
        }
        return chain.proceed(requestBuilder.build());
    }
}
