/*
 * Tests the DNS layer in three separate cases, each with the test servers started and the fixed
 * addresses routed to them beforehand. The first builds DnsStrategyManager in test mode and checks
 * its default service list and how a strategy JSON filters and orders it. The second writes
 * mt_dns_config so FastdnsManager starts in test mode with a DNSPod chain, then resolves a known,
 * an unknown and an empty host. The third puts a counting service behind FastdnsResolver and its
 * LRU cache to show an expired entry served while a new lookup runs.
 */
package com.renvozo.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.renvozo.fastdns.DnsProfileFactory;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.cache.AddressKey;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.cache.DnsCacheEntry;
import com.renvozo.fastdns.service.FastdnsResolver;
import com.renvozo.fastdns.service.dnspod.DnsPodService;
import com.renvozo.fastdns.service.internal.LocalService;
import com.renvozo.testing.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The fast DNS parts the start rests on: the HTTPDNS strategy and its rules, the debug config file
 * (mt_dns_config), the DNSPod HTTP service and the answer cache in front of the services. The fixed addresses the code names (119.29.29.29,
 * 203.0.113.10:8083) are reached only as the stand-in, through the JVM's proxy setting
 * (StandIns.fixedAddressesToStandIn).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FastdnsServicesTest {

    @Before
    public void servers() throws Exception {
        // @Before runs before each test, so every case gets the servers and the address routing
        // afresh.
        StandIns.startServers();
        StandIns.fixedAddressesToStandIn();
    }

    @Test
    public void strategyOfTheTestServerEnablesLocalDnsAndItsRatioAndChannelsRule() {
        // Before any strategy JSON is loaded, test mode yields exactly one service, LocalService,
        // and the manager reports enabled.
        DnsStrategyManager strategy = new DnsStrategyManager(RuntimeEnvironment.getApplication(), "");
        strategy.setTestMode(true);
        assertTrue(strategy.isTestMode());
        assertTrue(strategy.isEnabled());
        Fastdns.DnsService[] services = strategy.getDnsServices();
        assertEquals(1, services.length);
        assertTrue(services[0] instanceof LocalService);

        // From "dnspod,,localdns,other", dnspod and localdns become DNSPodService and LocalService
        // in that order. The empty entry and "other" add nothing, giving 2 services, and with Ab 0
        // the manager reports itself disabled.
        strategy.loadTestJson("{\"Data\":{\"Ab\":0,\"Strategies\":\"dnspod,,localdns,other\"}}");
        assertFalse(strategy.isEnabled());
        services = strategy.getDnsServices();
        assertEquals(2, services.length);
        assertTrue(services[0] instanceof DnsPodService);
        assertTrue(services[1] instanceof LocalService);
    }

    @Test
    public void testJsonOfTheDebugFileSetsUpTheDnspodChain() throws Exception {
        // The file lies directly under external storage; its testJson line has Ab 1, dnspod as the
        // only strategy and a Ttl of 60, which the answers below reflect.
        File config = new File(Environment.getExternalStorageDirectory(), "mt_dns_config");
        config.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(config)) {
            out.write("testJson={\"Data\":{\"Ab\":1,\"Strategies\":\"dnspod,\",\"Ttl\":60}}\n");
        }
        // The file must exist before createInstance, since the instance reports test mode only
        // through it.
        FastdnsWrapper fastdns = FastdnsManager.createInstance(RuntimeEnvironment.getApplication(), "", false, null);
        assertTrue(fastdns.isTest());

        Fastdns.DnsResult answer = fastdns.getAnswerByHost("preapi.shop.example");
        assertEquals("DNSPodService", answer.serviceName);
        assertEquals("127.0.0.1", answer.records[0].ip);
        assertEquals(60, answer.records[0].ttl);
        assertEquals("119.29.29.29;http", answer.dnsServers);

        // A host with no records gives an error with an empty records array, not null; an empty
        // host name is refused with its own message.
        Fastdns.DnsResult unknown = fastdns.getAnswerByHost("unknown.shop.example");
        assertEquals("Couldn't find valid ip source.", unknown.error);
        assertEquals(0, unknown.records.length);
        assertEquals("Hostname is empty!", fastdns.getAnswerByHost("").error);
    }

    @Test
    public void anExpiredCachedAnswerIsServedAndResolvedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        FastdnsConfig config = new FastdnsConfig();
        config.dnsServices.add(new Fastdns.DnsService() {
            @Override
            public Fastdns.DnsResult lookup(String hostname) {
                return Fastdns.DnsResult.success("counting", 0L, new Fastdns.DnsRecord[]{
                        new Fastdns.DnsRecord("127.0.0." + asked.incrementAndGet(), "counting", 60, hostname, "")});
            }
        });
        // The resolver reads and writes this same cache, so the test can inspect and replace its
        // entries directly.
        AddressLruCache cache = new AddressLruCache(16);
        FastdnsResolver resolver = new FastdnsResolver(cache, config);
        assertEquals("127.0.0.1", resolver.resolve("moved.example", DnsProfileFactory.INSTANCE.get("moved.example")).records[0].ip);

        // its time to live has passed: the old answer is served while it is resolved again
        Map.Entry<AddressKey, DnsCacheEntry> cached = cache.snapshot().entrySet().iterator().next();
        // After one resolve the cache holds a single entry, so the first snapshot entry is it.
        // Every other field is copied unchanged and put under the same key.
        DnsCacheEntry old = cached.getValue();
        cache.put(cached.getKey(), new DnsCacheEntry(old.hostname, old.netId, System.currentTimeMillis() - 1000,
                old.addresses, old.cname, old.timestamp));
        Fastdns.DnsResult served = resolver.resolve("moved.example", DnsProfileFactory.INSTANCE.get("moved.example"));
        assertEquals("cacheService", served.serviceName);
        assertEquals("127.0.0.1", served.records[0].ip);
        StandIns.settle(500);
        // A count of 2 shows the second lookup ran, and the entry under the same key now holds its
        // 127.0.0.2.
        assertEquals(2, asked.get());
        assertEquals("127.0.0.2", cache.get(cached.getKey()).addresses[0].ip);
    }
}
