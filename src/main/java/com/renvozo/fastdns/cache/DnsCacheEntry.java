/*
 * Holds one cached DNS answer: the host and network it belongs to, its records, its CNAME, its
 * expiry and the last time a caller used it.
 */
package com.renvozo.fastdns.cache;

import com.renvozo.fastdns.Fastdns;

public class DnsCacheEntry {

    public final String hostname;
    public final int netId;

    // 当前过期时间
    public final long expireTime;

    public final Fastdns.DnsRecord[] addresses;
    public final long timestamp;
    public final String cname;

    public volatile boolean refreshing = false;

    /**
     * Builds a placeholder entry with empty strings, zero times and an empty record array.
     */
    public DnsCacheEntry() {
        this("", 0, 0, new Fastdns.DnsRecord[0], "", 0);
    }

    public DnsCacheEntry(String hostname, int netId, long expireTime, Fastdns.DnsRecord[] addresses, String cname, long timestamp) {
        this.hostname = hostname;
        this.netId = netId;
        this.expireTime = expireTime;
        this.addresses = addresses;
        this.timestamp = timestamp;
        this.cname = cname;
    }

    /**
     * Stays 0 until touch() is called; DnsPoolRefresher compares it with the current wall-clock
     * time to decide whether the host is still active.
     */
    private long lastAccessTime = 0L;

    public void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }
}
