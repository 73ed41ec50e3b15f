package com.renvozo.library.analytics.core;

import android.app.Activity;

import com.renvozo.library.analytics.sdk.component.ActivityCollector;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;

/**
 * Makes the ActivityInfo of an activity at a lifecycle step: class name, instance identity, time.
 */
public class PageItem implements ActivityCollector<Activity, ActivityInfo> {
    @Override
    public ActivityInfo create(Activity activity) {
        return new ActivityInfo(activity.getClass().getName(), System.identityHashCode(activity), System.currentTimeMillis());
    }
}
