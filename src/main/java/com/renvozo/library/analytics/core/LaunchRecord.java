package com.renvozo.library.analytics.core;

import com.renvozo.library.analytics.sdk.component.ObserverList;
import com.renvozo.library.analytics.sdk.component.StorageCenter;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;
import com.renvozo.library.analytics.sdk.event.model.BaseEvent;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.util.RandomStrings;

/**
 * App launches, from the activity start/stop steps: when the first activity starts the app comes
 * to the foreground and a session begins (session start marker -101 named by a new session id,
 * then app start 101); when the last started activity stops it leaves the foreground (app end
 * 102 with the foreground time, then session end marker -102).
 */
public class LaunchRecord implements ObserverList<EventHolder<ActivityInfo>> {
    private int startedCount;
    private String sessionId;
    private long launchTime;

    @Override
    public void onCreated(EventHolder<ActivityInfo> event) {
    }

    @Override
    public synchronized void onStarted(EventHolder<ActivityInfo> event) {
        if (startedCount++ > 0) {
            return;
        }
        launchTime = event.getData().getTime();
        sessionId = RandomStrings.randomString(16);
        StorageCenter storage = AnalyticsSdk.getInstance().getStorageCenter();
        if (storage != null) {
            storage.add(new BaseEvent(-101, 0, sessionId, launchTime));
            storage.add(new BaseEvent(101, 0, "app_start", launchTime));
        }
    }

    @Override
    public synchronized void onStopped(EventHolder<ActivityInfo> event) {
        if (startedCount == 0 || --startedCount > 0) {
            return;
        }
        long time = event.getData().getTime();
        StorageCenter storage = AnalyticsSdk.getInstance().getStorageCenter();
        if (storage != null) {
            storage.add(new BaseEvent(102, 0, "app_end", time, time - launchTime));
            storage.add(new BaseEvent(-102, 0, sessionId, time));
        }
        sessionId = null;
    }

    @Override
    public void onDestroyed(EventHolder<ActivityInfo> event) {
    }
}
