/*
 * A counting DnsService records every hostname it is asked for. Three cache entries are set up:
 * soon.example is used and expires in 2 s, later.example is used and expires in 60 s, and
 * unused.example expires in 2 s but was never touched. Starting from onHostUpdated, the refresher
 * must repeatedly resolve only soon.example. After setEnabled(true) the lookup count must stop
 * growing.
 */
package com.renvozo.fastdns.smartliving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.MTFastdns;
import com.renvozo.fastdns.cache.AddressKey;
import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.cache.DnsCacheEntry;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The smart-living refresh of the fast DNS pool: while names are in use, the entries used within
 * the active window that expire within 5 s are resolved again (past the cache and the smart-living
 * service); others are left; once stopped, the refresh chain ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnsPoolRefresherTest {

    @Test
    public void usedEntriesAboutToExpireAreResolvedAgainUntilStopped() throws Exception {
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        Fastdns fastdns = new MTFastdns.Builder(RuntimeEnvironment.getApplication())
                .dnsServices(new Fastdns.DnsService() {
                    @Override
                    public Fastdns.DnsResult lookup(String hostname) {
                        asked.add(hostname);
                        // Each answer is a fresh success, so a lookup can be counted only through
                        // the asked list.
                        return Fastdns.DnsResult.success("counting", 0L, new Fastdns.DnsRecord[]{
                                new Fastdns.DnsRecord("127.0.0.1", "counting", 60, hostname, "")});
                    }
                })
                .enableDnsService(true)
                .build();
        AddressLruCache cache = new AddressLruCache(16);
        long now = System.currentTimeMillis();
        put(cache, "soon.example", now + 2000, true);
        put(cache, "later.example", now + 60000, true);
        put(cache, "unused.example", now + 2000, false);

        DnsPoolRefresher refresher = new DnsPoolRefresher(cache, fastdns, 100, 60000);
        refresher.setEnabled(false);
        refresher.onHostUpdated("soon.example");
        StandIns.settle(450);
        // At least two rounds within 450 ms, and every lookup so far must be for soon.example
        // alone.
        assertTrue(asked.toString(), asked.size() >= 2);
        assertEquals(asked.size(), Collections.frequency(asked, "soon.example"));

        refresher.setEnabled(true);
        // The first 250 ms lets any round already scheduled finish before the count is taken; the
        // next 400 ms must then add nothing.
        StandIns.settle(250);
        int stopped = asked.size();
        StandIns.settle(400);
        assertEquals(stopped, asked.size());
    }

    private static void put(AddressLruCache cache, String host, long expireTime, boolean used) {
        DnsCacheEntry entry = new DnsCacheEntry(host, 60, expireTime, new Fastdns.DnsRecord[]{
                new Fastdns.DnsRecord("127.0.0.1", "localService", 60, host, "")}, "", 0L);
        if (used) {
            // touch() marks the entry as used; unused.example skips it and so must never be
            // resolved again, even though it expires as soon as soon.example.
            entry.touch();
        }
        cache.put(new AddressKey(host, 0), entry);
    }
}
