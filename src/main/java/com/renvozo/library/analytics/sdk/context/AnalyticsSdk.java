/*
 * Holds the process-wide analytics state. A Builder collects the caller's components and options,
 * and build() creates the single AnalyticsSdk once, then starts a background thread that runs the
 * init callback and hands the Dispatcher's control registry to ControlConfig. AppConfig,
 * PropertyStore and ControlConfig are the three Startable parts: start() brings them up in that
 * order and isReady() checks them together. Both trackers and ControlConfig share the one
 * PropertyStore. Other modules reach everything through getInstance(), which returns null before
 * build().
 */
package com.renvozo.library.analytics.sdk.context;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.R;
import com.renvozo.library.analytics.sdk.component.ActivityCollector;
import com.renvozo.library.analytics.sdk.component.ActivityTracker;
import com.renvozo.library.analytics.sdk.component.ConfigHelper.LoggerConfig;
import com.renvozo.library.analytics.sdk.component.DataPolicy;
import com.renvozo.library.analytics.sdk.component.ObserverList;
import com.renvozo.library.analytics.sdk.component.SessionTracker;
import com.renvozo.library.analytics.sdk.component.StorageCenter;
import com.renvozo.library.analytics.sdk.data.DeviceIdWatcher.ChangeListener;
import com.renvozo.library.analytics.sdk.file.LogFile;
import com.renvozo.library.analytics.sdk.activity.LifecycleCallbacksFactory;
import com.renvozo.library.analytics.sdk.event.data.ActivityInfo;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.observer.Observable;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.observer.StateObserver;
import com.renvozo.library.analytics.sdk.observer.TypeReference;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.task.InitRunnable;
import com.renvozo.library.analytics.sdk.task.Startable;
import com.renvozo.library.analytics.sdk.wifi.ActivityTrackerImpl;
import com.renvozo.library.analytics.sdk.wifi.SessionTrackerImpl;
import com.renvozo.library.debug.DebugChecker;

import java.io.File;
import java.util.Map;

/**
 * Context that provides some states to all modules.
 */

public class AnalyticsSdk implements Startable {
    /**
     * Single instance set by init; it keeps a Context in a static field, which the lint
     * suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private static AnalyticsSdk instance;
    /**
     * Comes from DebugChecker on the context and is returned by isDebug, which WifiCollector
     * checks before registering anything.
     */
    private final boolean debugFlag;
    /**
     * Comes from Builder.setDebug, not from DebugChecker, and is returned by isIsolated.
     */
    private final boolean isolatedFlag;
    private final Context appContext;
    /**
     * 配置
     */
    private final AppConfig appConfig;
    /**
     * One store is passed to both trackers and to ControlConfig, so all of them read the same
     * persisted properties.
     */
    private final PropertyStore propertyStore;
    /**
     * 日志配置
     */
    private final LoggerConfig loggerConfig;
    /**
     * Null unless the caller set one through Builder.setEventCfg.
     */
    @Nullable
    private final ChangeListener eventConfig;
    /**
     * These three come straight from the Builder and stay null if their setters were not called.
     */
    private final ActivityCollector<Activity, ActivityInfo> activityCallbacks;
    private final ObserverList<EventHolder<ActivityInfo>> startCallbacks;
    private final ObserverList<EventHolder<ActivityInfo>> stopCallbacks;
    /**
     * 存储中心
     */
    private final StorageCenter storageCenter;
    /**
     * Both trackers wrap propertyStore; the session tracker also answers the LOCATION and APP_LIST
     * checks in isCollectAllowed.
     */
    private final ActivityTracker activityTracker;
    private final SessionTracker sessionTracker;
    /**
     * 群控，控制位置、APP列表、WIFI、网络这几个字段
     */
    private final ControlConfig controlConfig;
    /**
     * 数据策略
     */
    private final DataPolicy dataPolicy;
    /**
     * an interface to listen to activity's lifecycle events
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Created lazily by getDispatcher, not in the constructor.
     */
    private Dispatcher dispatcher;

