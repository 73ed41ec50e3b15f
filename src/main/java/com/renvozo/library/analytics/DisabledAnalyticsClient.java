/*
 * Client built outside the main process. It turns the SDK debug switch off, reports isEnabled as
 * false, and keeps the base's null id-change listener.
 */
package com.renvozo.library.analytics;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;

final class DisabledAnalyticsClient extends BaseTeemoClient {
    DisabledAnalyticsClient(AnalyticsFacade.SetupBuilder builder) {
        super(builder);
    }

    @Override
    void configureBuilder(AnalyticsSdk.Builder builder) {
        builder.setDebug(false);
    }

    @Override
    void onClientReady(AnalyticsSdk core) {
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }
}
