/*
 * Turns a hostname into a DnsResult by running a fixed-order service chain. The constructor builds
 * it: an optional hostname filter, then two services backed by the shared AddressLruCache, then
 * each configured DnsService, wrapping any that is not a BaseDnsService. It also schedules a
 * background refresh of the network id and loading of the DNS server pool. resolve tags each
 * lookup with the current network id, times it, and logs slow results when warnings are enabled.
 */
package com.renvozo.fastdns.service;

import android.text.TextUtils;

import com.renvozo.fastdns.AppContextHolder;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.internal.CacheService;
import com.renvozo.fastdns.service.internal.HostnameFilterService;
import com.renvozo.fastdns.service.internal.LockingCacheService;
import com.renvozo.fastdns.service.udp.DnsServerPool;
import com.renvozo.fastdns.util.Stopwatch;

import java.util.LinkedList;

public class FastdnsResolver {

    private final ServiceChain chain;
    private final AddressLruCache cache;
    private final boolean warnLongTime;
    private final long slowThresholdMs;

    public FastdnsResolver(AddressLruCache cache, FastdnsConfig config) {
        this.cache = cache;
        this.slowThresholdMs = 300L;
        warnLongTime = config.warnLongTimeDns;
        LinkedList<BaseDnsService> serviceList = new LinkedList<BaseDnsService>();

        // The filter is added only when a white list or black list string is non-empty; without
        // either, the cache service is first.
        if (!TextUtils.isEmpty(config.hostnameWhiteListed) || !TextUtils.isEmpty(config.hostnameBlackListed)) {
            serviceList.add(new HostnameFilterService(config.hostnameWhiteListed, config.hostnameBlackListed));
        }
        serviceList.add(new CacheService(this.cache, 50));
        serviceList.add(new LockingCacheService(this.cache));
        // Order matters: ServiceChain stops at the first service that does not pass the call on,
        // so configured services run only when the earlier ones hand over.
        for (Fastdns.DnsService dnsService : config.dnsServices) {
            if (dnsService instanceof BaseDnsService) {
                serviceList.add((BaseDnsService) dnsService);
            } else {
                serviceList.add(new BaseDnsService.WrappedDnsService(dnsService));
            }
        }
        chain = new ServiceChain(serviceList, config);
        // The network id starts at 0 and is refreshed on the executor, so lookups made before this
        // task finishes use 0.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NetworkIdHelper.refreshNetworkId();
                DnsServerPool.loadServers(AppContextHolder.getContext());
            }
        });
    }

    private Fastdns.DnsResult placeholderResult() {
        Fastdns.DnsRecord record = new Fastdns.DnsRecord("1.2.3.4", "FastdnsService", 0, "fastdns.fastdns.fastdns", "");
        return new Fastdns.DnsResult("", "FastdnsService", 0L, new Fastdns.DnsRecord[]{record});
    }

    public Fastdns.DnsResult resolve(String hostname, DnsProfile profile) {
        // This hostname is answered with the fixed one-record result from placeholderResult,
        // without running the chain or reading the cache.
        if ("fastdns.fastdns.fastdns".equals(hostname)) {
            return placeholderResult();
        }

        Stopwatch sw = Stopwatch.start();
        int networkId = NetworkIdHelper.getNetworkId();

        // Offset 0 starts at the first service; totalTime is set only on a non-null result.
        Fastdns.DnsResult fastdns = chain.lookup(hostname, networkId, 0, profile);
        if (fastdns != null) {
            fastdns.totalTime = sw.stop();
        }
        Logger.debug("hostname: %s, netId: %x, fastdns: %s",
                hostname,
                networkId,
                String.valueOf(fastdns));
        // Logs only with warnLongTimeDns set; a totalTime of 450 passes the threshold of 300 and
        // is reported, while 299 is not.
        if (warnLongTime && fastdns != null && fastdns.totalTime >= slowThresholdMs) {
            Logger.warn("Take too long time: hostname: %s, netId: %x, fastdns: %s",
                    hostname,
                    networkId,
                    String.valueOf(fastdns));
        }
        return fastdns;
    }
}
