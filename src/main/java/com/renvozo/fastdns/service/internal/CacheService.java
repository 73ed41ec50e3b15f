/*
 * Serves DNS answers from an LRU cache keyed by hostname and network id, and fills the cache from
 * the rest of the service chain. On a miss, lookup calls fetchAndCache on the caller's thread. On
 * a hit, lookup returns the cached addresses at once and schedules fetchAndCache on the shared
 * task executor to refresh the entry. fetchAndCache stores only non-empty answers, with an expiry
 * derived from the first record's TTL.
 */
package com.renvozo.fastdns.service.internal;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.cache.AddressKey;
import com.renvozo.fastdns.cache.DnsCacheEntry;
import com.renvozo.fastdns.service.BaseDnsService;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.ServiceChain;
import com.renvozo.fastdns.util.CollectionUtils;

//在cache中
public class CacheService extends BaseDnsService {
    protected TaskExecutor executor;
    /**
     * Lower bound, in seconds, on the TTL used for new entries.
     */
    protected final int minTtl;
    protected final AddressLruCache cache;

    public CacheService(AddressLruCache cache, int minTtl) {
        this.cache = cache;
        this.minTtl = minTtl;
        executor = TaskExecutor.getInstance();
    }

    protected boolean isFresh(DnsCacheEntry entry) {
        return entry.expireTime >= System.currentTimeMillis();
    }

    protected boolean isEmptyEntry(DnsCacheEntry entry) {
        return entry == null || CollectionUtils.isArrayEmpty(entry.addresses);
    }

    @Override
    public Fastdns.DnsResult lookup(final String host, final int netId, final int serviceIndex,
                                    final ServiceChain serviceChain, final DnsProfile profile) {

        final AddressKey key = new AddressKey(host, netId);
        // ignoreCache makes every lookup behave as a miss, so it goes down the chain and then
        // rewrites the cache entry.
        final DnsCacheEntry entry = profile.ignoreCache ? null : cache.get(key);

        if (isEmptyEntry(entry)) {
            // With onlyCache, a miss returns null rather than a failure result. An entry with no
            // addresses counts as a miss.
            return profile.onlyCache ? null
                    : fetchAndCache(key, serviceIndex, serviceChain, profile);
        }

        long now = System.currentTimeMillis();
        // Any entry starts a background refresh, and the flag keeps more lookups from queueing
        // another. An expired entry is still served meanwhile; its refresh ignores the cache, as
        // the next service would serve the same expired entry again.
        if (!entry.refreshing) {
            // Asynchronous update
            entry.refreshing = true;
            if (entry.expireTime < now) {
                profile.ignoreCache = true;
            }

            executor.submitTask(new Runnable() {
                @Override
                public void run() {
                    fetchAndCache(key, serviceIndex, serviceChain, profile);
                }
            });
        }

        entry.touch();

        Fastdns.DnsResult result = Fastdns.DnsResult
                .success(getServiceName(), 0L, entry.addresses);
        result.dnsServers = entry.cname;
        result.timestamp = entry.timestamp;
        return result;
    }

    protected Fastdns.DnsResult fetchAndCache(AddressKey key, int serviceIndex,
                                              ServiceChain serviceChain, DnsProfile profile) {

        Fastdns.DnsResult result = serviceChain
                .lookup(key.hostname, key.netId, serviceIndex, profile);
        if (result.records != null && result.records.length > 0) {
            // The entry's TTL is the larger of the first record's TTL and minTtl. With a first TTL
            // of 30 and a minTtl of 60, the entry expires 60000 ms from now.
            int ttl = result.records[0].ttl > minTtl ? result.records[0].ttl : minTtl;
            DnsCacheEntry entry = new DnsCacheEntry(key.hostname, ttl, ttl * 1000 +
                    System.currentTimeMillis(), result.records,
                    result.dnsServers, result.elapsedMillis);
            entry.touch();
            cache.put(key, entry);
        }
        return result;
    }

    protected String getServiceName() {
        return "cacheService";
    }
}
