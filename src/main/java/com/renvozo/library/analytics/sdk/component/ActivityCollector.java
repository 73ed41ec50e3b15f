package com.renvozo.library.analytics.sdk.component;

/**
 * Makes the record handed to the lifecycle callbacks from the object that went through a
 * lifecycle step.
 */
public interface ActivityCollector<S, R> {
    R create(S source);
}
