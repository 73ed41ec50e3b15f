/*
 * Resolves a hostname by querying the DNS servers from DnsServerPool over UDP in turn, falling
 * back to a native lookup when no servers are available, and hands off to the next service in the
 * chain when that yields nothing. lookup picks one of three paths from the profile: skip straight
 * to the chain, run the local query on a bounded pool with a timeout, or run it on the caller's
 * thread. The pool and the last seen network id are static, so every instance shares them.
 */
package com.renvozo.fastdns.service.internal;

import android.content.Context;
import android.system.ErrnoException;
import android.text.TextUtils;

import com.renvozo.fastdns.AppContextHolder;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.Fastdns.DnsRecord;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.BaseDnsService;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.ServiceChain;
import com.renvozo.fastdns.service.udp.DnsServerPool;
import com.renvozo.fastdns.service.udp.DnsUdpClient;
import com.renvozo.fastdns.util.CollectionUtils;
import com.renvozo.fastdns.util.Stopwatch;
import com.renvozo.fastdns.util.SystemDnsResolver;
import com.renvozo.fastdns.util.ThrowableUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 使用本地地址进行查询, 因为本地查询会很快并且超时时间都是人为设定的, 所以可能出现超时的情况, 发生超时的时候会继续走下一个Service.
 */
public class LocalService extends BaseDnsService {
    private final DnsUdpClient queryClient = new DnsUdpClient();
    /**
     * netId seen by the previous server lookup; a change makes getDnsServers reload the server
     * list.
     */
    private static int lastDnsType;

    /**
     * Lookup pool shared by all instances. The sized constructor replaces it, while initService
     * creates it only when none exists.
     */
    private static ThreadPoolExecutor executor;

    public LocalService() {
    }

    public LocalService(int maxThreadPoolSize) {
        executor = TaskExecutor.createLookupPool(2, maxThreadPoolSize);
    }

    private Fastdns.DnsResult lookupLocal(final String hostname, final int netId, final int serviceIndex,
                                          final ServiceChain serviceChain, final DnsProfile profile) {

        Fastdns.DnsResult result = null;
        boolean rejectHappen = false;
        try {
            result = lookupWithTimeout(hostname, netId, profile);
        } catch (Throwable e) {
            // A rejected submit means the pool is full. It is remembered so that, when there is no
            // further service, the query can still run on this thread.
            if (e instanceof RejectedExecutionException) {
                rejectHappen = true;
                Logger.warn("There is no free space in threadPool for hosntame: %s", hostname);
            } else {
                Logger.warn(
                        "We do local dns lookup failed! Maybe is timeout. hostname: %s, error: %s",
                        hostname, String.valueOf(ThrowableUtils.rootCause(e)));
            }
        }

        // An empty or missing result moves on to the next service when one exists and
        // onlyLocalService is off. Otherwise a rejected submit gets a second, synchronous attempt,
        // while a timeout or error ends in a failure result.
        if (result == null || CollectionUtils.isArrayEmpty(result.records)) {
            if (hasNextService(serviceChain, serviceIndex, profile)) {
                Logger.debug("Do local lookup with timeout failed!! We go next chain. hostname [%s]", hostname);
                return lookupNextService(hostname, netId, serviceIndex, serviceChain, profile);
            }
            if (rejectHappen) {
                Logger.debug("Do local lookup with timeout failed!! And there is no other service or onlyLocalService=true,we do localDns！");
                return lookupLocalThenChain(hostname, netId, serviceIndex, serviceChain, profile);
            }
        }
        // A non-null result with no records is returned as it is, not replaced by the failure.
        return result == null
                ? Fastdns.DnsResult.failure("Do lookup local timeout failed, and maybe we have not other service to do.", getServiceName())
                : result;
    }

    private boolean hasNextService(ServiceChain serviceChain, int serviceIndex, DnsProfile profile) {
        // A later service exists when position serviceIndex - 1 is not the chain's last;
        // onlyLocalService counts as having none.
        return !serviceChain.isLastedService(serviceIndex - 1) && !profile.onlyLocalService;
    }

