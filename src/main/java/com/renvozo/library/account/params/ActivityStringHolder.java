/*
 * Pairs an Activity with a key string in public fields set by the constructor.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

public class ActivityStringHolder {
    public ActivityStringHolder(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    public Activity activity;
    public String key;
}
