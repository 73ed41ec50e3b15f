/*
 * Adds a shared set of app, device and user parameters to every outgoing OkHttp request. For GET
 * requests they become query parameters, and for POST requests with a FormBody they become form
 * fields; any other request is rebuilt with no changes. Base values are computed once and cached
 * in commonParams, and buildRequestParams layers per-call values (bind time, locale, country,
 * imei, gid, uid) on a copy of them. logParamsChange logs the merged map only when its text
 * changes. The static getters read a parameter back from the request behind a response.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class CommonParamsInterceptor implements Interceptor {
    /**
     * Holds the base parameters once the first buildBaseParams call has filled it, and that same
     * map is returned from then on. Nothing here resets it, so later changes to the app id, device
     * id and similar values are not picked up.
     */
    private HashMap<String,String> commonParams;
    /**
     * Holds the toString form of the last map that was logged, so an identical map is not logged
     * again.
     */
    private String lastLoggedParams;

    /**
     * Returns "country", which intercept puts on every GET and form POST.
     */
    public static String getCountry(Response response) {
        return getParamValue(response, "country");
    }

    /**
     * Returns the first value whose key matches. Returns null for a null request, an empty key, a
     * method other than GET or POST, or no match. A POST body that is not a FormBody throws
     * ClassCastException.
     */
    public static String getParamValue(Response response, String key) {
        if (response == null || response.request() == null || TextUtils.isEmpty(key)) {
            return null;
        }

        String method = response.request().method();
        // The GET branch compares decoded query names, but the POST branch compares
        // percent-encoded form names and returns the encoded value. A key that needs escaping can
        // therefore only match in the GET branch.
        if ("GET".equals(method)) {
            HttpUrl url = response.request().url();
            int querySize = url.querySize();
            for (int i = 0; i < querySize; i++) {
                if (key.equals(url.queryParameterName(i))) {
                    return url.queryParameterValue(i);
                }
            }
        } else if ("POST".equals(method)) {
            FormBody body = (FormBody) response.request().body();
            int bodySize = body.size();
            for (int i = 0; i < bodySize; i++) {
                if (key.equals(body.encodedName(i))) {
                    return body.encodedValue(i);
                }
            }
        }
        return null;
    }

    /**
     * Later calls return the cached map without reading any source again.
     */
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

        // Needs the appId read above, so this lookup must stay after it.
        String version = PushRequests.getRomVersion(context, appId);
        params.put("version", version);

        // app version code
        params.put("version_code", Integer.toString(PushKitHelper.getVersionCode(context)));


        commonParams = params;
        return commonParams;
    }

    /**
     * Skips empty text and text equal to the last logged text. The path is cut to its last
     * segment, so "/api/v1/bind" logs as "bind". A path that ends in "/" is logged whole, because
     * then index+1 equals the length.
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

    public static String getLang(Response response) {
        return getParamValue(response, "lang");
    }

    private HashMap<String,String> buildRequestParams() {
        // Copies the cached map, so per-request entries never end up in commonParams.
        HashMap<String,String> params = new HashMap<>(buildBaseParams());
        // last bind time
        long bindLastTime = PushConfig.getInstance().getBindTokenLastTime();
        // A value of 0 means no bind time is recorded, so the key is left out.
        if (bindLastTime != 0) {
            params.put("last_bind", Long.toString(bindLastTime));
        }
        // lang
        String localeLang = PushKitManager.getLocale(PushKitManager.getAppContext());
        params.put("lang", localeLang);

        // Country
        String country = PushKitManager.getCountry(PushKitManager.getAppContext());
        params.put("country", country);


        // imei
        String imei = PushConfig.getInstance().getImei();
        // An empty imei or gid, or a uid of 0, leaves its key out, so these three keys appear only
        // when set.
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
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        final Request.Builder requestBuilder = request.newBuilder();

        // Rebuilt on every request, so locale, country and ids reflect their current values.
        HashMap<String,String> params = buildRequestParams();
        logParamsChange(request.url().encodedPath(), params.toString());
        // Only one of the branches below uses this iterator, so sharing it is enough.
        final Iterator<String> iterator = params.keySet().iterator();

        final String method = request.method();
        if ("GET".equals(method)) {
            // modify get url
            final HttpUrl.Builder urlBuilder = request.url().newBuilder();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Values are added as already percent-encoded. Keys already in the URL are kept,
                // and these entries are appended after them.
                urlBuilder.addEncodedQueryParameter(key, params.get(key));
            }
            requestBuilder.url(urlBuilder.build());
        } else if ("POST".equals(method) && request.body() instanceof FormBody) {
            // modify post params
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            // Copies each decoded name and value in order through add, which encodes them again.
            // The common fields go after them, so a caller's field with the same name stays first
            // and getParamValue returns it.
            FormBody oldBody = (FormBody)request.body();
            int oldBodySize = oldBody.size();
            for (int i = 0; i<oldBodySize; i++) {
                bodyBuilder.add(oldBody.name(i), oldBody.value(i));
            }
            while (iterator.hasNext()) {
                String key = iterator.next();
                bodyBuilder.add(key, params.get(key));
            }
            requestBuilder.post(bodyBuilder.build());
        }

        // When neither branch matched (another method, or a POST whose body is not a FormBody),
        // the rebuilt request equals the original.
        request = requestBuilder.build();
        return chain.proceed(request);
    }
}
