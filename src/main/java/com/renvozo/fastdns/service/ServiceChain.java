/*
 * Runs services in list order until one returns: lookup starts at a given offset, skips null
 * entries and any whose class name is in the profile's skip set, and calls the first remaining
 * service with its successor's offset so that service can hand over by calling lookup again. When
 * no service remains, it returns a result with no records.
 */
package com.renvozo.fastdns.service;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.CollectionUtils;
import com.renvozo.fastdns.util.Stopwatch;

import java.util.LinkedList;
import java.util.List;

public class ServiceChain {

    private final boolean timing;
    private List<BaseDnsService> services;


    public ServiceChain(List<BaseDnsService> services, FastdnsConfig config) {
        this.timing = false;
        // A null list becomes an empty one, so every lookup returns the empty-record result.
        this.services = services == null ? new LinkedList<BaseDnsService>() : services;
        initServices(config);
    }

    private Fastdns.DnsResult errorResult(String hostname) {
        return new Fastdns.DnsResult(hostname, "serviceChain", 0L, new Fastdns.DnsRecord[0]);
    }

    private void initServices(FastdnsConfig config) {
        for (BaseDnsService service : services) {
            service.initService(config);
        }
    }

    /**
     * True for the last index or beyond; with three services, indexes 2 and up count as last.
     */
    public boolean isLastedService(int index) {
        return index >= CollectionUtils.sizeOf(services) - 1;
    }

    public Fastdns.DnsResult lookup(String hostname, int netId, int offset, DnsProfile profile) {

        BaseDnsService service = null;
        // offset++ runs before the call, so each service receives its successor's index: with
        // services A and B starting at 0, A gets offset 1 and may continue the chain at B.
        while (service == null && offset < services.size()) {
            service = services.get(offset++);
            if (service == null) {
                continue;
            } else if (!CollectionUtils.isCollectionEmpty(profile.skipServices)) {
                String serviceName = service.getClass().getName();
                if (profile.skipServices.contains(serviceName)) {
                    service = null;
                    continue;
                }
            }
            Stopwatch sw = null;
            if (timing) {
                sw = Stopwatch.start();
            }
            Fastdns.DnsResult res = service.lookup(hostname, netId, offset, this, profile);
            if (sw != null) {
                sw.stop();
                Logger.debug("service name: {0} , time cost: {1}, hostname: {2}",
                        service.serviceName(), sw.elapsed(), hostname);
            }
            return res;
        }
        // Reached when every remaining entry was null or skipped, or offset was already at or past
        // the end.
        return errorResult("Couldn't find valid ip source.");
    }
}
