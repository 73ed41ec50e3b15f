/*
 * Receives the outcome of a request: an error code with its message, or the result.
 */
package com.renvozo.meiyin.network.api;

public interface OnDataChangeListener<T> {
    void onFailure(int errorCode, String msg);

    void onSuccess(T t);
}
