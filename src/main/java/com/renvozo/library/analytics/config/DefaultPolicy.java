package com.renvozo.library.analytics.config;

import com.renvozo.library.analytics.core.EventRecord;
import com.renvozo.library.analytics.sdk.component.DataPolicy;
import com.renvozo.library.analytics.sdk.event.model.BaseEvent;
import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own page tracking: each page opened by name is stored when it is closed, as a page
 * event (type 2, source 0) with the time it was open. Opening a page that is already open
 * restarts its time.
 */
public final class DefaultPolicy implements DataPolicy {
    private final Map<String, Long> openPages = new HashMap<>();
    private volatile ObserverRegistry<ActivityObserver> registry;

    private DefaultPolicy() {
    }

    public static DataPolicy create() {
        return new DefaultPolicy();
    }

    @Override
    public void setListener(ObserverRegistry<ActivityObserver> registry) {
        this.registry = registry;
    }

    @Override
    public synchronized void startTrackPage(String pageName) {
        if (pageName != null) {
            openPages.put(pageName, System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void stopTrackPage(String pageName) {
        Long start = openPages.remove(pageName);
        if (start != null) {
            storePage(pageName, start, System.currentTimeMillis());
        }
    }

    @Override
    public synchronized void closeAll() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> page : openPages.entrySet()) {
            storePage(page.getKey(), page.getValue(), now);
        }
        openPages.clear();
    }

    private void storePage(String pageName, long start, long end) {
        EventRecord.store(new BaseEvent(2, 0, pageName, start, end - start), registry);
    }
}
