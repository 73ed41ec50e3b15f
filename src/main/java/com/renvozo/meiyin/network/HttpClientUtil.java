package com.renvozo.meiyin.network;

import android.net.Uri;

import com.renvozo.dns.FastdnsManager;
import com.renvozo.dns.FastdnsWrapper;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.apm.ApmWebReqFailedInfo;
import com.renvozo.meiyin.bean.apm.ApmWebReqTimeoutInfo;

import e.ab;
import e.ad;
import e.ae;
import e.d_2;
import e.e_2;
import e.f_2;
import e.r;
import e.t;
import e.u;
import e.v;
import e.y;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpClientUtil {
    private y mOkHttpClient;

    private HttpClientUtil() {
        // Every request goes through MTDns4OkInterceptor on this single shared client.
        mOkHttpClient = new y.a_2().a(new MTDns4OkInterceptor()).b();
    }

    /**
     * Holder class: the instance is created on first getInstance() call, and JVM class
     * initialisation makes that thread-safe.
     */
    private static class SingletonHelper {
        private static HttpClientUtil sInstance = new HttpClientUtil();
    }

    public static HttpClientUtil getInstance() {
        return SingletonHelper.sInstance;
    }

    public y getOkHttpClient() {
        return mOkHttpClient;
    }


    public ad getResponseSync(String url, Map<String, String> params ,Map<String, String> extraParams) {
        try {
            String urlIncludingQueryParams = getUrlIncludingQueryParams(url, params);
            Map<String, String> requestHeader = CommonHeader.getCommonRequestHeader();
            // Extra headers are put after the common ones, so an entry with the same name replaces
            // the common value.
            if (extraParams != null){
                requestHeader.putAll(extraParams);
            }
            ad response = mOkHttpClient.a(new ab.a_2().a().a(t.a(requestHeader)).a(urlIncludingQueryParams).b()).b();
            reportApmIfNeeded(urlIncludingQueryParams, response);
            return response;
        } catch (IOException e) {
            // Returns null on IOException or IllegalArgumentException; other exceptions reach the
            // caller.
            com.google.a.a.a.a.a.a_2.a(e);
        } catch (IllegalArgumentException e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }
        return null;
    }

    public ad getResponseSync(String url, Map<String, String> params){
        return getResponseSync(url,params,null);
    }

    public String getUrlIncludingQueryParams(String url, Map<String, String> params) {
        // Null or empty params return the url unchanged.
        if (params != null && params.size() != 0) {
            Uri uri = Uri.parse(url);
            u.a_2 builder = new u.a_2().a
                (uri.getScheme()).d(uri.getHost())
                .e(uri.getEncodedPath().substring(1));
            Set<Map.Entry<String, String>> entries = params.entrySet();
            Iterator<Map.Entry<String, String>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> next = iter.next();
                builder.a(next.getKey(), next.getValue());
            }
            url = builder.c().a().toString();
        }
        return url;
    }

    public void reportApmIfNeeded(String url, ad response) {
        if (response == null) {
            return;
        }
        // Reports only responses whose url contains one of these two hosts anywhere in the string.
        if (!url.contains("api.printshop.example") && !url.contains("s.printshop.example")) {
            return;
        }

        ae body = response.g();

        long timeCost = response.l() - response.k();
        // Anything other than 200 or 304 is reported as a failure. A slow response can also be
        // reported below, so one response may produce two reports.
        if (response.b() != 200 && response.b() != 304) {// 成功服务器返回码可能是200，也可能是304
            int result = response.b();
            long bufferSize = body == null ? 0 : body.b();
            MeiYin.apmUploadAsync(ApmWebReqFailedInfo.createObject(new ApmWebReqFailedInfo(url, timeCost / 1000, result, bufferSize)));
        }

        // timeCost is divided with integer division before upload, so 7300 is sent as 7 with
        // threshold 5, and 5999 is sent as 5.
        if (timeCost > 5000) {
            int result = response.b();
            long bufferSize = body == null ? 0 : body.b();
            MeiYin.apmUploadAsync(ApmWebReqTimeoutInfo.createObject(new ApmWebReqTimeoutInfo(url, 5, timeCost / 1000, result, bufferSize)));
        }
    }

    public void requestGetASync(String url, Map<String, String> params, f_2 callback) {
        requestGetASync(url, params, callback, false);
    }

    public void requestGetASync(String url, Map<String, String> params, f_2 callback, boolean isForceRefresh) {
        requestGetASync(url, params, null, callback, isForceRefresh);
    }

    public void requestGetASync(String url, Map<String, String> params, t headers, final f_2 callback,
                                boolean forceRefresh) {

        try {
            // A null headers argument means the common headers are used. Passed headers are used
            // as given, without the common ones.
            if (headers == null) {
                headers = t.a(CommonHeader.getCommonRequestHeader());
            }

            String urlIncludingQueryParams = getUrlIncludingQueryParams(url, params);

            ab.a_2 builder = new ab.a_2().a().a(headers).a(urlIncludingQueryParams);

            // d_2.a is applied to the request only when forceRefresh is set.
            if (forceRefresh) {
                builder.a(d_2.a);
            }

            final String finalUrlIncludingQueryParams = urlIncludingQueryParams;
            mOkHttpClient.a(builder.b()).a(new f_2() {
                @Override
                public void onFailure(e_2 call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(e_2 call, ad response) throws IOException {
                    // APM reporting runs before the caller's callback. Failures are forwarded
                    // without any report.
                    reportApmIfNeeded(finalUrlIncludingQueryParams, response);
                    callback.onResponse(call, response);
                }
            });
        } catch (IllegalArgumentException e) {
            // An invalid url ends here and the callback is never invoked, so callers waiting on it
            // get no answer.
            com.google.a.a.a.a.a.a_2.a(e);
        }
    }

    public void requestGetASync(String url, Map<String, String> params, String headerKey, String headerValue, final f_2 callback) {
        Map<String, String> header = CommonHeader.getCommonRequestHeader();
        // The single header is added on top of the common ones and replaces a common header of the
        // same name.
        header.put(headerKey, headerValue);
        requestGetASync(url, params, t.a(header), callback, false);
    }

    public String requestGetSync(String url, Map<String, String> params,HashMap<String,String> newHeader){
        try{
            ad response = getResponseSync(url, params, newHeader);
            if (response != null) {
                ae body = response.g();
                if (body == null) {
                    return null;
                }

                // Returns null on a missing response, a missing body or any exception.
                return body.e();
            }
        }catch (Exception e){
            com.google.a.a.a.a.a.a_2.a(e);
        }
        return null;
    }

    public void requestPostASync(final String url, Map<String, String> params, final f_2 callback) {
        r.a_2 formBuilder = new r.a_2();

        // Null params send an empty form. A null key or value throws before the try block and
        // reaches the caller.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.a(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        try {
            // Params go in the form body, not the query string. Only common headers are sent.
            mOkHttpClient.a(new ab.a_2().a(formBuilder.a()).a(t.a(CommonHeader.getCommonRequestHeader())).a(url).b()).a(new f_2() {
                @Override
                public void onFailure(e_2 call, IOException e) {
                    callback.onFailure(call, e);
                }

                @Override
                public void onResponse(e_2 call, ad response) throws IOException {
                    reportApmIfNeeded(url, response);
                    callback.onResponse(call, response);
                }
            });
        } catch (IllegalArgumentException e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }
    }

    public String requestPostSync(final String url, Map<String, String> params ,HashMap<String,String> newHeader) {
        r.a_2 formBuilder = new r.a_2();

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.a(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        try {
            Map<String, String> requestHeader = CommonHeader.getCommonRequestHeader();
            if (newHeader != null)
            {
                // Caller headers replace common headers of the same name.
                requestHeader.putAll(newHeader);
            }
            ad response = mOkHttpClient.a(new ab.a_2().a(formBuilder.a()).a(t.a(requestHeader)).a(url).b()).b();
            reportApmIfNeeded(url, response);
            if (response != null) {
                ae body = response.g();
                if (body == null) {
                    return null;
                }

                return body.e();
            }
        } catch (IOException | IllegalArgumentException e) {
            com.google.a.a.a.a.a.a_2.a(e);
            return null;
        }

        return null;
    }

    /**
     * 协助dns网络监测上报出问题的ip的interceptor
     */
    private static class MTDns4OkInterceptor implements v {
        @Override
        public ad intercept(v.a_2 chain) throws IOException {
            try {
                // Only socket timeouts report the host to Fastdns. The exception is rethrown so
                // callers still see it.
                return chain.a(chain.a());
            } catch (SocketTimeoutException e) {
                String host = chain.a().a().g();
                FastdnsWrapper fastdns = FastdnsManager.getInstance();
                // FastdnsManager may not be initialised yet, in which case the report is skipped.
                if (fastdns != null) {
                    fastdns.fbBadInetAddress(host);
                }
                throw e;
            }
        }
    }

}
