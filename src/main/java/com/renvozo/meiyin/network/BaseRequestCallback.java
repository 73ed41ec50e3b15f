/*
 * Adapts OkHttp's Callback so each result reaches the subclass together with a weakly held target,
 * letting that target be collected while the request is in flight. Once the target is gone, both
 * the failure and the response are dropped without reaching the subclass.
 */
package com.renvozo.meiyin.network;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class BaseRequestCallback<T> implements Callback{

    protected final WeakReference<T> mWeakReference;

    public BaseRequestCallback(T t) {
        mWeakReference = new WeakReference<T>(t);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        T t = mWeakReference.get();
        if (t != null) {
            onFailure(t, call, e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        T t = mWeakReference.get();
        if (t != null) {
            onResponse(t, call, response);
        }
    }

    public abstract void onFailure(T t, Call call, IOException e);

    public abstract void onResponse(T t, Call call, Response response) throws IOException;
}
