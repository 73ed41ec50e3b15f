/*
 * Runs background work for the library on one lazily created singleton. Immediate tasks go to a
 * fixed pool of two low-priority threads, and delayed tasks go to a Handler on a dedicated
 * HandlerThread. The static execute and executeDelayed helpers forward to the current instance and
 * create it on first use. release() shuts both down and clears the instance, so the next static
 * call builds a fresh executor. createLookupPool does not use the singleton.
 */
package com.renvozo.fastdns.executor;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fastdns 异步任务调度类（Java implement thread pools）。
 */

public class TaskExecutor {

    private volatile boolean stopped = false;

    private ExecutorService businessPool;
    private HandlerThread handlerThread;
    private Handler handler;

    private static volatile TaskExecutor instance;

    /**
     * The instance field is volatile, so with this double check another thread never sees a
     * half-built executor.
     */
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

    public static void execute(Runnable task) {
        TaskExecutor.getInstance().submitTask(task);
    }

    public static void executeDelayed(Runnable task, long delayMills) {
        TaskExecutor.getInstance().postDelayedTask(task, delayMills);
    }

    public static void release() {
        if (instance != null) {
            instance.shutdown();
        }
        instance = null;
    }

    private TaskExecutor() {
        businessPool = Executors.newFixedThreadPool(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Fastdns_business_thread_pools");
                // Priority 3 is below Thread.NORM_PRIORITY (5), so these threads yield to normal
                // work.
                thread.setPriority(3);
                return thread;
            }
        });
        handlerThread = new HandlerThread("Fastdns_delay_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private void shutdown() {
        // Set first so that submitTask and postDelayedTask stop using the pool and the handler,
        // which is nulled below.
        this.stopped = true;

        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely still runs messages that are already due but drops later delayed
                // ones; it exists only from API 18, so older devices fall back to quit.
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handler = null;
        }

        if (businessPool != null) {
            businessPool.shutdownNow();
        }
    }

    public void submitTask(final Runnable task) {
        if (!stopped) {
            businessPool.submit(task);
        }
    }

    public void postDelayedTask(final Runnable task, long delayMills) {
        if (!stopped) {
            handler.postDelayed(task, delayMills);
        }
    }

    /**
     * 创建 DNS 查询线程池.
     *
     * @param minimum 最小并发数
     * @param maximum 最大并发数，小于最小并发数时取最小并发数
     * @return ThreadPoolExecutor instance.
     */
    public static ThreadPoolExecutor createLookupPool(int minimum, int maximum) {
        int corePoolSize = minimum;
        int maxPoolSize = maximum;
        // Example: minimum 4 and maximum 2 give a pool of 4 to 4 threads.
        if (maxPoolSize < corePoolSize) {
            maxPoolSize = corePoolSize;
        }
        int keepAliveTime = 60;
        // A SynchronousQueue holds no tasks, so each submission needs an idle or new thread. Once
        // maxPoolSize threads are busy, the default abort policy throws
        // RejectedExecutionException. Threads above the core size end after 60 idle seconds.
        BlockingQueue<Runnable> workQueue = new SynchronousQueue<Runnable>();

        return new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "Fastdns_lookup_thread_pools");
                    }
                });
    }

}
