/*
 * Listener base that holds its fragment through a weak reference, so a pending request does not
 * keep the fragment alive. Subclasses check isValid before touching it.
 */
package com.renvozo.meiyin.network.api;

import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;

import java.lang.ref.WeakReference;

public abstract class SimpleFragmentChangeListener<T, E extends MeiYinBaseFragment> implements OnDataChangeListener<T> {
    protected WeakReference<E> mWeak;

    public SimpleFragmentChangeListener(E fragment) {
        this.mWeak = new WeakReference(fragment);
    }

    protected E getTarget() {
        return this.mWeak.get();
    }

    protected boolean isValid() {
        // Valid only while the fragment is added and not detached.
        return (this.mWeak == null || this.mWeak.get() == null || this.mWeak.get().isDetached() || !this.mWeak.get().isAdded()) ? false : true;
    }
}
