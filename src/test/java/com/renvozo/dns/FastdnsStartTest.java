package com.renvozo.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * MeiYin.init(..., initFastDns=true) in the program's start sets up fast DNS from the HTTPDNS
 * strategy of the test server (its fixed address reaches the stand-in through the JVM's proxy
 * setting, StandIns.fixedAddressesToStandIn), and the service chain resolves the stand-in hosts through the device's DNS
 * server (the stand-in's UDP DNS), caching the answer per network. The Java/native hooks that would
 * put it under InetAddress are for Android 4.4 to 8.0 (SdkVersionChecker), so on this SDK they stay
 * off, as on a device with it.
 */
@RunWith(RobolectricTestRunner.class)
public class FastdnsStartTest {

    @Test
    public void startSetsUpFastdnsThatResolvesTheStandInHosts() throws Exception {
        FastdnsWrapper fastdns = null;
        for (int i = 0; i < 40 && (fastdns = FastdnsManager.getInstance()) == null; i++) {
            StandIns.settle(250);
        }
        assertNotNull(fastdns);
        assertTrue(fastdns.isTest());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mtfastdns", Context.MODE_PRIVATE);
        assertTrue(prefs.getString("dns_strategy", ""), prefs.getBoolean("dns_ab", false));
        assertEquals(60, prefs.getInt("dns_ttl", 0));
        assertTrue(fastdns.isFastdnsWorking());
        assertFalse(fastdns.getCurrentStatus().javaInjected);

        Fastdns.DnsResult answer = fastdns.getAnswerByHost("preapi.shop.example");
        assertEquals("127.0.0.1", answer.records[0].ip);
        assertEquals(60, answer.records[0].ttl);
        assertEquals("localService", answer.serviceName);
        Fastdns.DnsResult again = fastdns.getAnswerByHost("preapi.shop.example");
        assertEquals("cacheService", again.serviceName);
        assertEquals("127.0.0.1", again.records[0].ip);
        Fastdns.DnsResult none = fastdns.getAnswerByHost("unknown.shop.example");
        assertEquals(0, none.records.length);
        assertEquals("localService", none.serviceName);
        assertTrue(none.error, none.error.contains("unknown.shop.example"));
        // nothing cached for it: the debug build, which warns of slow lookups, answers none
        assertNull(fastdns.getCachedAnswerByHost("unknown.shop.example"));

        // on another network the cached answers of the Wi-Fi one are not used
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertFalse(shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        StandIns.settle(500);
        assertEquals("localService", fastdns.getAnswerByHost("preapi.shop.example").serviceName);
    }
}
