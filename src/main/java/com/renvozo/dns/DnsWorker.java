/*
 * Runs posted tasks one at a time on its own background HandlerThread; the shared INSTANCE starts
 * its thread when the class loads, and each further instance starts another.
 */
package com.renvozo.dns;

import android.os.Handler;
import android.os.HandlerThread;

public class DnsWorker {
    public static DnsWorker INSTANCE = new DnsWorker();

    private final HandlerThread thread;
    private final Handler handler;

    public DnsWorker() {
        thread = new HandlerThread("MTDnsAsync");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * @param delayMillis delay in ms
     */
    public void postTask(Runnable callable, long delayMillis) {
        handler.postDelayed(callable, delayMillis);
    }
}
