package com.renvozo.meiyin.app.common.npe.holder;

import android.view.View;

/**
 * Empty Data Holder, implement this with {@link com.renvozo.meiyin.app.common.npe.initializer.EmptyDataLayoutInitializer}
 */

public interface EmptyDataHolder {
    /**
     * Keeps the view used when there is no data to show.
     */
    void setEmptyDataLayout(View emptyDataLayout);

    View getEmptyDataLayout();
}
