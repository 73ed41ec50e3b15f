// Stand-in for Crashlytics (not served by any registry): once installed through Fabric.with it
// logs every uncaught exception, then hands it to the handler that was there before.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    @Override
    protected void onInstall(final Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Crashlytics", "crash in " + context.getPackageName() + " thread " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }
}
