/*
 * Bundles an Activity with a name string and a value string in public fields set by the
 * constructor.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

public class ActivityParamsHolder {
    public ActivityParamsHolder(Activity activity, String name, String value) {
        this.activity = activity;
        this.name = name;
        this.value = value;
    }

    public Activity activity;
    public String name;
    public String value;
}
