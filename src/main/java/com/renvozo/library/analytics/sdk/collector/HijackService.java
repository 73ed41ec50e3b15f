package com.renvozo.library.analytics.sdk.collector;

import com.renvozo.library.analytics.sdk.component.ObserverList;
import com.renvozo.library.analytics.sdk.component.StorageCenter;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;
import com.renvozo.library.analytics.sdk.event.model.BaseEvent;
import com.renvozo.library.analytics.sdk.observer.EventHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Automatic activity pages: an activity's page opens when it starts and closes when it stops;
 * each closed page is stored as a page event (type 2, source 1) named after the activity class,
 * with the time it was visible. Whether these events are kept is up to the StorageCenter's flags.
 */
public class HijackService implements ObserverList<EventHolder<ActivityInfo>> {
    private final Map<Integer, Long> startTimes = new HashMap<>();

    @Override
    public void onCreated(EventHolder<ActivityInfo> event) {
    }

    @Override
    public synchronized void onStarted(EventHolder<ActivityInfo> event) {
        ActivityInfo info = event.getData();
        startTimes.put(info.getIdentity(), info.getTime());
    }

    @Override
    public void onStopped(EventHolder<ActivityInfo> event) {
        ActivityInfo info = event.getData();
        Long start;
        synchronized (this) {
            start = startTimes.remove(info.getIdentity());
        }
        if (start == null) {
            return;
        }
        StorageCenter storage = AnalyticsSdk.getInstance().getStorageCenter();
        if (storage != null) {
            storage.add(new BaseEvent(2, 1, info.getName(), start, info.getTime() - start));
        }
    }

    @Override
    public synchronized void onDestroyed(EventHolder<ActivityInfo> event) {
        startTimes.remove(event.getData().getIdentity());
    }
}
