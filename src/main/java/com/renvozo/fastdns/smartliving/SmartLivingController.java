/*
 * Sits in the DNS service chain and, while started, tells its tasks about each lookup that
 * returned records, which lets DnsPoolRefresher keep active hosts fresh. It forwards bad-address
 * reports and profile adjustments to a LocalDnsValidator. It also starts and stops a
 * NetworkMonitor together with the tasks.
 */
package com.renvozo.fastdns.smartliving;

import com.renvozo.fastdns.AppContextHolder;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.network.NetworkMonitor;
import com.renvozo.fastdns.service.BaseDnsService;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.ServiceChain;
import com.renvozo.fastdns.probe.LocalDnsValidator;
import com.renvozo.fastdns.util.CollectionUtils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 智能维护Dns信息，包括自动刷新Dns池
 */
public final class SmartLivingController extends BaseDnsService implements SmartLiving {

    private volatile boolean stopped = true;

    private final LinkedList<SmartLivingTask> tasks = new LinkedList<>();
    private final LocalDnsValidator smartDnsPool;
    private final TaskExecutor executor;
    // 网络变化监听
    private final NetworkMonitor networkMonitor;

    public SmartLivingController(AddressLruCache cache, FastdnsConfig config, Fastdns fastdns) {
        networkMonitor = new NetworkMonitor(AppContextHolder.getContext());

        smartDnsPool = new LocalDnsValidator(cache, 2000);

        smartDnsPool.setEnabled(false);
        executor = TaskExecutor.getInstance();

        // Refreshes every 30 s while some host has been accessed within the last 3 minutes.
        tasks.add(new DnsPoolRefresher(cache, fastdns, 30 * 1000, 3 * 60 * 1000));
    }

    private void notifyTasks() {
        for (SmartLivingTask task : tasks) {
            // Passes the stopped flag itself, so a task's enabled field is true while smart living
            // is stopped.
            task.setEnabled(stopped);
        }
    }

    @Override
    public DnsProfile adjustDnsProfile(String hostname, DnsProfile dnsProfile) {
        return smartDnsPool.applyProfile(hostname, dnsProfile);
    }

    @Override
    public void fbBadInetAddress(String inetAddress) {
        smartDnsPool.enqueue(inetAddress);
    }

    @Override
    public Fastdns.DnsResult lookup(final String hostname, int netId, int address, ServiceChain chain, DnsProfile dnsProfile) {

        // The rest of the chain runs first; this service only looks at the answer and returns it
        // unchanged.
        Fastdns.DnsResult answer = chain.lookup(hostname, netId, address, dnsProfile);
        // 智能刷新开启且解析到地址时，通知各任务
        if (!stopped && answer != null && !CollectionUtils.isArrayEmpty(answer.records)) {
            // Tasks are notified on the business pool, so the caller of the lookup does not wait
            // for them.
            executor.submitTask(new Runnable() {
                @Override
                public void run() {
                    Iterator<SmartLivingTask> iterator = tasks.iterator();
                    while (iterator.hasNext()) {
                        SmartLivingTask task = iterator.next();
                        task.onHostUpdated(hostname);
                    }
                }
            });
        }

        return answer;
    }

    @Override
    public void startSmartLiving() {
        // The flag is set before the tasks are notified, so they receive the new state.
        stopped = false;
        notifyTasks();
        networkMonitor.start();
    }

    @Override
    public void stopSmartLiving() {
        stopped = true;
        notifyTasks();
        networkMonitor.stop();
    }

}
