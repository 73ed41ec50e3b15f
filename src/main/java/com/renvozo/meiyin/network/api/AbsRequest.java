/*
 * Builds an OkHttp GET or POST call from a URL, per-request headers and parameters merged with
 * common ones, runs it either enqueued or blocking, and reports the outcome to an
 * OnDataChangeListener. execute and executeSync choose the path from the method given to the
 * constructor, and the init methods store the call in mCall, which the blocking path and cancel
 * use later. A successful non-empty body is either passed on as the raw string or read as a JSON
 * envelope: a "code" of 0 means success, and its "data" is parsed into the class given as the
 * subclass's type argument. Enqueued results are posted to the handler from UiThreadUtils, and
 * blocking results are delivered on the calling thread.
 */
package com.renvozo.meiyin.network.api;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.renvozo.meiyin.network.CommonHeader;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.provider.GsonProvider;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.webview.utils.UiThreadUtils;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AbsRequest<T> implements IRequest<T> {
    private static final boolean DEBUG = Debug.DEG;
    private static final String TAG = "AbsRequest";
    /**
     * Holds the call built by the latest initGetCall or initPostCall. It is null until execute or
     * executeSync runs, so cancel does nothing before then, and each new run overwrites the
     * previous call.
     */
    private Call mCall;
    /**
     * When true, GET requests are built with FORCE_NETWORK. The POST path never reads this flag.
     */
    private boolean mNoCache;
    /**
     * Per-request headers. At build time the common headers are copied into this map, so for a
     * duplicate key the common value replaces the per-request one.
     */
    private Map<String, String> mHeaders = new HashMap<>();
    private int mMethod = GET;
    private String mUrl;
    /**
     * Sent as the query string for GET or as form fields for POST. Common params are merged in
     * afterwards and win on duplicate keys. Neither map is ever cleared, so running the same
     * instance again sends the merged entries again.
     */
    private Map<String, String> mRequestParams = new HashMap<>();

    public AbsRequest(String url, @IRequest.Method int method) {
        // Defaults noCache to true, so GET requests skip the cache unless the three-argument
        // constructor says otherwise.
        this(url, method, true);
    }

    public AbsRequest(String url, @IRequest.Method int method, boolean noCache) {
        mMethod = method;
        mNoCache = noCache;
        mUrl = url;
    }

    /**
     * Both callbacks run on an OkHttp thread and pass sync=false, so results are posted to the
     * handler. finalUrl is used only for the reportApmIfNeeded call.
     */
    private void enqueue(final OnDataChangeListener listener, final String finalUrl) {
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onFailed(listener, call, e, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // An IOException while reading the body becomes a CONNECTION_ERROR instead of
                    // leaving the callback.
                    handleResponse(listener, finalUrl, response, false);
                } catch (IOException e) {
                    onFailed(listener, call, e, false);
                }
            }
        });
    }

    /**
     * Success requires a 2xx status and a non-empty body. string() reads the whole body and closes
     * it. When shouldParseBody is false, the raw string is handed over as T with no conversion. A
     * 200 with an empty body falls through to onError and arrives as failure code 200.
     */
    private void handleResponse(OnDataChangeListener<T> listener, String url, Response response, boolean sync) throws IOException {
        // Called for every response, before the status is checked.
        HttpClientUtil.getInstance().reportApmIfNeeded(url, response);

        if (response.isSuccessful() && response.body() != null) {
            String body = response.body().string();

            if (!TextUtils.isEmpty(body)) {
                if (shouldParseBody()) {
                    parseBody(listener, body, sync);
                } else {
                    notifySuccess(listener, (T) body, sync);
                }
                return;
            }
        }
        // The error code and message come from response.code() and response.message(), not from IRequest's
        // constants.
        if (response.body() != null) {
            // Releases the unread body on the error path. On the success-but-empty case, string()
            // has already closed it.
            response.body().close();
        }
        onError(listener, mCall, response, sync);
    }

    @NonNull
    private String initGetCall() {
        // Headers are built before params, so onInitHeaders runs before onInitRequestParams.
        Headers headers = initHeaders();
        initRequestParams();

        // The returned URL includes the merged query params, and it is this full URL that gets
        // reported.
        String urlAllParams = HttpClientUtil.getInstance().getUrlIncludingQueryParams(mUrl, mRequestParams);
        Request.Builder builder = new Request.Builder()
                .get()
                .headers(headers)
                .url(urlAllParams);
        if (mNoCache) {
            builder = builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        // Replaces any earlier call, so cancel only reaches the most recent one.
        mCall = HttpClientUtil.getInstance().getOkHttpClient().newCall(builder.build());
        return urlAllParams;
    }

    @NonNull
    private Headers initHeaders() {
        // The hook's return value is ignored here, so a subclass must add entries through
        // addHeaderParam or by changing mHeaders.
        onInitHeaders();
        Map<String, String> commonHeaders;
        // With no per-request headers, the common map is used directly and is not copied into
        // mHeaders. Headers.of rejects null names or values.
        if (CollectionUtils.isEmpty(mHeaders)) {
            commonHeaders = getCommonHeaders();
        } else {
            mHeaders.putAll(getCommonHeaders());
            commonHeaders = mHeaders;
        }
        return Headers.of(commonHeaders);
    }

    private void initPostCall() {
        Headers headers = initHeaders();
        initRequestParams();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (!CollectionUtils.isEmpty(mRequestParams)) {
            for (Map.Entry<String, String> entry : mRequestParams.entrySet()) {
                formBodyBuilder.add(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        Request request = new Request.Builder()
                .post(formBodyBuilder.build())
                .headers(headers)
                .url(mUrl)
                .build();
        // Unlike the GET path, no cache control is applied.
        mCall = HttpClientUtil.getInstance().getOkHttpClient().newCall(request);
    }

    private void initRequestParams() {
        // The hook's return value is ignored. getCommonParams is called twice, and the base
        // version returns a fresh empty map each time.
        onInitRequestParams();
        if (!CollectionUtils.isEmpty(getCommonParams())) {
            mRequestParams.putAll(getCommonParams());
        }
    }

    /**
     * With sync=true the listener is called on the current thread. Otherwise the call is posted at
     * the front of the handler queue, so it runs before messages already waiting there. A null
     * listener means the result is dropped.
     */
    private void notifyFailure(final OnDataChangeListener listener, final int errorCode, final String msg, boolean sync) {
        if (sync) {
            if (listener != null) {
                listener.onFailure(errorCode, msg);
            }
            return;
        }
        UiThreadUtils.getHandler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure(errorCode, msg);
                }
            }
        });
    }

    private void notifySuccess(final OnDataChangeListener listener, final T t, boolean sync) {
        if (sync) {
            if (listener != null) {
                listener.onSuccess(t);
            }
            return;
        }

        UiThreadUtils.getHandler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(t);
                }
            }
        });
    }

    private void onError(OnDataChangeListener listener, Call call, Response response, boolean sync) {
        // The code and message are the HTTP status, for example 404 and "Not Found".
        notifyFailure(listener, response.code(), response.message(), sync);
    }

    private void requestGetAsync(OnDataChangeListener listener) {
        // The URL returned by initGetCall includes the query, so that full URL is what gets
        // reported.
        enqueue(listener, initGetCall());
    }

    private void requestGetSync(OnDataChangeListener<T> listener) {
        requestSync(listener, initGetCall());
    }

    private void requestPostAsync(OnDataChangeListener listener) {
        initPostCall();
        // The params travel in the form body, so only the bare URL is reported.
        enqueue(listener, mUrl);
    }

    private void requestPostSync(OnDataChangeListener<T> listener) {
        initPostCall();
        requestSync(listener, mUrl);
    }

    /**
     * An IOException from mCall.execute() or from reading the body in handleResponse is reported through
     * onFailed as a connection error.
     */
    private void requestSync(OnDataChangeListener<T> listener, String url) {
        Response response;
        try {
            // Blocks the calling thread until the response headers arrive, which is why
            // executeSync is marked @WorkerThread.
            response = mCall.execute();
            handleResponse(listener, url, response, true);
        } catch (IOException e) {
            onFailed(listener, mCall, e, true);
        }
    }

    /**
     * A null or empty key is ignored. The value may be null, and such a header is ignored too.
     */
    protected void addHeaderParam(String key, String value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            mHeaders.put(key, value);
        }
    }

    protected void addRequestParam(String key, String value) {
        // A null value is accepted here. Adding the same key again replaces the earlier value.
        if (!TextUtils.isEmpty(key)) {
            mRequestParams.put(key, value);
        }
    }

    @Override
    public void cancel() {
        if (mCall != null) {
            // Cancelling an enqueued OkHttp call makes it fail with an IOException, so the
            // listener then receives CONNECTION_ERROR through onFailed.
            mCall.cancel();
        }
    }

    @Override
    @AnyThread
    public void execute(OnDataChangeListener<T> listener) {
        // Any method value other than GET, including POST, takes the POST path.
        if (mMethod == GET) {
            requestGetAsync(listener);
        } else {
            requestPostAsync(listener);
        }
    }

    @Override
    @WorkerThread
    public void executeSync(OnDataChangeListener<T> listener) {
        if (mMethod == GET) {
            requestGetSync(listener);
        } else {
            requestPostSync(listener);
        }
    }

    @Override
    public Map<String, String> getCommonHeaders() {
        // When there are no per-request headers, this map is passed to Headers.of directly.
        return CommonHeader.getCommonRequestHeader();
    }

    @Override
    public Map<String, String> getCommonParams() {
        return new HashMap<>();
    }

    /**
     * Reads the first type argument of the direct superclass. For example, class UserRequest
     * extends AbsRequest<User> gives User.class. A plain AbsRequest instance has Object as its
     * superclass and gets null. The argument must itself be a plain class for the cast to Class to
     * hold.
     */
    protected Class<?> getEntityType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            return (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        return null;
    }

    /**
     * The exception is not passed on. The listener gets CONNECTION_ERROR with an empty message.
     * Subclasses may override this to report failures differently.
     */
    protected void onFailed(OnDataChangeListener listener, Call call, IOException e, boolean sync) {
        notifyFailure(listener, IRequest.CONNECTION_ERROR, "", sync);
    }

    /**
     * Hook called before headers are merged. The base version only returns the map.
     */
    public Map<String, String> onInitHeaders() {
        return mHeaders;
    }

    public Map<String, String> onInitRequestParams() {
        return mRequestParams;
    }

    /**
     * For {"code":0,"data":{...}}, the text of "data" is parsed by Gson into the entity class. For
     * {"code":5,"msg":"x"}, the listener gets onFailure(5, "x"). A missing "code" reads as 0 and
     * counts as success, and a missing "data" is parsed as an empty string. Any exception from
     * JSON or Gson becomes PARSE_ERROR.
     */
    protected void parseBody(OnDataChangeListener listener, String body, boolean sync) {
        Class<?> paserEntityType = getEntityType();
        if (paserEntityType == null) {
            notifyFailure(listener, IRequest.ENTITY_TYPE_ERROR, "No entity class found", sync);
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(body);
            if (0 == jsonObj.optInt("code")) {
                String json = jsonObj.optString("data");
                notifySuccess(listener, (T) GsonProvider.getInstance().parse(json, paserEntityType), sync);
            } else {
                notifyFailure(listener, jsonObj.optInt("code"), jsonObj.optString("msg"), sync);
            }
        } catch (Exception e) {
            notifyFailure(listener, IRequest.PARSE_ERROR, "", sync);
        }
    }

    /**
     * Override to return false to receive the raw body string instead of a parsed entity.
     */
    public boolean shouldParseBody() {
        return true;
    }
}
