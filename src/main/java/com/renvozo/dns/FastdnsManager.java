/*
 * Builds one process-wide Fastdns wrapper and starts it. init moves the work off the main thread
 * onto DnsWorker. createInstance then assembles a strategy, which the on-disk debug config may
 * change, and buildInstance turns it into a configured MTFastdns and stores the wrapper in the
 * static instance. startWork then starts the stored wrapper. The InitCallback can adjust the
 * builder and hears the start result, including an empty one when DNS is disabled.
 */
package com.renvozo.dns;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.MTFastdns;
import com.renvozo.fastdns.log.LogListener;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.CollectionUtils;

import java.util.Set;

public class FastdnsManager {
    /**
     * Null until a build with an enabled strategy succeeds or setInstance is called; volatile so
     * readers on any thread see the stored wrapper.
     */
    private static volatile FastdnsWrapper instance;

    public static FastdnsWrapper getInstance() {
        return instance;
    }

    private static FastdnsWrapper buildInstance(Context context, DnsStrategy strategy, InitCallback callback) {
        boolean isEnabled = strategy.isEnabled();
        // A disabled strategy reports an empty result and leaves instance null, so the following
        // startWork only logs a warning and a later init can try again.
        if (!isEnabled) {
            if (callback != null) {
                callback.onStartWorkFinished(new Fastdns.InjectResult());
            }
            Logger.info("MTFastdns not enabled!");
            return null;
        }

        MTFastdns.Builder builder = new MTFastdns.Builder(context);
        builder.dnsServices(
                        strategy.getDnsServices()
                )
                .directHosts(joinHosts(strategy.getDirectHosts()))
                .excludeHosts(joinHosts(strategy.getExcludeHosts()))
                .enableDnsService(isEnabled)
                .enableInjectWebView(false)
                .onlyLocalDns(strategy.isOnlyLocalDns())
                .enableHook(isEnabled);
        // The callback runs before the debug-file check, so debug logging turned on in the
        // callback stays on; otherwise the file's openDebug value decides.
        if (callback != null) {
            callback.onMTFastdnsBuild(builder);
        }
        if (!builder.getConfig().debugLoggingEnable) {
            builder.debugLoggingEnable(DnsDebugConfig.isDebugEnabled());
        }
        Fastdns fastdns =  builder.build();
        FastdnsWrapper wrapper = new FastdnsWrapper(context, fastdns, strategy);
        Set<String> preInitHosts = strategy.getPreInitHosts();
        if (!CollectionUtils.isCollectionEmpty(preInitHosts)) {
            wrapper.preInitHosts(preInitHosts.toArray(new String[preInitHosts.size()]));
        }

        return setInstance(wrapper);
    }

    public static FastdnsWrapper setInstance(FastdnsWrapper instance) {
        FastdnsManager.instance = instance;
        return instance;
    }

    /**
     * Joins trimmed hosts with '|' in set order, so {"a.com ", "b.com"} gives "a.com|b.com"; null
     * or empty gives "". The trailing separator is deleted after the loop.
     */
    private static String joinHosts(Set<String> hosts) {
        StringBuilder builder = new StringBuilder();
        if (hosts != null && !hosts.isEmpty()) {
            for (String host : hosts) {
                builder.append(host.trim() + "|");
            }
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    private static volatile boolean initializing = false;
    public static synchronized void init(final Context context, final String appId, final boolean test, final InitCallback callback) {
        // Repeated calls are ignored while a wrapper exists or a build is running.
        if (instance != null || initializing) {
            Logger.warn("Is initialized or in progress!!");
            return;
        }
        // On the main thread the call is re-posted to DnsWorker and re-enters init there, so the
        // build and the file reads run off the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            DnsWorker.INSTANCE.postTask(new Runnable() {
                @Override
                public void run() {
                    init(context, appId, test, callback);
                }
            }, 0);
        } else {
            initializing = true;
            try {
                createInstance(context, appId, test, callback);
                startWork(callback);
            } catch (Throwable throwable) {
                Logger.warn(throwable);
            }
            initializing = false;
        }
    }

    public static void startWork(InitCallback callback) {
        if (instance != null) {
            Fastdns.InjectResult ret = instance.startWork();
            Logger.info(ret);
            if (callback != null) {
                callback.onStartWorkFinished(ret);
            }
        } else {
            Logger.warn("Fastdns obj is null!!!!,Please call init at first!!!!");
        }
    }

    public static void configureLog(boolean debug, LogListener listener) {
        // Log.ASSERT is the highest level, so outside debug mode only assert-level messages pass.
        Logger.setMinLevel(debug ? Log.DEBUG : Log.ASSERT);
        Logger.setListener(listener);
    }

    public static FastdnsWrapper createInstance(Context context, String appId, boolean testMode, InitCallback callback) {
        if (context == null) {
            return null;
        }
        if (DnsDebugConfig.isDebugEnabled()) {
            configureLog(true, null);
        }
        // The debug file can force test mode on but never off.
        testMode = testMode || DnsDebugConfig.isTestEnabled();
        Context _context = context.getApplicationContext();
        DnsStrategy strategy = new DnsStrategyManager(_context, appId);
        String json = DnsDebugConfig.getTestJson();
        // A test JSON from the debug file is loaded instead of setting test mode; whether loading
        // it changes test mode is up to the strategy.
        if (!TextUtils.isEmpty(json)) {
            Logger.debug("Read json from disk!! %s", new Object[]{json});
            strategy.loadTestJson(json);
        } else {
            strategy.setTestMode(testMode);
        }
        Logger.debug("Strategy init finished... isTest[%s]", new Object[]{String.valueOf(testMode)});
        return buildInstance(context, strategy, callback);
    }

    public interface InitCallback {
        void onMTFastdnsBuild(MTFastdns.Builder builder);
        void onStartWorkFinished(Fastdns.InjectResult ret);
    }
}
