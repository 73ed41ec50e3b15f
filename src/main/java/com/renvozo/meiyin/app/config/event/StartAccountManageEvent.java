/*
 * Passes an Activity by weak reference as its own event type; get() may return null once the
 * Activity is collected.
 */
package com.renvozo.meiyin.app.config.event;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class StartAccountManageEvent {

    public final WeakReference<Activity> 	activityWrf;

    public StartAccountManageEvent(Activity activity) {
        this.activityWrf = new WeakReference<Activity>(activity);
    }
}
