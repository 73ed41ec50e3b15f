package com.renvozo.meiyin.app.common.npe.initializer;

/**
 * <p>Base initializer, extended by {@link EmptyDataLayoutInitializer} and
 * {@link NetworkErrorLayoutInitializer}</p>
 */
public interface NPEInitializer {
    /**
     * Top margin for the empty-data or network-error layout.
     */
    int getNpeMarginTop();
}
