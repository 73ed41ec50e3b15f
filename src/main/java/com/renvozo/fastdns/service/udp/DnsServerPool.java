/*
 * Caches the system DNS servers in a static array that is loaded once, on the first call to
 * getValidServers. Each server keeps a failure count and a time before which it is skipped.
 * recordFailure starts that wait, and getValidServers returns only the servers with an address
 * whose wait has passed.
 */
package com.renvozo.fastdns.service.udp;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.CollectionUtils;
import com.renvozo.fastdns.util.SystemDnsResolver;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DnsServerPool {

    /**
     * Shared by all callers. It stays null while the resolver returns null, so the next
     * getValidServers tries to load again.
     */
    private static DnsServer[] servers;

    public static class DnsServer {

        public String address = null;

        public AtomicInteger errorCount = new AtomicInteger();

        /**
         * Volatile because recordFailure writes it and getValidServers reads it, possibly on
         * different threads.
         */
        public volatile long nextValidTimeMillis = 0L;

        public DnsServer(String server) {
            this.address = server;
        }

        @Override
        public String toString() {
            return "DnsServer{" +
                    "server='" + address + '\'' +
                    ", errorNumber=" + errorCount +
                    ", nextValidTimeMillis=" + nextValidTimeMillis +
                    '}';
        }
    }


    public static void recordFailure(DnsServer s) {
        if (s != null) {
            s.errorCount.incrementAndGet();
            // Each failure excludes the server for 3000 ms from now, so repeated failures keep
            // pushing the window forward; errorCount plays no part in the filtering here.
            s.nextValidTimeMillis = System.currentTimeMillis() + 3000L;
        }
    }

    public static boolean hasServers() {
        return !CollectionUtils.isArrayEmpty(servers);
    }

    public static DnsServer[] getValidServers(Context context) {

        DnsServer[] result;
        // Double-checked so that concurrent first callers load the servers only once.
        if (servers == null) {
            synchronized (DnsServerPool.class) {
                if (servers == null) {
                    loadServers(context);
                }
            }
        }
        if (CollectionUtils.isArrayEmpty(servers)) {
            result = new DnsServer[0];
        } else {
            List<DnsServer> list = new LinkedList<>();
            for (DnsServer server : servers) {
                // Entries with an empty address are always dropped; the rest are kept only once
                // their back-off time has passed.
                if (!TextUtils.isEmpty(server.address) &&
                        server.nextValidTimeMillis <= System.currentTimeMillis()) {
                    list.add(server);
                } else {
                    Logger.debug("Dns %s is invalid now!!!", server);
                }
            }
            result = list.toArray(new DnsServer[list.size()]);
        }
        return result;
    }

    //load system dns servers
    public static DnsServer[] loadServers(Context context) {
        String[] ss = SystemDnsResolver.getServers(context);
        DnsServer[] result;
        if (ss == null) {
            result = new DnsServer[0];
        } else {
            result = new DnsServer[ss.length];
            for (int i = 0; i < ss.length; i++) {
                result[i] = new DnsServer(ss[i]);
            }
            servers = result;
        }
        return result;
    }

}
