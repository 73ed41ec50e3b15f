/*
 * Swaps the backing map of the platform's InetAddress address cache, reached by reflection, for a
 * LinkedHashMap subclass whose get asks Fastdns first. installHook finds the field once, creates
 * the map once and writes it into place; later calls only clear the bypass flag, and disableCache
 * sets it so lookups read the map's stored system entries. A get turns the cache key, either a
 * hostname string or an object read through reflection, into a hostname, converts the Fastdns
 * records to InetAddress objects and wraps them in a reflectively built AddressCacheEntry. An
 * exception on that path, or an empty answer, falls through to the stored entry.
 */
package com.renvozo.fastdns.hook;

import android.os.Build;
import android.text.TextUtils;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.Reflector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Replaces the map behind the system InetAddress address cache so that lookups are answered by Fastdns.
 */
class DnsCacheHook {

    /**
     * Accessor for the map field inside the platform cache, found lazily on first install and
     * reused so the reflective walk runs once.
     */
    private Reflector.FieldAccessor addressCacheField = null;
    /**
     * Written by installHook and read by disableCache, possibly on different threads, hence
     * volatile; null means the hook was never installed.
     */
    private volatile CacheMap cacheMap;
    private HostnameReader hostnameReader = new HostnameReader();

    /**
     * String keys are the hostname itself; any other key is read reflectively for hostname and net
     * id. Returns null when the hostname comes back empty, which makes get fall through to the
     * system entry.
     */
    private DnsCacheKey toCacheKey(Object key) {
        DnsCacheKey cacheKey = new DnsCacheKey();
        if (key instanceof String) {
            cacheKey.hostname = (String) key;
        } else {
            cacheKey.hostname = hostnameReader.readHostname(key);
            cacheKey.netId = hostnameReader.readNetId(key);
        }
        return TextUtils.isEmpty(cacheKey.hostname) ? null : cacheKey;
    }

