/*
 * Watches connectivity changes and, while started, schedules NetworkIdHelper.refreshNetworkId on
 * the shared TaskExecutor whenever a network becomes available. On Android N and later it
 * registers a ConnectivityManager.NetworkCallback; on older versions it registers a broadcast
 * receiver for CONNECTIVITY_ACTION. start() and stop() flip a static stopped flag and register or
 * unregister the listener, and both callbacks check that flag before doing work. The flag, the
 * callback and the receiver are static, so all instances share them.
 */
package com.renvozo.fastdns.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.NetworkIdHelper;

/**
 * 网络变化监听。
 */
public class NetworkMonitor {

    /**
     * Starts true, so nothing is registered or acted on until start() runs.
     */
    private static volatile boolean stopped = true;

    // Build.VERSION_CODES.N 及之后，监听网络的方式
    private static ConnectivityManager.NetworkCallback networkCallback;

    // Build.VERSION_CODES.N 之前，监听网络的方式
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other broadcast, a missing context or a stopped monitor ends the handler without
            // any work.
            boolean isConnected = ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
            if (stopped || context == null || !isConnected) {
                return;
            }
            Logger.debug("On connectivity action ...");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            // Wi-Fi is checked first. Mobile data is consulted only when Wi-Fi is neither
            // connected nor connecting, and if neither is up the event is logged as a disconnect
            // and ignored.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isAvailable = info != null && info.isConnectedOrConnecting();

            if (!isAvailable) {
                info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info == null || !info.isConnectedOrConnecting()) {
                    Logger.debug("Network disconnected!");
                    return;
                }
            }

            // The refresh runs on the business pool, not on the thread that delivers the
            // broadcast.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    NetworkIdHelper.refreshNetworkId();
                }
            });
        }
    };

    private final Context context;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    private void registerListener(Context context) {
        if (context == null) {
            Logger.warn("Context is null!!! WTF...");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return;
                }
                // The callback is created once and reused, so the same object can later be passed
                // to unregisterNetworkCallback.
                if (networkCallback == null) {
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);

                            Logger.debug("On network available...");
                            if (stopped) {
                                return;
                            }
                            TaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    NetworkIdHelper.refreshNetworkId();
                                }
                            });
                        }
                    };
                }
                // The request is built with no extra criteria; any exception from registration is
                // caught and logged.
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            } else {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(connectivityReceiver, intentFilter);
            }
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    private void unregisterListener(Context context) {
        if (context == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
            } else {
                context.unregisterReceiver(connectivityReceiver);
            }
        } catch (Throwable tr) {
            Logger.error(tr);
        }
    }

    public void start() {
        // With this guard, repeated start() calls register only once; stop() mirrors it, so
        // unregistering happens once per start.
        if (stopped) {
            stopped = false;
            registerListener(context);
        }
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            unregisterListener(context);
        }
    }
}
