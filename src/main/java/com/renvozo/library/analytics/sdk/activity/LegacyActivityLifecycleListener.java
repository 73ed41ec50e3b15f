package com.renvozo.library.analytics.sdk.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;
import com.renvozo.library.analytics.sdk.observer.EventHolder;

/**
 * Legacy mode: the same four lifecycle steps as ActivityLifecycleListener, with the same callback
 * order, but called on the thread of the lifecycle call instead of the TaskExecutor.
 */
class LegacyActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private EventHolder<ActivityInfo> holder(Activity activity) {
        return new EventHolder<>(AnalyticsSdk.getInstance().getActivityCallbacks().create(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        EventHolder<ActivityInfo> event = holder(activity);
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        sdk.getStartCallbacks().onCreated(event);
        sdk.getStopCallbacks().onCreated(event);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        EventHolder<ActivityInfo> event = holder(activity);
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        sdk.getStartCallbacks().onStarted(event);
        sdk.getStopCallbacks().onStarted(event);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        EventHolder<ActivityInfo> event = holder(activity);
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        sdk.getStopCallbacks().onStopped(event);
        sdk.getStartCallbacks().onStopped(event);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        EventHolder<ActivityInfo> event = holder(activity);
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        sdk.getStopCallbacks().onDestroyed(event);
        sdk.getStartCallbacks().onDestroyed(event);
    }
}
