/*
 * Declares the public DNS API and the value types it passes around. Lookups come in layers:
 * getAnswerByHost returns a full DnsResult, getAllByHost its records, and getAddressByHost only
 * their ip strings, while the second getAnswerByHost overload takes a per-call DnsProfile. The
 * start, stop and inject methods report hook state as an InjectResult. DnsService is the
 * single-method source that an implementation keeps in a list to answer a hostname.
 */
package com.renvozo.fastdns;

import com.renvozo.fastdns.service.DnsProfile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Fastdns 对外接口：域名解析、dns 注入与状态。
 */
public interface Fastdns {

    InjectResult startWork();

    boolean injectLibrary(String libraryName);

    InjectResult getCurrentStatus();

    void stopWork();

    boolean onWebViewLoaded();

    void setOnlyLocalDns(boolean value);

    boolean isFastdnsWorking();

    String[] getAddressByHost(String host);

    DnsRecord[] getAllByHost(String host);

    DnsResult getAnswerByHost(String host);

    DnsResult getAnswerByHost(String host, DnsProfile profile);

    DnsResult getCachedAnswerByHost(String host);

    void fbBadInetAddress(String ip);

    void preInitHosts(String[] hosts);

    void destroy();

    /**
     * 一个解析来源
     */
    interface DnsService {
        DnsResult lookup(String hostname);
    }

    /**
     * 一条解析记录
     */
    class DnsRecord {
        /**
         * Public mutable fields; when built from a UDP answer, ttl is the record's TTL in seconds
         * and cname is the last alias seen before it, empty if there was none.
         */
        public String ip;
        public String serviceName;
        public int ttl;
        public String hostname;
        public String cname;

        public DnsRecord(String ip, String serviceName, int ttl, String hostname, String cname) {
            this.ip = ip;
            this.serviceName = serviceName;
            this.ttl = ttl;
            this.hostname = hostname;
            this.cname = cname;
        }

        @Override
        public String toString() {
            return "DnsRecord{" +
                    "ip='" + ip + '\'' +
                    ", serviceName='" + serviceName + '\'' +
                    ", ttl=" + ttl +
                    ", hostname='" + hostname + '\'' +
                    ", cname='" + cname + '\'' +
                    '}';
        }
    }

    /**
     * 一次解析的结果
     */
    class DnsResult {
        /**
         * Defaults are empty strings and an empty array rather than null, so a result from the
         * no-arg constructor can be read without null checks. An empty error marks success:
         * success() passes "" while failure() sets the message.
         */
        public String serviceName = "";
        public String error = "";
        public DnsRecord[] records = new DnsRecord[0];
        public String dnsServers = "";
        public long elapsedMillis;
        public long timestamp;
        public long serviceTime;
        public long lookupTime;
        public long totalTime;

        public DnsResult() {
        }

        /**
         * Stores records as given, so a null array stays null, unlike the default.
         */
        public DnsResult(String error, String serviceName, long elapsedMillis, DnsRecord[] records) {
            this.error = error;
            this.serviceName = serviceName;
            this.elapsedMillis = elapsedMillis;
            this.records = records;
        }

        /**
         * Leaves records as the empty default array and every time field at 0.
         */
        public static DnsResult failure(String error, String serviceName) {
            DnsResult result = new DnsResult();
            result.error = error;
            result.serviceName = serviceName;
            return result;
        }

        public static DnsResult success(String serviceName, long elapsedMillis, DnsRecord[] records) {
            return new DnsResult("", serviceName, elapsedMillis, records);
        }

        public static DnsResult create(String serviceName, long elapsedMillis, DnsRecord[] records) {
            return success(serviceName, elapsedMillis, records);
        }

        @Override
        public String toString() {
            return "DnsResult{" +
                    "serviceName='" + serviceName + '\'' +
                    ", error='" + error + '\'' +
                    ", records=" + Arrays.toString(records) +
                    ", dnsServers='" + dnsServers + '\'' +
                    ", elapsedMillis=" + elapsedMillis +
                    ", serviceTime=" + serviceTime +
                    ", lookupTime=" + lookupTime +
                    ", totalTime=" + totalTime +
                    '}';
        }
    }

    /**
     * dns 注入结果
     */
    class InjectResult {
        /**
         * Both flags start false and the library set starts empty, meaning nothing has been
         * injected.
         */
        public boolean javaInjected = false;
        public boolean webviewInjected = false;
        public Set<String> injectedLibraries = new HashSet<String>();

        @Override
        public String toString() {
            return "InjectResult{" +
                    "javaInjected=" + javaInjected +
                    ", webviewInjected=" + webviewInjected +
                    ", injectedLibraries=" + injectedLibraries +
                    '}';
        }
    }
}
