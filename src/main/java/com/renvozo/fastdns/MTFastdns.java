/*
 * Ties an LRU cache of 128 entries, a smart-living controller, a resolver and a hook controller
 * together around one shared FastdnsConfig. Builder fills the config, and build() constructs the
 * instance and publishes it as the static instance. A lookup checks the hostname and the enable
 * flag, gets a per-call profile from DnsProfileFactory, lets smart living adjust it, and hands it
 * to the resolver. startWork installs hooks and starts smart living, stopWork undoes both, and
 * destroyInstance stops the published instance and releases TaskExecutor.
 */
package com.renvozo.fastdns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.fastdns.cache.AddressLruCache;
import com.renvozo.fastdns.executor.TaskExecutor;
import com.renvozo.fastdns.hook.DnsHookController;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.DnsProfile;
import com.renvozo.fastdns.service.FastdnsResolver;
import com.renvozo.fastdns.smartliving.SmartLivingController;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Fastdns 的实现：解析链（缓存 → 智能刷新 → 配置的服务）、dns 注入与智能维护。由 {@link Builder} 创建。
 */
public class MTFastdns implements Fastdns {

    private static final int CACHE_SIZE = 128;

    private static volatile MTFastdns instance;

    private final FastdnsConfig config;
    private final AddressLruCache cache;
    private final SmartLivingController smartLiving;
    private final FastdnsResolver resolver;
    private final DnsHookController hookController;
    private volatile boolean working = false;

    /**
     * Order matters here. The context holder is set before any component is built, and the log
     * level is raised before the config is logged. The factory gets this same config object, so
     * changes such as setOnlyLocalDns reach new profiles. The smart-living controller is always
     * created because stopWork, fbBadInetAddress and getAnswerByHost call it unconditionally. Only
     * when it is enabled is it put at index 0 of dnsServices, ahead of the builder's services.
     */
    private MTFastdns(Context context, FastdnsConfig config) {
        AppContextHolder.init(context);
        this.config = config;
        if (config.debugLoggingEnable) {
            Logger.setMinLevel(Log.DEBUG);
        }
        DnsProfileFactory.INSTANCE.setConfig(config);
        cache = new AddressLruCache(CACHE_SIZE);
        smartLiving = new SmartLivingController(cache, config, this);
        if (config.smartLivingEnable) {
            config.dnsServices.add(0, smartLiving);
        }
        resolver = new FastdnsResolver(cache, config);
        hookController = new DnsHookController();
        Logger.debug("Fastdns config: %s", String.valueOf(config));
    }

    /**
     * Clears the static reference before stopping, so readers of instance see null from then on;
     * nothing happens when no instance was published.
     */
    public static void destroyInstance() {
        MTFastdns fastdns = instance;
        instance = null;
        if (fastdns != null) {
            fastdns.stopWork();
            TaskExecutor.release();
        }
    }

    /**
     * Hooks are started only when at least one of the java, native or webview switches is on;
     * otherwise the current result is returned unchanged. working becomes true in either case.
     */
    @Override
    public InjectResult startWork() {
        InjectResult result;
        if (config.javaEnable || config.nativeEnable || config.webviewEnable) {
            result = hookController.start(this, config);
        } else {
            result = hookController.getResult();
        }
        if (config.smartLivingEnable) {
            smartLiving.startSmartLiving();
        }
        working = true;
        return result;
    }

    @Override
    public boolean injectLibrary(String libraryName) {
        return hookController.injectLibrary(this, libraryName);
    }

    @Override
    public InjectResult getCurrentStatus() {
        return hookController.getResult();
    }

    @Override
    public void stopWork() {
        working = false;
        hookController.stop();
        smartLiving.stopSmartLiving();
    }

    @Override
    public boolean onWebViewLoaded() {
        if (!config.webviewEnable) {
            return false;
        }
        return hookController.injectWebView(this);
    }

    @Override
    public void setOnlyLocalDns(boolean value) {
        config.onlyLocalDns = value;
    }

    /**
     * True only between startWork and stopWork, and only while the dns service switch is on.
     */
    @Override
    public boolean isFastdnsWorking() {
        return working && config.dnsServiceEnable;
    }

    @Override
    public String[] getAddressByHost(String host) {
        DnsRecord[] records = getAllByHost(host);
        String[] ips = new String[records.length];
        for (int i = 0; i < records.length; i++) {
            ips[i] = records[i].ip;
        }
        return ips;
    }

