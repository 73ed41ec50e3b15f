/*
 * Chooses the lifecycle listener: the legacy listener when the SDK reports legacy mode, otherwise
 * ActivityLifecycleListener, built new on each call.
 */
package com.renvozo.library.analytics.sdk.activity;

import android.app.Application;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;

public class LifecycleCallbacksFactory {
    public static Application.ActivityLifecycleCallbacks create(AnalyticsSdk sdk) {
        if (sdk.isLegacy()) {
            return new LegacyActivityLifecycleListener();
        }
        return new ActivityLifecycleListener();
    }
}
