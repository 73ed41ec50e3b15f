/*
 * Supplies the network error layout id, finds its retry button, and handles clicks on it.
 */
package com.renvozo.meiyin.app.common.npe.initializer;

import android.view.View;

public interface NetworkErrorLayoutInitializer extends NPEInitializer {
    int getNetworkErrorLayoutId();

    View getNetworkRetryButton(View networkErrorLayout);

    void onRetryButtonClick(View retryButton);
}
