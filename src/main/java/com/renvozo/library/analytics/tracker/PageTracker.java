package com.renvozo.library.analytics.tracker;

import com.renvozo.library.analytics.sdk.component.DataPolicy;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.observer.StateObserver;

/**
 * Closes the app's pages that are still open when the app leaves the foreground, so their time
 * does not run on in the background.
 */
public class PageTracker implements StateObserver {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        DataPolicy policy = AnalyticsSdk.getInstance().getDataPolicy();
        if (policy != null) {
            policy.closeAll();
        }
    }
}
