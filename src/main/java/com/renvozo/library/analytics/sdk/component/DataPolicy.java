package com.renvozo.library.analytics.sdk.component;

import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.observer.Observable;

/**
 * Page tracking driven by the app: a page is opened by name and closed by name, and the closed
 * page is stored as a page event with the time it was open.
 */
public interface DataPolicy extends Observable<ActivityObserver> {
    /**
     * Opens the named page (the app's startTrackPage).
     */
    void startTrackPage(String pageName);

    /**
     * Closes the named page (the app's stopTrackPage).
     */
    void stopTrackPage(String pageName);

    /**
     * Closes every page still open, e.g. when the app leaves the foreground.
     */
    void closeAll();
}