    /**
     * Order matters here: propertyStore must exist before the trackers and ControlConfig that take
     * it, and the lifecycle callbacks are built last, from the otherwise assigned object.
     */
    private AnalyticsSdk(Builder builder) {
        appContext = builder.appContext;
        debugFlag = DebugChecker.isDebug(appContext);
        isolatedFlag = builder.debugEnabled;
        appConfig = new AppConfig(builder.extraParams);
        propertyStore = new PropertyStore(this);
        loggerConfig = builder.loggerCfg;
        eventConfig = builder.eventCfg;
        activityCallbacks = builder.activityCallbacks;
        startCallbacks = builder.startCallbacks;
        stopCallbacks = builder.stopCallbacks;
        storageCenter = builder.storageCfg;
        dataPolicy = builder.policyCfg;
        activityTracker = new ActivityTrackerImpl(propertyStore);
        sessionTracker = new SessionTrackerImpl(propertyStore);
        // cloudEnabledFlag defaults to true in Builder, which makes NETWORK allowed in
        // ControlConfig's default config.
        controlConfig = new ControlConfig(propertyStore, builder.cloudEnabledFlag);
        lifecycleCallbacks = LifecycleCallbacksFactory.create(this);
    }

    /**
     * Null until the first Builder.build() call.
     */
    public static AnalyticsSdk getInstance() {
        return instance;
    }

    /**
     * If an instance already exists it is returned unchanged, so the options of any later Builder
     * are ignored. Otherwise the instance is stored before the init thread starts, so the thread
     * and callers of getInstance see the same object.
     */
    private static AnalyticsSdk init(final Builder builder) {
        if (instance != null) {
            return instance;
        }

        instance = new AnalyticsSdk(builder);
        // Runs on the init thread. The init callback sees the instance first, then ControlConfig
        // receives the dispatcher's controlListeners registry, and last the network observers are
        // notified once.
        Runnable action = new Runnable() {

            @Override
            public void run() {
                if (builder.initCallback != null) {
                    builder.initCallback.onInit(instance);
                }
                AnalyticsSdk context = instance;
                Dispatcher dispatcher = context.getDispatcher();
                context.controlConfig.setListener(dispatcher.controlListeners);
                dispatcher.notifyNetworkState();
            }
        };
        // InitRunnable receives both the instance and the action; build() returns without waiting
        // for this thread.
        new Thread(new InitRunnable(instance, action), "MtAnalytics-init").start();
        return instance;
    }

    public DataPolicy getDataPolicy() {
        return dataPolicy;
    }

    public StorageCenter getStorageCenter() {
        return storageCenter;
    }

    public LoggerConfig getLoggerConfig() {
        return loggerConfig;
    }

