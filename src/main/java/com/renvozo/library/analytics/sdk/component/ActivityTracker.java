package com.renvozo.library.analytics.sdk.component;

/**
 * Upload schedule as set by cloud control; each getter returns the given default when cloud
 * control sets nothing.
 */
public interface ActivityTracker {
    /**
     * Milliseconds to wait after an upload run before the next one.
     */
    int getUploadInterval(int defaultValue);

    /**
     * Number of stored events above which an upload run starts at once.
     */
    int getUploadCount(int defaultValue);
}
