package com.renvozo.library.analytics.sdk.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;

/**
 * One background thread on which the SDK runs its small jobs (database writes, log flushing) in
 * order, plus the hook for idle handlers on the main thread.
 */
public final class TaskExecutor {
    private static volatile TaskExecutor instance;
    private final Handler handler;

    private TaskExecutor() {
        HandlerThread thread = new HandlerThread("Teemo-TaskExecutor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Adds the handler to the main thread's queue; it runs each time that queue goes idle for as
     * long as it returns true.
     */
    public static void addIdleHandler(final MessageQueue.IdleHandler idleHandler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(idleHandler);
            }
        });
    }

    public void execute(Runnable task) {
        handler.post(task);
    }
}
