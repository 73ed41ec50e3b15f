/*
 * Shared client behind AnalyticsFacade. Its constructor turns a SetupBuilder into a configured
 * AnalyticsSdk and gives subclasses two hooks: configureBuilder before build and onClientReady
 * after. It also passes itself as the SDK's init callback. The facade's calls land on its
 * ControlCallback methods, which forward events to the SDK storage center, page tracking to the
 * data policy, and uid and channel to SettingsDao. Subclasses decide isEnabled and may supply a
 * device-id change listener through createListener.
 */
package com.renvozo.library.analytics;

import android.support.annotation.Nullable;
import android.util.Xml;

import com.renvozo.library.analytics.config.DefaultPolicy;
import com.renvozo.library.analytics.control.ControlCallback;
import com.renvozo.library.analytics.control.CrashHandler;
import com.renvozo.library.analytics.core.EventRecord;
import com.renvozo.library.analytics.core.LaunchRecord;
import com.renvozo.library.analytics.core.PageItem;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.context.StorageConfig;
import com.renvozo.library.analytics.sdk.collector.HijackService;
import com.renvozo.library.analytics.sdk.collector.NetworkConfig;
import com.renvozo.library.analytics.sdk.component.DataPolicy;
import com.renvozo.library.analytics.sdk.data.DeviceIdWatcher;
import com.renvozo.library.analytics.sdk.component.StorageCenter;
import com.renvozo.library.analytics.sdk.db.SettingsDao;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

abstract class BaseTeemoClient implements ControlCallback, AnalyticsSdk.InitCallback {
    /**
     * Built once in the constructor; every later method reads from it.
     */
    final AnalyticsSdk core;

    /**
     * Log levels are applied first so that messages from the rest of setup use them. Everything
     * the builder gets here is a default that configureBuilder, running afterwards, can override.
     * These hooks run from the superclass constructor, so subclass field initializers have not run
     * yet when they are called.
     */
    BaseTeemoClient(AnalyticsFacade.SetupBuilder setup) {
        SdkLog.setLevels(setup.consoleLevel.value, setup.fileLevel.value);
        Map<String, String> m = setup.fileLogEnabled ? readConfig(setup) : null;
        AnalyticsSdk.Builder builder = new AnalyticsSdk.Builder(setup.application)
                .setExtraParams(m)
                .setCloudEnabled(setup.consoleLogEnabled)
                .setInitCallback(this)
                .setPolicy(DefaultPolicy.create())
                .setEventCfg(createListener(setup.listener))
                .setStopCallbacks(new HijackService())
                .setLoggerCfg(new NetworkConfig())
                .setStorageCfg(new EventRecord(setup.flags))
                .setActivityCallbacks(new PageItem())
                .setStartCallbacks(new LaunchRecord());
        configureBuilder(builder);
        core = builder.build();
        onClientReady(core);
        // Registered only after build, because the callbacks come from the built core.
        setup.application.registerActivityLifecycleCallbacks(core.getLifecycleCallbacks());
        // Replaces any process-wide default handler already installed.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    /**
     * Returns null when there is no external root, no AnalyticsConfig.xml under it, or any parse
     * error. It switches StorageConfig.debugMode on before those checks, so debug mode is set even
     * when no file is found.
     */
    private static Map<String, String> readConfig(AnalyticsFacade.SetupBuilder setup) {
        if (setup.fileLogEnabled) {

            StorageConfig.debugMode = true;

            String internalDir = StorageConfig.StorageDirs.externalRoot;
            if (internalDir == null) {
                return null;
            }
            String xmlPath = internalDir + File.separator + "AnalyticsConfig" + ".xml";
            File xmlFile = new File(xmlPath);
            if (!xmlFile.exists()) {
                return null;
            }
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(xmlFile));
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(is, "UTF-8");
                Map<String, String> m = new HashMap<>(16);
                // Each start tag carrying at least one attribute adds one entry: the key is its
                // first attribute's value and the value is its text, so <p name="k">v</p> yields k
                // to v. A later duplicate key overwrites the earlier one. nextText throws on an
                // attributed element that has child elements, which discards the whole map.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG && parser.getAttributeCount() > 0) {
                        m.put(parser.getAttributeValue(0), parser.nextText());
                    }
                }
                return m;
            } catch (Exception e) {
                // Any failure is only printed; the caller then gets null and builds with no extra
                // params.
                e.printStackTrace();
            } finally {
                StreamUtils.closeQuietly(is);
            }
            return null;
        }

        return null;
    }

    DeviceIdWatcher.ChangeListener createListener(@Nullable IdCallback idCallback) {
        return null;
    }

    @Override
    public String getDeviceId() {
        // Device info is requested with isEnabled, so the enabled and disabled clients may report
        // different ids.
        return core.getLoggerConfig().getDeviceInfo(core, isEnabled()).getId();
    }

    @Override
    public void trackEvent(final CustomEvent event) {
        StorageCenter entry = core.getStorageCenter();
        // Events are dropped without error when the core has no storage center.
        if (entry == null) {
            return;
        }
        entry.add(event);
    }

    abstract void configureBuilder(AnalyticsSdk.Builder builder);

    abstract void onClientReady(AnalyticsSdk core);

    @Override
    public void setUid(String uid) {
        // Persisted under the key uid; setChannel stores under the key channel the same way.
        SettingsDao.put(core.getAppContext(), "uid", uid);
    }

    @Override
    public void onInit(AnalyticsSdk core) {

    }

    @Override
    public void setChannel(String s) {
        SettingsDao.put(core.getAppContext(), "channel", s);
    }

    protected abstract boolean isEnabled();

    @Override
    public void startTrackPage(String s) {
        // AnalyticsFacade.startTrackPage lands here. Nothing happens without a data policy.
        DataPolicy policy = core.getDataPolicy();
        if (policy == null) {
            return;
        }
        policy.startTrackPage(s);
    }

    @Override
    public void stopTrackPage(String s) {
        // AnalyticsFacade.stopTrackPage lands here and closes the policy's page.
        DataPolicy policy = core.getDataPolicy();
        if (policy == null) {
            return;
        }
        policy.stopTrackPage(s);
    }
}
