/*
 * Wraps a single Activity in a public, mutable field so it can be passed as one value.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

public class ActivityHolder {
    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    public Activity activity;
}
