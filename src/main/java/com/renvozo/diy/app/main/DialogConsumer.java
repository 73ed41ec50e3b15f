/*
 * Bridges the generic Consumer callback to MainActivity: each accepted object is cast to Dialog
 * and shown now or deferred by the activity.
 */
package com.renvozo.diy.app.main;

import android.app.Dialog;

import com.renvozo.meiyin.util.function.Consumer;

final class DialogConsumer implements Consumer {
    private final MainActivity activity;

    DialogConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object dialog) {
        activity.showOrDeferDialog((Dialog) dialog);
    }
}
