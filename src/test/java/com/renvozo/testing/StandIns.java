package com.renvozo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

/**
 * Test support: the stand-in servers of stubs/server and a connected Wi-Fi network for the device. The JVM finds the example hosts
 * through -Djdk.net.hosts.file=stubs/server/hosts (surefire's argLine).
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
                new ProcessBuilder("python3", "stubs/server/run.py", "--idle-exit", "300")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            }
            Thread.sleep(100);
        }
        if (!listening()) {
            throw new IllegalStateException("stand-in servers are not running (python3 stubs/server/run.py)");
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

    /** A connected Wi-Fi network with its type name, as a device reports it. */
    public static void wifi(Context context) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }
}