    private native String[] nativeLookupHostname(String hostname);

    private DnsRecord[] lookupNative(String hostname) {
        // Blank strings in the native answer are dropped, and each address becomes a record with a
        // fixed TTL of 30. The method returns an empty array, not null, when there is nothing.
        String[] ips = nativeLookupHostname(hostname);

        DnsRecord[] records = null;
        if (!CollectionUtils.isArrayEmpty(ips)) {
            List<DnsRecord> list = new LinkedList<>();
            for (String ip : ips) {
                if (!TextUtils.isEmpty(ip)) {
                    list.add(
                            new DnsRecord(ip, getServiceName(), 30, hostname, "")
                    );
                }
            }
            records = list.toArray(new DnsRecord[list.size()]);
        }
        Logger.debug("Native query answer: %s, hostname:%s", Arrays.toString(records), hostname);
        return null == records ? new DnsRecord[0] : records;
    }

    /**
     * 对超时任务再处理
     */
    protected Fastdns.DnsResult lookupWithTimeout(final String hostname, final int netId,
                                                  final DnsProfile profile) throws Throwable {

        Future<Fastdns.DnsResult> future = null;
        try {
            // A full pool makes submit throw RejectedExecutionException before any future exists.
            // That exception passes through the catch unchanged to lookupLocal.
            future = executor.submit(new Callable<Fastdns.DnsResult>() {
                @Override
                public Fastdns.DnsResult call() throws Exception {
                    return lookupLocalDns(hostname, netId, profile);
                }
            });
            // Waits at most maxDnsTimeoutMillis. On timeout the catch below cancels the task and
            // rethrows, so the caller can go on to the next service.
            return future.get(profile.maxDnsTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            // future.get wraps task failures in ExecutionException, so the root cause is checked.
            // cancel(true) interrupts the worker still running the query.
            Throwable rootCause = ThrowableUtils.rootCause(e);
            if (rootCause instanceof TimeoutException) {
                // 超时后取消原任务, 交给调用方处理
                future.cancel(true);
            }
            //其它异常因为会有调用方处理, 所以抛出来.
            throw e;
        }

    }

    private DnsServerPool.DnsServer[] getDnsServers(int netId) {
        Context context = AppContextHolder.getContext();
        // With no application context the list is empty, which makes queryDnsServers return null
        // and lookupLocalDns fall back to the native lookup.
        if (context == null) return new DnsServerPool.DnsServer[0];
        // A new netId reloads the server list and records the id, while the same id as last time
        // reuses the servers still marked valid. Because lastDnsType starts at 0, a first lookup
        // with netId 0 skips the reload.
        if (netId != lastDnsType) {
            lastDnsType = netId;
            return DnsServerPool.loadServers(context);
        } else {
            return DnsServerPool.getValidServers(context);
        }
    }

    private Fastdns.DnsResult lookupLocalThenChain(String hostname, int netId, int serviceIndex,
                                                   ServiceChain serviceChain, DnsProfile profile) {
        // Runs on the calling thread with no overall timeout; only localDnsQueryTimeoutMillis
        // bounds each server query.
        final Fastdns.DnsResult localResult = lookupLocalDns(hostname, netId, profile);
        return CollectionUtils.isArrayEmpty(localResult.records)
                ? lookupNextService(hostname, netId, serviceIndex, serviceChain, profile)
                : localResult;
    }

    /**
     * 先查询DNS服务器, 没有可用的服务器结果时走系统解析
     */
    private Fastdns.DnsResult lookupLocalDns(String hostname, int netId, DnsProfile profile) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        DnsRecord[] records = queryDnsServers(hostname, netId, profile);

        // queryDnsServers returns null only when it got no usable servers. An empty answer from
        // listed servers never reaches the native lookup.
        if (records == null) {
            records = lookupNative(hostname);
        }

        if (CollectionUtils.isArrayEmpty(records))
            return Fastdns.DnsResult.failure(String.format(
                    "We can not find hostname[%s] record by local dns !!!", hostname), getServiceName());

        final Fastdns.DnsResult result = new Fastdns.DnsResult();
        result.records = records;
        result.serviceName = getServiceName();
        // The stopwatch started before the server queries, so this includes any native fallback.
        result.elapsedMillis = stopwatch.elapsedMillis();
        result.timestamp = result.elapsedMillis;
        // withDnsServers adds the system's configured DNS servers, joined under the label local; a
        // null list becomes empty.
        if (profile.withDnsServers) {
            String[] servers = SystemDnsResolver.getServers(AppContextHolder.getContext());
            result.dnsServers = SystemDnsResolver
                    .joinServers(servers == null ? new String[0] : servers, "local");
        }
        return result;
    }

