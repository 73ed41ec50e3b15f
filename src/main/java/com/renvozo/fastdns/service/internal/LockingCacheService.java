package com.renvozo.fastdns.service.internal;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.cache.AddressKey;
import com.renvozo.fastdns.cache.DnsCacheEntry;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.ServiceChain;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds a per-hostname lock around the cache lookup. The lock is taken with tryLock,
 * so a lookup never waits for it.
 *
 * A cached entry that is no longer fresh is returned directly; otherwise the lookup
 * goes on down the service chain.
 */
public class LockingCacheService extends CacheService {
    /**
     * One lock per hostname. The holder removes it on unlock, so the map only holds names with a
     * lookup running.
     */
    private ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public LockingCacheService(AddressLruCache cache) {
        super(cache, 0);
    }

    private void lockHostname(String hostname) {
        ReentrantLock lock = locks.get(hostname);
        if (lock == null) {
            synchronized (hostname) {
                lock = new ReentrantLock();
                locks.put(hostname, lock);
            }
        }
        // The tryLock result is ignored, so the lookup goes on whether or not this thread got the
        // lock.
        lock.tryLock();
    }

    private void unlockHostname(String hostname) {
        ReentrantLock lock = locks.get(hostname);
        // A thread that did not get the lock neither unlocks nor removes it.
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
            locks.remove(hostname);
        }
    }

    @Override
    public Fastdns.DnsResult lookup(final String host, final int netId, final int serviceIndex,
                                    final ServiceChain serviceChain,
                                    final DnsProfile profile) {
        lockHostname(host);
        try {
            final AddressKey key = new AddressKey(host, netId);
            final DnsCacheEntry entry = profile.ignoreCache ? null : cache.get(key);

            // Only an expired entry is served from the cache. A fresh or empty entry goes down the
            // chain, and nothing is written back here.
            boolean staleEntry = !isEmptyEntry(entry) && !isFresh(entry);

            return staleEntry
                    ? Fastdns.DnsResult.success(getServiceName(), 0L, entry.addresses)
                    : serviceChain.lookup(key.hostname, key.netId, serviceIndex, profile);

        } finally {
            unlockHostname(host);
        }
    }
}
