/*
 * Stores and exposes the network error view for a screen, plus whether it currently shows.
 */
package com.renvozo.meiyin.app.common.npe.holder;

import android.view.View;

/**
 * <p>Network Error Layout Holder</p>
 */

public interface NetworkErrorLayoutHolder {
    void setNetworkErrorLayout(View networkErrorLayout);

    View getNetworkErrorLayout();

    boolean isNetworkErrorLayoutVisible();
}
