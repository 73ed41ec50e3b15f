/*
 * Holds every Fastdns setting as a public mutable field. The builder fills one instance, which is
 * then shared by reference with the running MTFastdns and with DnsProfileFactory, so later writes
 * such as setOnlyLocalDns take effect on the lookups that follow.
 */
package com.renvozo.fastdns;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Fastdns 配置，由 {@link MTFastdns.Builder} 填写。
 */
public class FastdnsConfig {

    // 按顺序参与解析的服务
    public List<Fastdns.DnsService> dnsServices = new LinkedList<Fastdns.DnsService>();

    // 只解析与之完全匹配的域名（正则），空为不限
    public String hostnameWhiteListed = "";

    // 不解析与之完全匹配的域名（正则），空为不限
    public String hostnameBlackListed = "";

    // 是否启用 Fastdns 解析
    public boolean dnsServiceEnable = true;

    // 注入开关
    public boolean javaEnable = false;
    /**
     * enableHook sets this together with javaEnable.
     */
    public boolean nativeEnable = false;
    public boolean webviewEnable = false;
    public boolean enableLoadLibraryListener = false;
    public Set<String> extraLibraries = new HashSet<String>();

    // 本地解析
    public boolean onlyLocalDns = false;
    public int localDnsMaxThreadPoolSize = 10;
    public boolean localTimeoutEnable = true;
    /**
     * Both timeouts are in milliseconds and are copied into the profile fields of the same names
     * for every lookup.
     */
    public long maxDnsTimeoutMillis = 1000L;
    public int localDnsQueryTimeoutMillis = 1000;
    public boolean withDnsServers = false;

    // 智能刷新
    public boolean smartLivingEnable = true;

    // 日志
    public boolean debugLoggingEnable = false;
    public boolean warnLongTimeDns = false;

    @Override
    public String toString() {
        // Only some fields are printed; the timeout, thread pool, library and smart-living
        // settings are left out.
        return "FastdnsConfig{" +
                "dnsServices=" + dnsServices +
                ", hostnameWhiteListed='" + hostnameWhiteListed + '\'' +
                ", hostnameBlackListed='" + hostnameBlackListed + '\'' +
                ", dnsServiceEnable=" + dnsServiceEnable +
                ", javaEnable=" + javaEnable +
                ", nativeEnable=" + nativeEnable +
                ", webviewEnable=" + webviewEnable +
                ", onlyLocalDns=" + onlyLocalDns +
                ", debugLoggingEnable=" + debugLoggingEnable +
                ", warnLongTimeDns=" + warnLongTimeDns +
                '}';
    }
}
