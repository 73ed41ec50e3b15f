/*
 * Moves activity lifecycle notifications onto the SDK's task executor. dispatch wraps the activity
 * info in a new EventHolder together with an action code and queues a DispatchTask. That task's
 * run method picks a handler by code. Each handler passes the same event to the SDK's start and
 * stop callback sets. Created and started notify the start callbacks first, while stopped and
 * destroyed notify the stop callbacks first. Any code outside 1 to 4 only logs a warning.
 */
package com.renvozo.library.analytics.sdk.activity;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;

final class ActivityAsyncDispatcher {

    // action: 1 created, 2 started, 3 stopped, 4 destroyed
    void dispatch(ActivityInfo ai, int action) {
        DispatchTask task;
        task = new DispatchTask(ai, action);
        // The handlers run inside the task on the executor, not in this call.
        TaskExecutor.getInstance().execute(task);
    }

    private void handleCreated(EventHolder<ActivityInfo> event) {
        AnalyticsSdk sdk;
        sdk = AnalyticsSdk.getInstance();
        sdk.getStartCallbacks().onCreated(event);
        sdk.getStopCallbacks().onCreated(event);
    }

    private void handleStarted(EventHolder<ActivityInfo> event) {
        AnalyticsSdk sdk;
        sdk = AnalyticsSdk.getInstance();
        sdk.getStartCallbacks().onStarted(event);
        sdk.getStopCallbacks().onStarted(event);
    }

    private void handleStopped(EventHolder<ActivityInfo> event) {
        AnalyticsSdk sdk;
        sdk = AnalyticsSdk.getInstance();
        // The order here is the reverse of handleCreated and handleStarted: stop callbacks see the
        // event before start callbacks.
        sdk.getStopCallbacks().onStopped(event);
        sdk.getStartCallbacks().onStopped(event);
    }

    private void handleDestroyed(EventHolder<ActivityInfo> event) {
        AnalyticsSdk sdk;
        sdk = AnalyticsSdk.getInstance();
        sdk.getStopCallbacks().onDestroyed(event);
        sdk.getStartCallbacks().onDestroyed(event);
    }

    private class DispatchTask implements Runnable {
        int action;
        EventHolder<ActivityInfo> event;

        DispatchTask(ActivityInfo ai, int action) {
            // Each task gets its own holder, and both callback sets in one handler receive that
            // same object.
            this.event = new EventHolder<>(ai);
            this.action = action;
        }

        @Override
        public void run() {
            // The codes must match those passed by the listener: 1 created, 2 started, 3 stopped,
            // 4 destroyed.
            if (action == 1) {
                handleCreated(event);
            } else if (action == 2) {
                handleStarted(event);
            } else if (action == 3) {
                handleStopped(event);
            } else if (action == 4) {
                handleDestroyed(event);
            } else {
                SdkLog.warn("ActivityAsyncDispatcher", "What are you want todo?");
            }
        }
    }
}
