/*
 * Counts the activities that have started and not yet stopped; when that count rises from 0 to 1
 * it calls manager.onAppForeground, and isForeground reports whether any activity is started. Only
 * the start and stop hooks do work.
 */
package com.renvozo.pushkit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the host app. When the app comes to the foreground, the push
 * kit uploads its pending reports.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final PushKitManager manager;
    private int startedCount = 0;

    ActivityLifecycleTracker(PushKitManager manager) {
        this.manager = manager;
    }

    boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the first start fires, so moving between activities, where the next one starts
        // before the previous one stops, does not report the foreground again.
        if (startedCount == 1) {
            manager.onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start, for example for an activity started before this tracker was registered.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