    /**
     * From API 24 the address cache sits on Inet6AddressImpl, earlier on InetAddress itself. The
     * chain goes addressCache, then cache, then map; a missing field at any step throws, and
     * installHook catches it and reports failure.
     */
    private Reflector.FieldAccessor findCacheField() throws Throwable {
        Class clazz;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            clazz = Class.forName("java.net.Inet6AddressImpl");
        } else {
            clazz = InetAddress.class;
        }
        return Reflector.forClass(clazz)
                .field("addressCache").wrapValue()
                .field("cache").wrapValue()
                .field("map");
    }

    /**
     * Returns null for null or empty input. Each record's ip goes through InetAddress.getByName;
     * one that throws is logged and skipped, so two records with one failure give a one-element
     * array, and all failing give an empty array.
     */
    private static InetAddress[] toInetAddresses(Fastdns.DnsRecord[] records) {
        if (records == null || records.length == 0) {
            return null;
        }
        LinkedList<InetAddress> addresses = new LinkedList<InetAddress>();
        for (int i = 0; i < records.length; i++) {
            try {
                InetAddress addr = InetAddress.getByName(records[i].ip);
                addresses.add(addr);
            } catch (Throwable throwable) {
                Logger.error(throwable);
            }
        }
        return addresses.toArray(new InetAddress[addresses.size()]);
    }

    /**
     * Lets the hooked cache fall through to the system lookup.
     */
    public boolean disableCache() {
        // Before installHook there is no map to flag, and the call still reports success.
        try {
            if (cacheMap != null) {
                cacheMap.setBypass(true);
            }
            return true;
        } catch (Throwable throwable) {
            Logger.error(throwable);
            return false;
        }
    }


    /**
     * Installs the hooked cache map, or re-enables it if already installed.
     *
     * @return whether the hook is active
     */
    public boolean installHook(Fastdns fastdns) {
        // A repeat call only clears the bypass flag; it does not check that the platform field
        // still holds this map.
        try {
            if (cacheMap != null) {
                cacheMap.setBypass(false);
                return true;
            }
            if (addressCacheField == null) {
                addressCacheField = findCacheField();
            }
            if (cacheMap == null) {
                cacheMap = new CacheMap(fastdns);
            }
            // Skips the reflective write when the field already points at this map.
            if (addressCacheField.getValue() != cacheMap) {
                addressCacheField.setValue(cacheMap);
            }
            return true;
        } catch (Throwable throwable) {
            Logger.error(throwable);
            return false;
        }
    }

    /**
     * get resolves by hostname alone; netId stays 0 for string keys and appears in toString.
     */
    private static class DnsCacheKey {
        public String hostname;
        public int netId;

        @Override
        public String toString() {
            return "DNSCacheKey{" +
                    "hostname='" + hostname + '\'' +
                    ", netId=" + netId +
                    '}';
        }
    }

    private static class HostnameReader {
        /**
         * Fields are cached statically for all readers. initialized is set after the first attempt
         * even when a field is missing, so the lookup is not retried and later reads return the
         * fallback value.
         */
        private volatile static boolean initialized = false;

        private static Field hostnameField;
        private static Field netIdField;

        private Field findField(Object key, String fieldName) {
            try {
                Field field = key.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (Throwable throwable) {
                Logger.warn(throwable);
                return null;
            }
        }


        /**
         * Synchronized so concurrent first reads resolve the fields once; they are taken from the
         * first key's class and used for every later key.
         */
        private synchronized boolean initFields(Object key) {
            if (!initialized) {
                hostnameField = findField(key, "mHostname");
                netIdField = findField(key, "mNetId");
                initialized = true;
            }
            return hostnameField != null;
        }

        /**
         * Returns the empty string when the field is absent or the read throws, which toCacheKey
         * treats as no hostname.
         */
        public String readHostname(Object key) {
            if (!initialized) {
                initFields(key);
            }
            if (hostnameField != null) {
                try {
                    return (String) hostnameField.get(key);
                } catch (Throwable throwable) {
                    Logger.warn(throwable);
                    return "";
                }
            } else {
                return "";
            }
        }

        /**
         * Returns 0 when the field is absent or the read throws; the cast unboxes the Integer
         * returned by Field.get.
         */
        public int readNetId(Object key) {
            if (!initialized) {
                initFields(key);
            }
            if (netIdField != null) {
                try {
                    return (int) netIdField.get(key);
                } catch (Throwable throwable) {
                    Logger.warn(throwable);
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Cache map whose lookups are resolved by Fastdns unless bypassed.
     */
    private class CacheMap extends LinkedHashMap<Object, Object> {
        private Fastdns fastdns;

        /**
         * Changed by installHook and disableCache while system lookups call get on other threads,
         * hence volatile.
         */
        private volatile boolean bypass = false;

        public CacheMap(Fastdns fastdns) {
            super();
            this.fastdns = fastdns;
        }

        public void setBypass(boolean bypass) {
            this.bypass = bypass;
        }

        /**
         * Only get is overridden, so put and other map operations act as a plain LinkedHashMap
         * over what the platform stores. A Fastdns hit returns a freshly built entry and does not
         * store it in the map.
         */
        @Override
        public Object get(Object key) {
            if (!bypass) {
                Logger.debug("InetAddress get: %s", String.valueOf(key));
                try {
                    DnsCacheKey cacheKey = toCacheKey(key);
                    if (cacheKey != null) {
                        Fastdns.DnsRecord[] records =
                                fastdns.getAllByHost(cacheKey.hostname);
                        if (records != null && records.length > 0) {
                            InetAddress[] inetAddresses = toInetAddresses(records);
                            if (inetAddresses != null && inetAddresses.length > 0) {
                                return AddressCacheEntryFactory.createEntry(inetAddresses);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.debug(throwable);
                }
            }
            Logger.debug("InetAddress go system!!!");
            return super.get(key);
        }
    }

    private static class AddressCacheEntryFactory {

        private static Constructor constructor;

        /**
         * The entry constructor takes a single Object, the address array; it is resolved on first
         * use and cached in the static field. Returns null after logging if the class or
         * constructor cannot be found.
         */
        private static Object createEntry(InetAddress[] addresses) {
            try {
                if (constructor == null) {
                    Class entryClass = Class.forName("java.net.AddressCache$AddressCacheEntry");
                    constructor = entryClass.getDeclaredConstructor(Object.class);
                    constructor.setAccessible(true);
                }
                // The array is wrapped in an Object[] so newInstance passes it as the one argument
                // instead of spreading its elements as varargs.
                return constructor.newInstance(new Object[]{addresses});
            } catch (Throwable throwable) {
                Logger.error(throwable);
            }
            return null;
        }
    }
}
