/*
 * Checks in the background whether addresses that the local resolver put in the cache actually
 * accept connections. enqueue marks a hostname as pending and submits a task, and while it is
 * pending applyProfile sets skipLocalIfAllowed on the profile passed in. The task probes each
 * cached address. Any successful connection clears the pending mark, and if every address is
 * unreachable the cache entry is removed. The pending list is shared between callers and executor
 * threads and is locked on each access.
 */
package com.renvozo.fastdns.probe;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.cache.AddressKey;
import com.renvozo.fastdns.cache.DnsCacheEntry;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.NetworkIdHelper;
import com.renvozo.fastdns.service.internal.LocalService;
import com.renvozo.fastdns.util.CollectionUtils;

import java.util.LinkedList;

/**
 * 本地解析验证器。
 * <p>
 * 为了检查在开启“优先使用本地解析”策略的情况下，本地dns服务是否可用。
 * 该类通过 socket 探测缓存中由本地服务解析出的地址来验证本地dns服务是否可用。
 *
 */
public class LocalDnsValidator {

    /**
     * When false, enqueue ignores new hostnames; tasks already submitted still run.
     */
    private boolean enabled = true;

    private AddressLruCache cache;
    /**
     * Passed as the timeout argument of each probe.
     */
    private final int port;

    /**
     * Hostnames awaiting validation. A name enqueued twice appears twice, and one removal leaves
     * the other in place.
     */
    private LinkedList<String> pending = new LinkedList<String>();
    private TaskExecutor executor;

    public LocalDnsValidator(AddressLruCache cache, int port) {
        this.cache = cache;
        this.port = port;
        this.executor = TaskExecutor.getInstance();
    }

    private boolean isPending(String hostname) {
        synchronized (pending) {
            return pending.contains(hostname);
        }
    }

    /**
     * The task acts only on entries for the current network whose first address came from the
     * local service; other entries are left alone.
     */
    private Runnable createTask(final String hostname) {
        return new Runnable() {
            @Override
            public void run() {
                // The key combines the hostname with the current network id, so the check applies
                // to the entry for whichever network is active when the task runs.
                int networkId = NetworkIdHelper.getNetworkId();
                AddressKey addressKey = new AddressKey(hostname, networkId);
                DnsCacheEntry dnsRecord = cache.get(addressKey);
                if (dnsRecord == null) {
                    return;
                }
                if (CollectionUtils.isArrayEmpty(dnsRecord.addresses)) {
                    return;
                }
                String serviceName = dnsRecord.addresses[0].serviceName;
                if (!LocalService.getServiceName().equalsIgnoreCase(serviceName)) {
                    return;
                }
                // Probes a copy of the address array, so later changes to the cached entry do not
                // affect the loop.
                Fastdns.DnsRecord[] addresses = new Fastdns.DnsRecord[dnsRecord.addresses.length];
                System.arraycopy(dnsRecord.addresses, 0, addresses, 0, addresses.length);
                final SocketProber socketProber = SocketProber.Factory.create();
                for (int i = 0; i < addresses.length; i++) {
                    Fastdns.DnsRecord address = addresses[i];
                    // probe returns true when the address is unreachable. A false here means a
                    // connection succeeded, so the hostname leaves pending and the entry is kept.
                    boolean result = socketProber.probe(address.ip, 80, port);
                    if (!result) {
                        synchronized (pending) {
                            pending.remove(hostname);
                        }
                        return;
                    }
                }
                // Reached only when every address was unreachable, and the entry is dropped. The
                // hostname stays in pending on this path and on the early returns above.
                cache.remove(addressKey);
            }
        };
    }

    /**
     * 在开启“优先使用本地解析”策略的情况下，若该域名仍在等待验证，
     * 则标记为允许时跳过本地解析。
     *
     * @param hostname        要请求的目标地址
     * @param defaultValue    在没有该策略情况下的默认返回值
     */
    public DnsProfile applyProfile(String hostname, DnsProfile defaultValue) {
        // Mutates and returns the same profile object either way.
        if(isPending(hostname)) {
            defaultValue.skipLocalIfAllowed = true;
            return defaultValue;
        }
        return defaultValue;
    }

    public void enqueue(String hostname) {
        if(enabled) {
            synchronized (pending) {
                // The hostname is marked pending before the task is submitted, so applyProfile
                // sees it even before the task starts.
                pending.offer(hostname);
            }
            executor.submitTask(createTask(hostname));
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
