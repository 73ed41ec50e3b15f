/*
 * Bridges Android's activity lifecycle callbacks to the asynchronous dispatcher. For created,
 * started, stopped and destroyed, it builds an ActivityInfo through the SDK's activity callbacks
 * and dispatches it with codes 1 to 4.
 */
package com.renvozo.library.analytics.sdk.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;

class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Each listener instance owns one dispatcher, and every lifecycle event goes through it.
     */
    private ActivityAsyncDispatcher dispatcher = new ActivityAsyncDispatcher();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The info is built here on the calling thread, before the hand-off, so the task receives
        // the ActivityInfo rather than the Activity.
        ActivityInfo ai = AnalyticsSdk.getInstance().getActivityCallbacks().create(activity);
        dispatcher.dispatch(ai, 1);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityInfo ai = AnalyticsSdk.getInstance().getActivityCallbacks().create(activity);
        dispatcher.dispatch(ai, 2);
    }

    /**
     * Resumed, paused and save-instance-state produce no event, because the dispatcher only knows
     * four codes.
     */
    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityInfo ai = AnalyticsSdk.getInstance().getActivityCallbacks().create(activity);
        dispatcher.dispatch(ai, 3);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityInfo ai = AnalyticsSdk.getInstance().getActivityCallbacks().create(activity);
        dispatcher.dispatch(ai, 4);
    }
}