    @Nullable
    public ChangeListener getEventConfig() {
        return eventConfig;
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public SessionTracker getSessionTracker() {
        return sessionTracker;
    }

    /**
     * Synchronized so that concurrent first calls share one Dispatcher instead of each creating
     * its own.
     */
    @WorkerThread
    public synchronized Dispatcher getDispatcher() {
        if (this.dispatcher == null) {
            dispatcher = new Dispatcher();
        }
        return dispatcher;
    }

    /**
     * NETWORK and WIFI are not cloud-control-only, so ControlConfig's stored switches decide them;
     * LOCATION and APP_LIST go to the session tracker. With no stored config and cloud enabled,
     * NETWORK returns true and WIFI returns false, from the defaults built in
     * ControlConfig.loadConfig.
     */
    public boolean isCollectAllowed(CollectType collectType) {
        if (!collectType.isCloudControlOnly()) {
            return controlConfig.isAllowed(collectType);
        }
        if (collectType == CollectType.APP_LIST) {
            return getSessionTracker().isAppListAllowed();
        } else if (collectType == CollectType.LOCATION){
            return getSessionTracker().isLocationAllowed();
        }
        // Reached only by a cloud-control-only type other than the two above, and CollectType has
        // no such constant.
        return false;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * PropertyStore starts before ControlConfig because ControlConfig.loadConfig reads the stored
     * control config from it.
     */
    @Override
    public void start() {
        appConfig.start();
        propertyStore.start();
        controlConfig.start();
    }

    /**
     * True only when all three parts report ready. For AppConfig that means a non-empty key,
     * password and RSA key and a positive et version.
     */
    @Override
    public boolean isReady() {
        return appConfig.isReady()
                && propertyStore.isReady()
                && controlConfig.isReady();
    }


    public boolean isDebug() {
        return debugFlag;
    }

    /**
     * True when the Builder supplied extraParams, meaning AppConfig read its keys and URLs from
     * that map rather than from resources.
     */
    public boolean hasConfigId() {
        return appConfig.extraParams != null;
    }

    public boolean isIsolated() {
        return isolatedFlag;
    }

    public boolean isLegacy() {
        return false;
    }

    public String getAppKey() {
        return appConfig.appKey;
    }

    public String getRsaKey() {
        return appConfig.rsaKey;
    }

    public short getEtVersion() {
        return appConfig.etVersion;
    }

    public String getAppPassword() {
        return appConfig.appPassword;
    }

    public byte getDataVersion() {
        return 3;
    }

    @NonNull
    public PropertyStore getPropertyStore() {
        return propertyStore;
    }

    /**
     * Lives in the app-private directory named by StorageConfig.appDirName, so it does not depend
     * on external storage.
     */
    @NonNull
    public LogFile getPrefsFileMo() {
        File dir = appContext.getDir(StorageConfig.appDirName, Context.MODE_PRIVATE);
        return new LogFile(dir, "TeemoPrefs.mo");
    }

    /**
     * Returns null when external storage was not mounted when StorageConfig.StorageDirs loaded.
     * Otherwise the file is named after the app key, so key abc gives abc.mo in the teemo
     * directory.
     */
    @Nullable
    public LogFile getSettingsFile() {
        String teemoDir = StorageConfig.StorageDirs.teemoDir;
        if (teemoDir == null) {
            return null;
        }
        String path = appConfig.appKey + ".mo";
        return new LogFile(new File(teemoDir), path);
    }

    @Nullable
    public LogFile getSharePrefsFile() {
        String teemoDir = StorageConfig.StorageDirs.teemoDir;
        if (teemoDir == null) {
            return null;
        }
        return new LogFile(new File(teemoDir), "SharePrefs.mo");
    }

    /**
     * Follows the same null rule as getSettingsFile; the name is the app key plus .log.
     */
    @Nullable
    public LogFile getLogFile() {
        String teemoDir = StorageConfig.StorageDirs.teemoDir;
        if (teemoDir == null) {
            return null;
        }
        String path = appConfig.appKey + ".log";
        return new LogFile(new File(teemoDir), path);
    }

    public String getGidRefreshUrl() {
        return appConfig.gidRefreshUrl;
    }

    public String getUploadUrl() {
        return appConfig.uploadUrl;
    }

    /**
     * Returns an empty string when no template is configured. Otherwise the app key fills the %s
     * placeholder, so a template ending in app_key=%s with key abc ends in app_key=abc.
     */
    public String getCloudControlUrl() {
        if (appConfig.cloudControlUrl == null || appConfig.cloudControlUrl.length() == 0) {
            return "";
        }
        return String.format(appConfig.cloudControlUrl, getAppKey());
    }

    /**
     * Follows the same empty-string and %s rule as getCloudControlUrl, applied to the emergency
     * control template.
     */
    public String getEmergencyControlUrl() {
        if (appConfig.emergencyControlUrl == null || appConfig.emergencyControlUrl.length() == 0) {
            return "";
        }
        return String.format(appConfig.emergencyControlUrl, getAppKey());
    }

    public ActivityCollector<Activity, ActivityInfo> getActivityCallbacks() {
        return activityCallbacks;
    }

    public ObserverList<EventHolder<ActivityInfo>> getStartCallbacks() {
        return startCallbacks;
    }

    public ObserverList<EventHolder<ActivityInfo>> getStopCallbacks() {
        return stopCallbacks;
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Called once on the init thread with the new instance, before ControlConfig receives its
     * listener registry.
     */
    public interface InitCallback {
        void onInit(AnalyticsSdk sdk);
    }

    /**
     * 一个分发者，用于注册和通知观察者。
     */
    public static class Dispatcher {
        /**
         * Each registry is reached only through the methods below. addActivityObserver and
         * bindActivityObserver use activityObservers; addStateObserver and addControlObserver use
         * stateObservers; addNetworkObserver uses networkObservers; addControlListener uses
         * controlListeners.
         */
        private final ObserverRegistry<ActivityObserver> activityObservers = new TypeReference<ActivityObserver>() {};
        private final ObserverRegistry<StateObserver> stateObservers = new TypeReference<StateObserver>() {};

        private final ObserverRegistry<NetworkObserver> networkObservers = new TypeReference<NetworkObserver>() {};

        private final ObserverRegistry<ControlConfig.ControlListener> controlListeners = new TypeReference<ControlConfig.ControlListener>() {};

        /**
         * Does nothing when there are no network observers. Otherwise it sends one holder carrying
         * this process id as a string through the registry's notifier; WifiCollector receives such
         * a holder in onConfigChanged.
         */
        private void notifyNetworkState() {
            int size = networkObservers.size();
            if (size > 0) {
                String event = String.valueOf(Process.myPid());
                EventHolder<String> holder = new EventHolder<>(event);
                networkObservers.getNotifier().onConfigChanged(holder);
            }
        }

        public void addControlListener(ControlConfig.ControlListener listener) {
            controlListeners.add(listener);
        }

        public void addActivityObserver(ActivityObserver observer) {
            activityObservers.add(observer);
        }

        public void addStateObserver(StateObserver observer) {
            stateObservers.add(observer);
        }

        /**
         * Unlike the add methods, this hands the whole registry to the Observable as its listener
         * rather than adding one observer.
         */
        public void bindActivityObserver(Observable<ActivityObserver> observable) {
            observable.setListener(activityObservers);
        }

        public void addNetworkObserver(NetworkObserver observer) {
            networkObservers.add(observer);
        }

        /**
         * Like bindActivityObserver, this gives the Observable the whole stateObservers registry
         * as its listener.
         */
        public void addControlObserver(Observable<StateObserver> observable) {
            observable.setListener(stateObservers);
        }
    }

    /**
     * Holds options until build(). Every field except cloudEnabledFlag, which is true, starts null
     * or false, and build delegates to init, so only the first built Builder takes effect.
     */
    public static class Builder {
        final Context appContext;
        boolean debugEnabled;
        ActivityCollector<Activity, ActivityInfo> activityCallbacks;
        boolean cloudEnabledFlag =  true;
        InitCallback initCallback;
        Map<String, String> extraParams;
        ObserverList<EventHolder<ActivityInfo>> startCallbacks;
        ObserverList<EventHolder<ActivityInfo>> stopCallbacks;
        StorageCenter storageCfg;
        @Nullable
        ChangeListener eventCfg;
        LoggerConfig loggerCfg;
        DataPolicy policyCfg;

        public Builder(Context appContext) {
            this.appContext = appContext;
        }

        /**
         * 设置初始化回调。
         */
        public Builder setInitCallback(InitCallback initCallback) {
            this.initCallback = initCallback;
            return this;
        }

        public Builder setActivityCallbacks(
                ActivityCollector<Activity, ActivityInfo> activityCallbacks) {
            this.activityCallbacks = activityCallbacks;
            return this;
        }

        /**
         * 设置存储空间配置
         */
        public Builder setStorageCfg(StorageCenter storageCenter) {
            this.storageCfg = storageCenter;
            return this;
        }

        public Builder setEventCfg(@Nullable ChangeListener eventConfig) {
            this.eventCfg = eventConfig;
            return this;
        }

        /**
         * 设置日志输出配置
         */
        public Builder setLoggerCfg(LoggerConfig loggerConfig) {
            this.loggerCfg = loggerConfig;
            return this;
        }

        public Builder setStartCallbacks(
                ObserverList<EventHolder<ActivityInfo>> startCallbacks) {
            this.startCallbacks = startCallbacks;
            return this;
        }

        /**
         * 设置数据策略
         */
        public Builder setPolicy(DataPolicy policyCfg) {
            this.policyCfg = policyCfg;
            return this;
        }

        public Builder setExtraParams(Map<String, String> extraParams) {
            this.extraParams = extraParams;
            return this;
        }
        /**
         * Sets the value returned by isIsolated, not by isDebug.
         */
        public Builder setDebug(boolean debug) {
            this.debugEnabled = debug;
            return this;
        }

        public AnalyticsSdk build() {
            return init(this);
        }

        public Builder setStopCallbacks(ObserverList<EventHolder<ActivityInfo>> stopCallbacks) {
            this.stopCallbacks = stopCallbacks;
            return this;
        }

        public Builder setCloudEnabled(boolean cloudEnabledFlag) {
            this.cloudEnabledFlag = cloudEnabledFlag;
            return this;
        }

    }

    /**
     * An inner class so that start() can read resources through the outer appContext; its fields
     * stay null or zero until start runs.
     */
    private class AppConfig implements Startable {

        private final Map<String, String> extraParams;
        private String appKey;
        private short etVersion;
        private String appPassword;
        private String rsaKey;
        private String gidRefreshUrl;
        private String uploadUrl;
        private String cloudControlUrl;
        private String emergencyControlUrl;
        private String abUrl;
        private String abAesKey;
        private byte abAesVersion;

        AppConfig(Map<String, String> extraParams) {
            this.extraParams = extraParams;
        }

        /**
         * Without extraParams, the key, password, RSA key and version come from resources and the
         * URLs are fixed strings. The AB key and version sit in a try, so a failed lookup leaves
         * them null and zero. With extraParams, every value is read from the map.
         */
        @Override
        public void start() {
            if (extraParams == null) {
                Resources resources = appContext.getResources();
                appKey = resources.getString(R.string.teemo_app_key);
                appPassword = resources.getString(R.string.teemo_app_password);
                rsaKey = resources.getString(R.string.teemo_rsa_key);
                etVersion = (short) resources.getInteger(R.integer.teemo_et_version);

                gidRefreshUrl = "https://gid.analytics.example/refresh_gid";
                uploadUrl = "https://stat.analytics.example/plain";
                cloudControlUrl = "https://stat.analytics.example/control?app_key=%s";
                emergencyControlUrl = "https://stat.analytics.example/urgent_control?app_key=%s";

                abUrl = "https://ab.analytics.example/ab_allot";
                try {
                    abAesKey = resources.getString(R.string.teemo_ab_aes_key);
                    abAesVersion = (byte) resources.getInteger(R.integer.teemo_ab_aes_version);
                } catch (Exception e) {

                }

            } else {
                appKey = extraParams.get("teemo_app_key");
                appPassword = extraParams.get("teemo_app_password");
                rsaKey = extraParams.get("teemo_rsa_key");
                // Short.parseShort throws NumberFormatException when teemo_et_version is absent or
                // not a number, and that ends start with the exception.
                etVersion = Short.parseShort(extraParams.get("teemo_et_version"));

                gidRefreshUrl = extraParams.get("teemo_url_gid_refresh");
                uploadUrl = extraParams.get("teemo_url_upload");
                cloudControlUrl = extraParams.get("teemo_url_cloud_control");
                emergencyControlUrl = extraParams.get("teemo_url_emergency_cloud_control");

                abUrl = extraParams.get("teemo_url_ab");
                abAesKey = extraParams.get("teemo_ab_aes_key");
                // An absent or empty AB version leaves abAesVersion at zero.
                String abAesVersionStr = extraParams.get("teemo_ab_aes_version");
                if (abAesVersionStr != null && abAesVersionStr.length() > 0) {
                    abAesVersion = Byte.parseByte(abAesVersionStr);
                }
            }
            SdkLog.info("TeemoContext", "Start with AppKey:" + appKey);
        }

        /**
         * etVersion must be positive, so the zero left when nothing was read counts as not ready.
         */
        @Override
        public boolean isReady() {
            return !(TextUtils.isEmpty(appKey) ||
                    TextUtils.isEmpty(appPassword) ||
                    TextUtils.isEmpty(rsaKey) ||
                    etVersion <= 0);
        }
    }
}
