/*
 * Turns the current FastdnsConfig into a fresh DnsProfile for each lookup, copying the local-DNS
 * options and the hostname.
 */
package com.renvozo.fastdns;

import com.renvozo.fastdns.service.DnsProfile;

/**
 * 按当前配置生成每次解析用的 {@link DnsProfile}；每次都返回新对象，调用方可随意修改。
 */
public enum DnsProfileFactory {
    INSTANCE;

    private volatile FastdnsConfig config = new FastdnsConfig();

    public void setConfig(FastdnsConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    public DnsProfile get(String hostname) {
        // The volatile field is read once, so one call copies from a single config object even if
        // setConfig runs at the same time; setConfig ignores null.
        FastdnsConfig c = config;
        DnsProfile profile = new DnsProfile();
        profile.hostname = hostname;
        profile.onlyLocalService = c.onlyLocalDns;
        profile.localTimeoutEnable = c.localTimeoutEnable;
        profile.maxDnsTimeoutMillis = c.maxDnsTimeoutMillis;
        profile.localDnsQueryTimeoutMillis = c.localDnsQueryTimeoutMillis;
        profile.withDnsServers = c.withDnsServers;
        return profile;
    }
}
