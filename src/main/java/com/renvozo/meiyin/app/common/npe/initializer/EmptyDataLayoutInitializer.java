/*
 * Supplies the empty-data layout resource id and sets up the inflated view.
 */
package com.renvozo.meiyin.app.common.npe.initializer;

import android.view.View;

public interface EmptyDataLayoutInitializer extends NPEInitializer {
    int getEmptyDataLayoutId();

    void initEmptyDataLayout(View emptyDataLayout);
}
