/*
 * Wraps one shared OkHttpClient for GET and form-POST calls, in blocking and enqueued forms.
 * Requests default to CommonHeader's header map; some overloads merge in caller headers, and one
 * replaces them. GET query parameters are appended through getUrlIncludingQueryParams. Every
 * response that arrives passes through reportApmIfNeeded, which uploads failure or slow-call
 * records only for the two shop hosts. An interceptor on the client reports the host of any socket
 * timeout to the DNS component before rethrowing.
 */
package com.renvozo.meiyin.network;

import android.net.Uri;

import com.renvozo.dns.FastdnsManager;
import com.renvozo.dns.FastdnsWrapper;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.apm.ApmWebReqFailedInfo;
import com.renvozo.meiyin.bean.apm.ApmWebReqTimeoutInfo;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpClientUtil {
    private OkHttpClient mOkHttpClient;

    private HttpClientUtil() {
        // Every request made through this class passes the timeout interceptor, because this is
        // the only client it builds.
        mOkHttpClient = new OkHttpClient.Builder().addInterceptor(new MTDns4OkInterceptor()).build();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance() call, and JVM class
     * initialization makes that happen once even across threads.
     */
    private static class SingletonHelper {
        private static HttpClientUtil sInstance = new HttpClientUtil();
    }

    public static HttpClientUtil getInstance() {
        return SingletonHelper.sInstance;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }


    /**
     * Caller headers are merged over the common ones and replace any with the same name. Returns
     * null on an I/O error or an invalid url; otherwise the caller owns the response and should
     * close it.
     */
    public Response getResponseSync(String url, Map<String, String> params ,Map<String, String> extraParams) {
        try {
            String urlIncludingQueryParams = getUrlIncludingQueryParams(url, params);
            Map<String, String> requestHeader = CommonHeader.getCommonRequestHeader();
            if (extraParams != null){
                requestHeader.putAll(extraParams);
            }
            Response response = mOkHttpClient.newCall(new Request.Builder().get().headers(Headers.of(requestHeader)).url(urlIncludingQueryParams).build()).execute();
            reportApmIfNeeded(urlIncludingQueryParams, response);
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Response getResponseSync(String url, Map<String, String> params){
        return getResponseSync(url,params,null);
    }

    public String getUrlIncludingQueryParams(String url, Map<String, String> params) {
        if (params != null && params.size() != 0) {
            HttpUrl parsedUrl = HttpUrl.parse(url);
            if (parsedUrl == null) {
                throw new IllegalArgumentException("unexpected url: " + url);
            }
            HttpUrl.Builder builder = parsedUrl.newBuilder();
            Set<Map.Entry<String, String>> entries = params.entrySet();
            Iterator<Map.Entry<String, String>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> next = iter.next();
                builder.addQueryParameter(next.getKey(), next.getValue());
            }
            url = builder.build().url().toString();
        }
        return url;
    }

    public void reportApmIfNeeded(String url, Response response) {
        if (response == null) {
            return;
        }
        // Only urls containing either shop host are reported; every other request returns here.
        if (!url.contains("api.shop.example") && !url.contains("s.shop.example")) {
            return;
        }

        ResponseBody body = response.body();

        long timeCost = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
        if (response.code() != 200 && response.code() != 304) {// 成功服务器返回码可能是200，也可能是304
            // Any status other than 200 or 304 counts as a failure. Time is passed in whole
            // seconds, so 1800 ms becomes 1.
            int result = response.code();
            // OkHttp's contentLength() gives -1 when the length is unknown.
            long bufferSize = body == null ? 0 : body.contentLength();
            MeiYin.apmUploadAsync(ApmWebReqFailedInfo.createObject(new ApmWebReqFailedInfo(url, timeCost / 1000, result, bufferSize)));
        }

        // Calls slower than 5000 ms are reported separately, with 5 as the threshold. Example: a
        // 500 response taking 7300 ms produces both a failure record and a timeout record, each
        // with 7 seconds.
        if (timeCost > 5000) {
            int result = response.code();
            long bufferSize = body == null ? 0 : body.contentLength();
            MeiYin.apmUploadAsync(ApmWebReqTimeoutInfo.createObject(new ApmWebReqTimeoutInfo(url, 5, timeCost / 1000, result, bufferSize)));
        }
    }

    public void requestGetASync(String url, Map<String, String> params, Callback callback) {
        requestGetASync(url, params, callback, false);
    }

    public void requestGetASync(String url, Map<String, String> params, Callback callback, boolean isForceRefresh) {
        // A null headers argument makes the next overload use the common headers.
        requestGetASync(url, params, null, callback, isForceRefresh);
    }

    public void requestGetASync(String url, Map<String, String> params, Headers headers, final Callback callback,
                                boolean forceRefresh) {

        try {
            if (headers == null) {
                // Caller-supplied headers are used as they are, replacing the common set rather
                // than merging with it.
                headers = Headers.of(CommonHeader.getCommonRequestHeader());
            }

            String urlIncludingQueryParams = getUrlIncludingQueryParams(url, params);

            Request.Builder builder = new Request.Builder().get().headers(headers).url(urlIncludingQueryParams);

            // CacheControl.FORCE_NETWORK is applied to the request only when forceRefresh is set.
            if (forceRefresh) {
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            }

            final String finalUrlIncludingQueryParams = urlIncludingQueryParams;
            mOkHttpClient.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reporting runs before the caller's callback, on OkHttp's background callback
                    // thread. The callback then reads and closes the response.
                    reportApmIfNeeded(finalUrlIncludingQueryParams, response);
                    callback.onResponse(call, response);
                }
            });
        } catch (IllegalArgumentException e) {
            // An invalid url ends here and is reported to the callback as a failure without a call.
            e.printStackTrace();
            callback.onFailure(null, new IOException(e));
        }
    }

    public void requestGetASync(String url, Map<String, String> params, String headerKey, String headerValue, final Callback callback) {
        // Starts from the common headers and sets one extra header, which overrides a common
        // header of the same name.
        Map<String, String> header = CommonHeader.getCommonRequestHeader();
        header.put(headerKey, headerValue);
        requestGetASync(url, params, Headers.of(header), callback, false);
    }

    /**
     * Returns the body text, or null for any exception, a null response or a missing body.
     * body.string() reads the whole body into memory and closes the response.
     */
    public String requestGetSync(String url, Map<String, String> params,HashMap<String,String> newHeader){
        try{
            Response response = getResponseSync(url, params, newHeader);
            if (response != null) {
                ResponseBody body = response.body();
                if (body == null) {
                    return null;
                }

                return body.string();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void requestPostASync(final String url, Map<String, String> params, final Callback callback) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        // A null params map sends an empty form body.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        try {
            // The url is not checked beforehand; an invalid one makes Request.Builder throw
            // IllegalArgumentException, which is handled below.
            mOkHttpClient.newCall(new Request.Builder().post(formBuilder.build()).headers(Headers.of(CommonHeader.getCommonRequestHeader())).url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    reportApmIfNeeded(url, response);
                    callback.onResponse(call, response);
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // This failure arrives with a null Call, so callbacks must not rely on it.
            callback.onFailure(null, new IOException(e));
        }
    }

    public String requestPostSync(final String url, Map<String, String> params ,HashMap<String,String> newHeader) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        try {
            Map<String, String> requestHeader = CommonHeader.getCommonRequestHeader();
            if (newHeader != null)
            {
                requestHeader.putAll(newHeader);
            }
            // execute() blocks the calling thread, so this must not run on Android's main thread.
            Response response = mOkHttpClient.newCall(new Request.Builder().post(formBuilder.build()).headers(Headers.of(requestHeader)).url(url).build()).execute();
            reportApmIfNeeded(url, response);
            if (response != null) {
                ResponseBody body = response.body();
                if (body == null) {
                    return null;
                }

                // string() reads the body fully and closes the response.
                return body.string();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        return null;
    }

    /**
     * 协助dns网络监测上报出问题的ip的interceptor
     */
    private static class MTDns4OkInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            try {
                // Only socket timeouts are intercepted. The host is passed to fbBadInetAddress and
                // the exception is rethrown, so callers still see the timeout.
                return chain.proceed(chain.request());
            } catch (SocketTimeoutException e) {
                String host = chain.request().url().host();
                FastdnsWrapper fastdns = FastdnsManager.getInstance();
                if (fastdns != null) {
                    fastdns.fbBadInetAddress(host);
                }
                throw e;
            }
        }
    }

}
