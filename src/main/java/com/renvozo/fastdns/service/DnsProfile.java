/*
 * Carries the options for one lookup as public fields. DnsProfileFactory sets hostname and copies
 * five fields from the config. It leaves ignoreCache, onlyCache, skipLocalIfAllowed and
 * skipServices at their defaults, which callers then change on their own copy, as
 * getCachedAnswerByHost does with onlyCache.
 */
package com.renvozo.fastdns.service;

import java.util.HashSet;
import java.util.Set;

/**
 * 单次解析的参数，由 {@link com.renvozo.fastdns.DnsProfileFactory} 按配置生成。
 */
public class DnsProfile {

    public String hostname = "";

    // 忽略缓存，强制走后续服务
    public boolean ignoreCache = false;

    // 只读缓存，未命中时返回 null
    public boolean onlyCache = false;

    // 本地解析失败后不再走其他服务
    public boolean onlyLocalService = false;

    // 允许时跳过本地解析
    public boolean skipLocalIfAllowed = false;

    // 本地解析是否放入线程池并限时
    public boolean localTimeoutEnable = true;

    // 本地解析限时
    public long maxDnsTimeoutMillis = 1000L;

    // 单个 dns 服务器的 udp 查询超时
    public int localDnsQueryTimeoutMillis = 1000;

    // 结果中是否附带 dns 服务器列表
    public boolean withDnsServers = false;

    // 本次解析要跳过的服务类名
    public Set<String> skipServices = new HashSet<String>();

    /**
     * skipServices is printed through the HashSet's own toString, so the order of its names is not
     * fixed.
     */
    @Override
    public String toString() {
        return "DnsProfile{" +
                "hostname='" + hostname + '\'' +
                ", ignoreCache=" + ignoreCache +
                ", onlyCache=" + onlyCache +
                ", onlyLocalService=" + onlyLocalService +
                ", skipLocalIfAllowed=" + skipLocalIfAllowed +
                ", localTimeoutEnable=" + localTimeoutEnable +
                ", maxDnsTimeoutMillis=" + maxDnsTimeoutMillis +
                ", localDnsQueryTimeoutMillis=" + localDnsQueryTimeoutMillis +
                ", withDnsServers=" + withDnsServers +
                ", skipServices=" + skipServices +
                '}';
    }
}
