/*
 * Holds the target weakly so a pending callback cannot keep it alive. onLoginSuccess() calls the
 * subclass hook only while the target has not been collected.
 */
package com.renvozo.meiyin.network;

import java.lang.ref.WeakReference;

public abstract class BaseLoginFinishCallback<T> {

    private final WeakReference<T> mWeakReference;

    public BaseLoginFinishCallback(T target) {
        mWeakReference = new WeakReference<T>(target);
    }

    public final void onLoginSuccess() {
        T activity = mWeakReference.get();
        if (activity != null) {
            onLoginSuccess(activity);
        }
    }

    public abstract void onLoginSuccess(T t);
}
