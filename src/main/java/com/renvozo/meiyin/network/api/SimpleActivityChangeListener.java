/*
 * Listener base that holds its activity through a weak reference, so a pending request does not
 * keep the activity alive. Subclasses are expected to check isValid before touching it.
 */
package com.renvozo.meiyin.network.api;

import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;

import java.lang.ref.WeakReference;

public abstract class SimpleActivityChangeListener<T, E extends MeiYinBaseActivity> implements OnDataChangeListener<T> {
    protected WeakReference<E> mWeak;

    public SimpleActivityChangeListener(E activity) {
        this.mWeak = new WeakReference(activity);
    }

    protected E getTarget() {
        return this.mWeak.get();
    }

    protected boolean isValid() {
        // Returns false once the activity has been collected or is finishing.
        return (this.mWeak == null || this.mWeak.get() == null || this.mWeak.get().isFinishing()) ? false : true;
    }
}
