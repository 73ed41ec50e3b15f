/*
 * Pairs an Activity with an int code, both set once in the constructor and kept in private fields.
 */
package com.renvozo.library.account.params;

import android.app.Activity;

public class ActivityCodeHolder {
    public ActivityCodeHolder(Activity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    private Activity activity;
    private int code;
}
