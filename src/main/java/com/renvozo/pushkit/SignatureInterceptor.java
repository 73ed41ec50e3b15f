package com.renvozo.pushkit;

import android.content.Context;

import com.renvozo.secret.SigEntity;

import e.ab;
import e.ac;
import e.ad;
import e.r;
import e.u;
import e.v;

import java.io.IOException;
import java.util.Iterator;

public class SignatureInterceptor implements v {
    /**
     * Returns null on a null request or a signing failure, and the request is then sent unsigned.
     * When signing is off, the placeholders "false","0","0" are still attached.
     */
    private String[] computeSignParams(final ab request) {
        if (request == null) {
            return null;
        }
        if (!PushConfig.getInstance().isUseHttpSig()) {
            return new String[]{"false", "0", "0"};
        }
        String method = request.b();
        u headers = request.a();
        Iterator<String> iterator = headers.n().iterator();
        int len = headers.m();
        ac body = request.d();
        // Form values are signed only for POST bodies of type r.
        int len2 = ("POST".equals(method) && body instanceof r) ?
                ((r) body).a() : 0;

        // Order matters for the signature: values from headers in iteration order first, then form
        // values by index.
        String[] values = new String[len + len2];
        int index = 0;
        while (iterator.hasNext()) {
            values[index++] = headers.c(iterator.next());
        }
        if (len2 > 0) {
            r formBody = (r) request.d();
            for (int i = 0; i < len2; i++) {
                values[index++] = formBody.d(i);
            }
        }
        String url = headers.i();
        // The leading slash is stripped before signing.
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
            return null;
        }
        return new String[]{entity.sig, entity.sigTime, entity.sigVersion};
    }

    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        ab request = chain.a();
        ab.a_2 compressBuilder = request.f();
        String[] values = this.computeSignParams(request);
        // Only GET and POST are changed. Other methods pass through untouched.
        if ((values != null && values.length == 3)) {
            String method = request.b();
            if ("GET".equals(method)) {
                u param = request.a();
                u newParam = param.q().b("sig", values[0])
                        .b("sig_time", values[1])
                        .b("sig_version", values[2])
                        .c();
                compressBuilder.a(newParam);
            } else if ("POST".equals(method)) {
                // The form body is rebuilt with the old fields first, then sig, sig_time and
                // sig_version appended.
                r.a_2 formBuilderNew = new r.a_2();
                r formBodyOld = (r) request.d();
                int len = formBodyOld.a();
                for (int i = 0; i < len; i++) {
                    formBuilderNew.a(formBodyOld.b(i), formBodyOld.d(i));
                }
                formBuilderNew.a("sig", values[0])
                        .a("sig_time", values[1])
                        .a("sig_version", values[2]);
                compressBuilder.a(formBuilderNew.a());
            }
        }
        return chain.a(compressBuilder.b());
    }
}