    private Fastdns.DnsResult lookupNextService(String hostname, int netId, int serviceIndex,
                                                ServiceChain serviceChain, DnsProfile profile) {
        // With onlyLocalService the chain is never called, and a failure result comes back
        // instead.
        return !profile.onlyLocalService ? serviceChain
                .lookup(hostname, netId, serviceIndex, profile)
                : Fastdns.DnsResult
                .failure("Lookup by local dns failed and you set onlyLocalService!", getServiceName());
    }

    private DnsRecord[] queryDnsServers(String hostname, int netId, DnsProfile profile) {
        DnsServerPool.DnsServer[] dnsServers = getDnsServers(netId);
        if (CollectionUtils.isArrayEmpty(dnsServers)) {
            Logger.debug("We can not find dns servers!!! hostname: %s", hostname);
            return null;
        }

        DnsRecord[] dnsRecords = null;
        // Servers are tried in order, and entries with no address are skipped, until one returns a
        // non-empty answer. An empty or failed answer moves on to the next server.
        for (DnsServerPool.DnsServer dnsServer : dnsServers) {
            if (dnsServer == null || TextUtils.isEmpty(dnsServer.address)) continue;
            try {
                Logger.debug("Start try dns querying... hostname:%s, dns:%s", hostname, dnsServer);
                dnsRecords = queryClient
                        .resolve(hostname, dnsServer.address, profile.localDnsQueryTimeoutMillis);
            } catch (Throwable e) {
                Throwable cause = ThrowableUtils.rootCause(e);
                Logger.debug("Hostname: %s, Dns server query error! \n %s", hostname, String.valueOf(cause));
                // Only an ErrnoException root cause counts against the server in the pool; other
                // errors are only logged.
                if (cause instanceof ErrnoException) {
                    DnsServerPool.recordFailure(dnsServer);
                }
            }
            if (!CollectionUtils.isArrayEmpty(dnsRecords)) {
                break;
            }
        }
        Logger.debug("Dns query answers: %s, Hostname: %s", Arrays.toString(dnsRecords), hostname);

        return null == dnsRecords ? new DnsRecord[0] : dnsRecords;
    }

    @Override
    public void initService(FastdnsConfig config) {
        // Keeps a pool already created by another instance or by the sized constructor. Core size
        // is 2, and the maximum comes from the config.
        if (executor == null) {
            executor = TaskExecutor.createLookupPool(2, config.localDnsMaxThreadPoolSize);
        }
    }

    @Override
    public Fastdns.DnsResult lookup(final String hostname, final int netId,
                                    final int serviceIndex,
                                    final ServiceChain serviceChain,
                                    final DnsProfile profile) {

        // skipLocalIfAllowed bypasses the local query only when a later service exists; for the
        // last service the local query still runs. localTimeoutEnable then chooses the bounded
        // pool path over the synchronous one.
        if (profile.skipLocalIfAllowed && !serviceChain.isLastedService(serviceIndex - 1)) {
            return serviceChain.lookup(hostname, netId, serviceIndex, profile);
        } else if (profile.localTimeoutEnable) {
            return lookupLocal(hostname, netId, serviceIndex, serviceChain, profile);
        } else {
            return lookupLocalThenChain(hostname, netId, serviceIndex, serviceChain, profile);
        }
    }

    public static String getServiceName() {
        return "localService";
    }
}
