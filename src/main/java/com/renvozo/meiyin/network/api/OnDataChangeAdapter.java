/*
 * No-op listener, so a caller can override only the callback it needs.
 */
package com.renvozo.meiyin.network.api;

public class OnDataChangeAdapter<T> implements OnDataChangeListener<T> {
    public void onFailure(int errorCode, String msg) {
    }

    public void onSuccess(T t) {
    }
}
