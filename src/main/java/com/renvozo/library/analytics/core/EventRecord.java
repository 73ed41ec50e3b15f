package com.renvozo.library.analytics.core;

import com.renvozo.library.analytics.sdk.component.StorageCenter;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.event.model.BaseEvent;
import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;

/**
 * The StorageCenter the clients hand to the SDK builder. The flags (AnalyticsFacade setFlags)
 * choose which kinds of events are kept: FLAG_LAUNCH app start/end and session markers,
 * FLAG_CUSTOM the app's custom events, FLAG_AUTO_PAGE the automatic activity pages. Kept events
 * are written on the TaskExecutor, then the event observers are told their type.
 */
public class EventRecord implements StorageCenter {
    public static final int FLAG_LAUNCH = 0x001;
    public static final int FLAG_CUSTOM = 0x010;
    public static final int FLAG_AUTO_PAGE = 0x100;

    private final int flags;
    private volatile ObserverRegistry<ActivityObserver> registry;

    public EventRecord(int flags) {
        this.flags = flags;
    }

    @Override
    public void setListener(ObserverRegistry<ActivityObserver> registry) {
        this.registry = registry;
    }

    @Override
    public void add(BaseEvent event) {
        if (isKept(event)) {
            store(event, registry);
        }
    }

    private boolean isKept(BaseEvent event) {
        int type = event.getType();
        if (type == 101 || type == 102 || type == -101 || type == -102) {
            return (flags & FLAG_LAUNCH) != 0;
        } else if (type == 1) {
            return (flags & FLAG_CUSTOM) != 0;
        } else if (type == 2 && event.getSource() == 1) {
            return (flags & FLAG_AUTO_PAGE) != 0;
        }
        return true;
    }

    /**
     * Writes the event on the TaskExecutor (an event time of 0 becomes the time of this call)
     * and then tells the registry's observers, when there is a registry.
     */
    public static void store(final BaseEvent event, final ObserverRegistry<ActivityObserver> registry) {
        final long time = event.getTime() > 0 ? event.getTime() : System.currentTimeMillis();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                com.renvozo.library.analytics.sdk.entity.EventRecord.Builder builder =
                        new com.renvozo.library.analytics.sdk.entity.EventRecord.Builder()
                                .setEventName(event.getName())
                                .setType(event.getType())
                                .setSubType(event.getSource())
                                .setTime(time)
                                .setDuration(event.getDuration());
                if (event.getParams() != null) {
                    for (BaseEvent.Param param : event.getParams()) {
                        if (param != null) {
                            builder.putParam(param.key, param.value);
                        }
                    }
                }
                long id = EventDatabase.insert(AnalyticsSdk.getInstance().getAppContext(), builder.build());
                if (id != -1 && registry != null) {
                    registry.getNotifier().onEventAdded(event.getType());
                }
            }
        });
    }
}
