/*
 * Base for services in the lookup chain: each receives the hostname, network id, the offset of its
 * successor and the chain itself, and either answers or passes the call on through
 * serviceChain.lookup. The one-argument lookup from Fastdns.DnsService only returns a failure
 * result, and initService is an empty hook that ServiceChain calls once per service with the
 * config.
 */
package com.renvozo.fastdns.service;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.util.CollectionUtils;
import com.renvozo.fastdns.util.Stopwatch;

public abstract class BaseDnsService implements Fastdns.DnsService {

    public String serviceName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public Fastdns.DnsResult lookup(String hostname) {
        return Fastdns.DnsResult.failure("Called empty lookup!!!", "null");
    }

    public abstract Fastdns.DnsResult lookup(String hostname, int networkId, int offset, ServiceChain serviceChain, DnsProfile profile);

    public void initService(FastdnsConfig config) {
    }

    /**
     * Adapts a plain Fastdns.DnsService to the chain. A null or record-less result hands the
     * lookup to the next service; a hit gets its elapsed time as both service and lookup time.
     */
    public static class WrappedDnsService extends BaseDnsService {

        private Fastdns.DnsService service;

        public WrappedDnsService(Fastdns.DnsService service) {
            this.service = service;
        }

        @Override
        public Fastdns.DnsResult lookup(String hostname, int networkId, int offset, ServiceChain serviceChain, DnsProfile profile) {
            Stopwatch sw = Stopwatch.start();
            Fastdns.DnsResult result = null;
            if (service != null) {
                result = service.lookup(hostname);
            }
            if ((result == null || CollectionUtils.isArrayEmpty(result.records))) {
                // offset already points past this service, because ServiceChain increments it
                // before the call, so the chain resumes with the next one.
                return serviceChain.lookup(hostname, networkId, offset, profile);
            } else {
                result.serviceTime = sw.stop();
                result.lookupTime = result.serviceTime;
                return result;
            }
        }

        @Override
        public String serviceName() {
            return service.getClass().getSimpleName();
        }
    }

}
