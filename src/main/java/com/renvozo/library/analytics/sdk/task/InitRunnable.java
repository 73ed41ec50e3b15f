package com.renvozo.library.analytics.sdk.task;

import com.renvozo.library.analytics.sdk.log.SdkLog;

/**
 * Starts the given part off the main thread, then runs the action only if the part reports
 * ready afterwards.
 */
public class InitRunnable implements Runnable {
    private final Startable startable;
    private final Runnable action;

    public InitRunnable(Startable startable, Runnable action) {
        this.startable = startable;
        this.action = action;
    }

    @Override
    public void run() {
        long time = System.currentTimeMillis();
        startable.start();
        if (!startable.isReady()) {
            SdkLog.error("InitRunnable", "Teemo is not ready after start, check the app key, password, rsa key and et version.");
            return;
        }
        action.run();
        SdkLog.info("InitRunnable", "TimeElapsed(%s):%sms", "Teemo.init", System.currentTimeMillis() - time);
    }
}
