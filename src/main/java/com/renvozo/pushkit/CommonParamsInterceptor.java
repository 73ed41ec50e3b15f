package com.renvozo.pushkit;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import e.ab;
import e.ad;
import e.r;
import e.u;
import e.v;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Adds the shared parameters to the query of GET requests and to the body of POST requests. Other
 * methods are rebuilt unchanged.
 */
public class CommonParamsInterceptor implements v {
    /**
     * The base map is built once per instance and then reused. Values that can change between
     * requests are added in buildRequestParams.
     */
    private HashMap<String,String> commonParams;
    private String lastLoggedParams;

    public static String getCountry(ad request) {
        return getParamValue(request, "country");
    }

    /**
     * Returns the first value whose key matches. Returns null for a null request, an empty key, a
     * method other than GET or POST, or no match. A POST body that is not an r throws
     * ClassCastException.
     */
    public static String getParamValue(ad request, String key) {
        if (request == null || request.a() == null || TextUtils.isEmpty(key)) {
            return null;
        }

        String method = request.a().b();
        if ("GET".equals(method)) {
            u url = request.a().a();
            int querySize = url.m();
            for (int i = 0; i < querySize; i++) {
                if (key.equals(url.a(i))) {
                    return url.b(i);
                }
            }
        } else if ("POST".equals(method)) {
            r body = (r) request.a().d();
            int bodySize = body.a();
            for (int i = 0; i < bodySize; i++) {
                if (key.equals(body.a(i))) {
                    return body.c(i);
                }
            }
        }
        return null;
    }

    private HashMap<String,String> buildBaseParams() {
        if (commonParams != null) {
            return commonParams;
        }
        HashMap<String,String> params = new HashMap<>();
        Context context = PushKitManager.getAppContext();

        // app id
        String appId = PushKitHelper.getAppIdPrefix(context);
        params.put("app_id", appId);

        // device id
        final String deviceId = PushKitManager.generateDeviceId(context);
        params.put("device_id", deviceId);

        // push kit sdk version
        params.put("sdk_version", "2.3.0");

        // source
        params.put("source", PushConfig.getInstance().getFlavor());

        // the device manufacturer
        params.put("manufacturer", Build.MANUFACTURER);

        // the device model
        params.put("device_model", Build.MODEL);

        // os version
        final String os_version = PushKitHelper.getSdkVersion();
        params.put("os_version", os_version);

        // os type
        final String os_type = Integer.toString(2);
        params.put("os_type", os_type);

        String version = PushRequests.getRomVersion(context, appId);
        params.put("version", version);

        // app version code
        params.put("version_code", Integer.toString(PushKitHelper.getVersionCode(context)));


        commonParams = params;
        return commonParams;
    }

    /**
     * Logs only when the parameter string differs from the last one logged, so repeated requests
     * log once. Example: a URL ending in "/bind.json" is logged as "bind.json".
     */
    private void logParamsChange(String url, String paramsCache) {
        if (TextUtils.isEmpty(paramsCache)) return;
        if (paramsCache.equals(lastLoggedParams)) return;
        lastLoggedParams = paramsCache;
        int index = url.lastIndexOf("/");
        if (index >= 0 && index+1 <url.length()) {
            url = url.substring(index+1);
        }
        PushKitHelper.getLogger().info(url+" -> "+lastLoggedParams);
    }

    public static String getLang(ad request) {
        return getParamValue(request, "lang");
    }

    private HashMap<String,String> buildRequestParams() {
        // Works on a copy so per-request keys never enter the cached base map.
        HashMap<String,String> params = new HashMap<>(buildBaseParams());
        // last bind time
        long bindLastTime = PushConfig.getInstance().getBindTokenLastTime();
        // 0 means never bound, so the key is left out. Likewise uid 0 and an empty imei or gid are
        // omitted.
        if (bindLastTime != 0) {
            params.put("last_bind", Long.toString(bindLastTime));
        }
        // lang
        String localeLang = PushKitManager.getLocale(PushKitManager.getAppContext());
        params.put("lang", localeLang);

        // Country
        String country = PushKitManager.getCountry2(PushKitManager.getAppContext());
        params.put("country", country);


        // imei
        String imei = PushConfig.getInstance().getImei();
        if (!TextUtils.isEmpty(imei)) {
            params.put("imei", imei);
        }

        // gid
        String gid = PushConfig.getInstance().getGid();
        if (!TextUtils.isEmpty(gid)) {
            params.put("gid", gid);
        }
        // uid
        long uid = PushConfig.getInstance().getUidLong();
        if (uid != 0) {
            params.put("uid", Long.toString(uid));
        }

        return params;
    }

    @Override
    public ad intercept(v.a_2 chain) throws IOException {
        ab request = chain.a();
        final ab.a_2 requestBuilder = request.f();

        HashMap<String,String> params = buildRequestParams();
        logParamsChange(request.a().i(), params.toString());
        // HashMap order is unspecified, so the order of added parameters can vary between
        // requests.
        final Iterator<String> iterator = params.keySet().iterator();

        final String method = request.b();
        if ("GET".equals(method)) {
            // modify get url
            final u.a_2 urlBuilder = request.a().q();
            while (iterator.hasNext()) {
                String key = iterator.next();
                urlBuilder.b(key, params.get(key));
            }
            requestBuilder.a(urlBuilder.c());
        } else if ("POST".equals(method)) {
            // modify post params
            r.a_2 bodyBuilder = new r.a_2();
            r oldBody = (r)request.d();
            int oldBodySize = oldBody.a();
            // Existing body fields are copied first, in their order. The common parameters are
            // appended after them.
            for (int i = 0; i<oldBodySize; i++) {
                bodyBuilder.a(oldBody.b(i), oldBody.d(i));
            }
            while (iterator.hasNext()) {
                String key = iterator.next();
                bodyBuilder.a(key, params.get(key));
            }
            requestBuilder.a(bodyBuilder.a());
        }

        request = requestBuilder.b();
        return chain.a(request);
    }
}
