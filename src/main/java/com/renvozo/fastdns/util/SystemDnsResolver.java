/*
 * Finds the device's DNS server addresses and caches them for the whole process. resolveServers
 * tries three sources in order and takes the first that yields anything: the link properties of
 * networks of the active type, the net.dns1 to net.dns4 system properties read through reflection,
 * and the output of the getprop command. getServers resolves once, lazily, and returns the cached
 * array after that; only refreshServers replaces it.
 */
package com.renvozo.fastdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

/**
 * 用来获取系统设置的域名服务器列表。
 *
 */
public class SystemDnsResolver {

    /**
     * Read in this order by readSystemPropertyServers, so net.dns1 comes first in its result.
     */
    private static final String[] dnsPropKeys = new String[] {
            "net.dns1",
            "net.dns2",
            "net.dns3",
            "net.dns4",
    };
    /**
     * Written only by refreshServers; volatile so the double-checked read in getServers sees a
     * fully resolved array.
     */
    private static volatile String[] cachedServers;

    public static String joinServers(String[] servers, String ipPortTag) {
        StringBuilder sb = new StringBuilder();
        if(servers != null && servers.length > 0) {
            for(String server : servers) {
                sb.append(server + ",");
            }
        }
        if(sb.length() > 0) {
            // Drops the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(";" + ipPortTag);
        return sb.toString();
    }

    /**
     * Runs getprop and parses each output line of the form [key]: [value].
     */
    public static String[] readGetpropServers() {

        LinkedList<String> dnsCandidates = new LinkedList<String>();
        java.lang.Process process = null;

        try {
            process = Runtime.getRuntime().exec("getprop");

            InputStream is = process.getInputStream();
            LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));

            String seperator = "]: [";
            String line = null;
            while ((line = lnr.readLine()) != null) {
                int split = line.indexOf(seperator);
                if (split == -1) continue;

                String property = line.substring(1, split);

                int valueStart = split + seperator.length();
                int valueEnd = line.length() - 1;
                String value = line.substring(valueStart, valueEnd);

                // Matches any property ending in .dns or .dns1 to .dns4, not only the net.* keys,
                // so several properties can contribute and duplicate values are kept.
                if (property.endsWith(".dns")
                        || property.endsWith(".dns1")
                        || property.endsWith(".dns2")
                        || property.endsWith(".dns3")
                        || property.endsWith(".dns4")) {
                    if (!TextUtils.isEmpty(value)) {
                        dnsCandidates.add(value);
                    }
                }
            }
        } catch (IOException ignored) {

        }
        // An IOException ends parsing but keeps the values collected so far.
        if (dnsCandidates.isEmpty()) {
            return new String[0];
        }
        return dnsCandidates.toArray(new String[dnsCandidates.size()]);
    }

    public static String[] getServers(Context context) {
        // Double-checked locking ensures resolution runs once even when several threads call at
        // the same time. resolveServers never returns null, so an empty result is cached too and
        // is not retried here.
        if(cachedServers == null) {
            synchronized (SystemDnsResolver.class) {
                if(cachedServers == null) {
                    refreshServers(context);
                }
            }
        }
        return cachedServers;
    }

    /**
     * Reaches the hidden android.os.SystemProperties class through reflection.
     */
    private static class SystemPropertiesAccessor {
        private static Method setMethod;
        private static Method getMethod;

        private static boolean initialized = false;

        /**
         * Returns defaultValue when init did not find the method or when the call throws.
         */
        public static String get(final String key, final String defaultValue) {
            if (getMethod != null) {
                try {
                    return (String) getMethod.invoke(null, key, defaultValue);
                } catch (Throwable ignored) {

                }
            }
            return defaultValue;
        }

        public static void init() {
            if (initialized) {
                return;
            }
            // Set before the lookup, so a failed lookup is not retried and get keeps returning
            // defaults.
            initialized = true;
            try {

                Class<?> systemProperties = Class.forName("android.os.SystemProperties");

                setMethod = systemProperties.getDeclaredMethod("set", String.class, String.class);
                setMethod.setAccessible(true);

                getMethod = systemProperties.getDeclaredMethod("get", String.class, String.class);
                getMethod.setAccessible(true);
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Empty values are skipped; the result may be empty but is never null.
     */
    public static String[] readSystemPropertyServers() {
        SystemPropertiesAccessor.init();

        LinkedList<String> dnsCandidates = new LinkedList<String>();
        for (String propKey : dnsPropKeys) {
            String value = SystemPropertiesAccessor.get(propKey, "");
            if (!TextUtils.isEmpty(value)) {
                dnsCandidates.add(value);
            }
        }

        return dnsCandidates.toArray(new String[dnsCandidates.size()]);
    }

    /**
     * Re-resolves unconditionally and replaces the cached array for all callers.
     */
    public static String[] refreshServers(Context context) {
        String[] newServers = resolveServers(context);
        cachedServers = newServers;
        return cachedServers;
    }

    /**
     * Falls back to the next source only when the previous one yields nothing. For example, with
     * no connectivity servers but net.dns1 set, the property value is returned and getprop is
     * never run.
     */
    public static String[] resolveServers(Context context) {
        String[] servers = readConnectivityServers(context);
        if(servers == null || servers.length == 0) {
            servers = readSystemPropertyServers();
            if(servers == null || servers.length == 0) {
                servers = readGetpropServers();
            }
        }
        if(servers == null) {
            return new String[0];
        }
        return servers;
    }

    public static String[] readConnectivityServers(Context context) {
        LinkedList<String> dnsServers = new LinkedList<String>();

        // Needs API 21 (Lollipop) for the Network APIs and a non-null context; otherwise the
        // result is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                Network[] networks = connectivityManager.getAllNetworks();
                for(Network network : networks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if(networkInfo == null) continue;
                    int type = networkInfo.getType();
                    // Every network that shares the active network's type contributes its DNS
                    // servers, not only the active network itself. With no active network, nothing
                    // is collected.
                    if(activeNetwork != null && type == activeNetwork.getType()) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if(linkProperties == null) continue;
                        List<InetAddress> linkAddresses = linkProperties.getDnsServers();
                        for(InetAddress address : linkAddresses) {
                            dnsServers.add(address.getHostAddress());
                        }
                    }
                }
            }
        }
        if (dnsServers.isEmpty()) {
            return new String[0];
        }
        return dnsServers.toArray(new String[dnsServers.size()]);
    }
}
