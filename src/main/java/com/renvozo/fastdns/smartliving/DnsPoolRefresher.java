/*
 * Keeps recently used cache entries fresh. A host update schedules a delayed refresh task, which
 * scans a snapshot of the cache and re-resolves active hosts that are about to expire. The task
 * then reposts itself every refreshIntervalMs until no entry has been accessed within
 * activeWindowMs.
 */
package com.renvozo.fastdns.smartliving;

import com.renvozo.fastdns.DnsProfileFactory;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.cache.AddressKey;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.cache.DnsCacheEntry;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.DnsProfile;

import java.util.Iterator;
import java.util.Map;

public class DnsPoolRefresher extends SmartLivingTask {

    private AddressLruCache cache;
    private Fastdns fastdns;

    private long refreshIntervalMs;

    // 在该时间范围内，判定为Active
    private long activeWindowMs;

    // 没有调度中的刷新任务时为 true
    private volatile boolean idle = true;

    public DnsPoolRefresher(AddressLruCache cache, Fastdns fastdns, long refreshIntervalMs, long activeWindowMs) {
        this.cache = cache;
        this.fastdns = fastdns;
        this.refreshIntervalMs = refreshIntervalMs;
        this.activeWindowMs = activeWindowMs;
    }

    /**
     * Synchronized with the idle check, so at most one refresh chain is pending at a time. enabled
     * carries the controller's stopped flag, so nothing is scheduled while smart living is
     * stopped.
     */
    private synchronized void scheduleRefresh() {
        if (idle && !enabled) {
            idle = false;
            TaskExecutor.executeDelayed(createRefreshTask(), refreshIntervalMs);
        }
    }

    private Runnable createRefreshTask() {

        final Runnable refreshTask = new Runnable() {

            @Override
            public void run() {

                Logger.debug("Start refresh dns pool... hostname length[%d]", cache.size());

                long latestRequestTime = 0;

                Iterator<Map.Entry<AddressKey, DnsCacheEntry>> iterator = cache.snapshot().entrySet().iterator();
                while (iterator.hasNext()) {

                    Map.Entry<AddressKey, DnsCacheEntry> entry = iterator.next();
                    DnsCacheEntry dnsRecord = entry.getValue();

                    // Tracks the newest access time across all entries; with an empty cache it
                    // stays 0, and the chain stops below.
                    if (dnsRecord.getLastAccessTime() > latestRequestTime) {
                        latestRequestTime = dnsRecord.getLastAccessTime();
                    }

                    // Only hosts touched within the window are considered. expireTime is absolute
                    // wall-clock milliseconds, so an entry expiring at now+4000 is refreshed while
                    // one at now+6000 waits for a later pass. An entry that has already expired
                    // gives a negative gap and is refreshed too.
                    if (System.currentTimeMillis() - dnsRecord.getLastAccessTime() < activeWindowMs) {

                        // 是否将在 5 秒内过期
                        boolean shouldRefresh = (dnsRecord.expireTime - System.currentTimeMillis()) <= 5000;

                        if (shouldRefresh) {
                            // 忽略缓存并跳过本服务，强制重新解析
                            DnsProfile profile = DnsProfileFactory.INSTANCE.get(dnsRecord.hostname);

                            // Before the host is resolved again, the profile is set to ignore the
                            // cache and lists SmartLivingController in skipServices.
                            profile.ignoreCache = true;
                            profile.skipServices.add(SmartLivingController.class.getName());

                            fastdns.getAnswerByHost(dnsRecord.hostname, profile);
                        }
                    }

                }


                boolean isIdle = (System.currentTimeMillis() - latestRequestTime >= activeWindowMs);

                if (!enabled && !isIdle) {
                    TaskExecutor.executeDelayed(this, refreshIntervalMs);
                } else {

                    // Clearing idle lets the next onHostUpdated start a new chain.
                    idle = true;
                    Logger.debug("DnsPool refresh task is stop now!");
                }
            }
        };

        return refreshTask;
    }

    @Override
    public void onHostUpdated(String hostname) {
        scheduleRefresh();
    }
}