    /**
     * Null records and records with an empty ip are dropped, keeping the order of the rest; a
     * failed or null answer yields an empty array, not null.
     */
    @Override
    public DnsRecord[] getAllByHost(String host) {
        DnsResult result = getAnswerByHost(host);
        List<DnsRecord> list = new LinkedList<DnsRecord>();
        if (result != null && result.records != null) {
            for (DnsRecord record : result.records) {
                if (record != null && !TextUtils.isEmpty(record.ip)) {
                    list.add(record);
                }
            }
        }
        return list.toArray(new DnsRecord[list.size()]);
    }

    @Override
    public DnsResult getAnswerByHost(String host) {
        return getAnswerByHost(host, DnsProfileFactory.INSTANCE.get(host));
    }

    /**
     * Checks run before any resolution. An empty host or a disabled service returns a failure with
     * empty records, and a null profile is replaced by a fresh one built from the current config.
     */
    @Override
    public DnsResult getAnswerByHost(String host, DnsProfile profile) {
        if (TextUtils.isEmpty(host)) {
            return DnsResult.failure("Hostname is empty!", "MTFastdns");
        }
        if (!config.dnsServiceEnable) {
            return DnsResult.failure("Fastdns dns service is disabled!", "MTFastdns");
        }
        if (profile == null) {
            profile = DnsProfileFactory.INSTANCE.get(host);
        }
        profile = smartLiving.adjustDnsProfile(host, profile);
        return resolver.resolve(host, profile);
    }

    /**
     * Builds a fresh profile with onlyCache set, so the resolver is asked to answer from the cache
     * alone.
     */
    @Override
    public DnsResult getCachedAnswerByHost(String host) {
        DnsProfile profile = DnsProfileFactory.INSTANCE.get(host);
        profile.onlyCache = true;
        return getAnswerByHost(host, profile);
    }

    @Override
    public void fbBadInetAddress(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            smartLiving.fbBadInetAddress(ip);
        }
    }

    /**
     * Each non-empty host is trimmed and resolved on its own TaskExecutor task. The results are
     * discarded, and the call returns before any lookup finishes. A null array is ignored.
     */
    @Override
    public void preInitHosts(String[] hosts) {
        if (hosts == null) {
            return;
        }
        Logger.debug("Pre init hosts: %s", Arrays.toString(hosts));
        for (final String host : hosts) {
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getAnswerByHost(host.trim());
                }
            });
        }
    }

    /**
     * Delegates to destroyInstance, which acts on the instance published by the latest build(),
     * not necessarily on this object.
     */
    @Override
    public void destroy() {
        destroyInstance();
    }

    /**
     * 构建 {@link MTFastdns}
     */
    public static class Builder {

        private final Context context;
        private final FastdnsConfig config = new FastdnsConfig();

        public Builder(Context context) {
            this.context = context;
        }

        public FastdnsConfig getConfig() {
            return config;
        }

        /**
         * Replaces any services set earlier. Null entries are skipped, and a null array leaves the
         * list empty; the constructor adds smart living later when it is enabled.
         */
        public Builder dnsServices(DnsService... services) {
            config.dnsServices.clear();
            if (services != null) {
                for (DnsService service : services) {
                    if (service != null) {
                        config.dnsServices.add(service);
                    }
                }
            }
            return this;
        }

        /**
         * Regex of the hostnames to resolve; the others are refused.
         */
        public Builder directHosts(String hostsRegex) {
            config.hostnameWhiteListed = hostsRegex == null ? "" : hostsRegex;
            return this;
        }

        /**
         * Regex of the hostnames never to resolve.
         */
        public Builder excludeHosts(String hostsRegex) {
            config.hostnameBlackListed = hostsRegex == null ? "" : hostsRegex;
            return this;
        }

        public Builder enableDnsService(boolean enable) {
            config.dnsServiceEnable = enable;
            return this;
        }

        public Builder enableInjectWebView(boolean enable) {
            config.webviewEnable = enable;
            return this;
        }

        public Builder onlyLocalDns(boolean onlyLocal) {
            config.onlyLocalDns = onlyLocal;
            return this;
        }

        /**
         * Switches the java and native dns hooks.
         */
        public Builder enableHook(boolean enable) {
            config.javaEnable = enable;
            config.nativeEnable = enable;
            return this;
        }

        public Builder debugLoggingEnable(boolean enable) {
            config.debugLoggingEnable = enable;
            return this;
        }

        /**
         * Logs a warning for lookups that take 300 ms or more.
         */
        public Builder warnLongTimeDns() {
            config.warnLongTimeDns = true;
            return this;
        }

        /**
         * Each call builds a new instance over this builder's config object and replaces the
         * published static instance.
         */
        public Fastdns build() {
            MTFastdns fastdns = new MTFastdns(context, config);
            instance = fastdns;
            return fastdns;
        }
    }
}
