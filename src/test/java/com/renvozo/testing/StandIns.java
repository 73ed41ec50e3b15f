package com.renvozo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Test support: the stand-in servers of stubs/server and a connected Wi-Fi network for the device. The JVM finds the example hosts
 * through -Djdk.net.hosts.file=stubs/server/hosts (surefire's argLine) and trusts the stand-in's
 * certificate for the https:// release hosts through -Djavax.net.ssl.trustStore=stubs/server/tls/truststore.p12.
 */
public final class StandIns {
    private StandIns() {
    }

    /**
     * Waits for the stand-in servers (the build spawns them before the tests); starts them when
     * nothing listens (a test run outside Maven). They stop by themselves when idle.
     */
    public static synchronized void startServers() throws Exception {
        for (int i = 0; i < 100 && !listening(); i++) {
            if (i == 20) {
                new ProcessBuilder("python3", "stubs/server/run.py", "--idle-exit", "300",
                        "--tls-cert", "stubs/server/tls/cert.pem", "--tls-key", "stubs/server/tls/key.pem")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
            Thread.sleep(100);
        }
        if (!listening()) {
            throw new IllegalStateException("stand-in servers are not running (python3 stubs/server/run.py)");
        }
    }

    /**
     * The JVM's proxy setting for the fixed addresses the code names (the HTTPDNS servers
     * 119.29.29.29 and 203.0.113.10:8083, the upload policy/backup address): plain-HTTP requests to
     * them go to the stand-in (127.0.0.1:80, which answers requests for an address by path), so
     * none leaves this machine; everything else keeps the JVM's own proxy choice.
     */
    public static synchronized void fixedAddressesToStandIn() {
        final ProxySelector system = ProxySelector.getDefault();
        if (system instanceof FixedAddresses) {
            return;
        }
        ProxySelector.setDefault(new FixedAddresses(system));
    }

    private static final class FixedAddresses extends ProxySelector {
        private static final List<String> FIXED = Arrays.asList("119.29.29.29", "203.0.113.10");
        private final ProxySelector system;

        FixedAddresses(ProxySelector system) {
            this.system = system;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if ("http".equalsIgnoreCase(uri.getScheme()) && FIXED.contains(uri.getHost())) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 80)));
            }
            return system.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            system.connectFailed(uri, address, e);
        }
    }

    /** Runs the main looper while the app's background work (network, disk) comes back to it. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A connected Wi-Fi network with its type name, as a device reports it, whose DNS server is the
     * stand-in's (UDP 127.0.0.1:53).
     */
    public static void wifi(Context context) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        LinkProperties link = ReflectionHelpers.callConstructor(LinkProperties.class);
        ReflectionHelpers.callInstanceMethod(link, "addDnsServer",
                ReflectionHelpers.ClassParameter.from(InetAddress.class, InetAddress.getLoopbackAddress()));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
    }
}
