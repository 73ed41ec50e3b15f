package com.renvozo.library.analytics.core;

import android.content.Context;

import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.observer.Observable;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.StateObserver;

/**
 * Turns the stored launch events into app state: its listener watches the stored events, and an
 * app start (101) or app end (102) is passed on to the state observers as start or stop.
 */
public class SessionTracker implements Observable<StateObserver> {
    private volatile ObserverRegistry<StateObserver> registry;
    private final ActivityObserver listener = new ActivityObserver() {
        @Override
        public void onEventAdded(int eventType) {
            ObserverRegistry<StateObserver> r = registry;
            if (r == null) {
                return;
            }
            if (eventType == 101) {
                r.getNotifier().onStart();
            } else if (eventType == 102) {
                r.getNotifier().onStop();
            }
        }
    };

    /**
     * The state comes only from the stored events, so nothing is read from the context.
     */
    public SessionTracker(Context context) {
    }

    @Override
    public void setListener(ObserverRegistry<StateObserver> registry) {
        this.registry = registry;
    }

    public ActivityObserver getListener() {
        return listener;
    }
}
