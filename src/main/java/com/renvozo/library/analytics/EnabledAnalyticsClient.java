/*
 * Main-process client built on BaseTeemoClient. It enables SDK debug and supplies a deduplicating
 * device-id listener. Once the SDK calls onInit, it fills in missing device identifiers and
 * registers PageTracker, SessionTracker, WifiCollector, ConfigMonitor, the cloud-control
 * requesters and other observers with the core's dispatcher. It also serves as the UploadListener
 * for its EventUploader and forwards upload outcomes to eventWriter when that is set.
 */
package com.renvozo.library.analytics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.library.analytics.config.ConfigMonitor;
import com.renvozo.library.analytics.control.CloudControlRequester;
import com.renvozo.library.analytics.control.EmergencyCloudControlRequester;
import com.renvozo.library.analytics.core.SessionTracker;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.context.ControlConfig;
import com.renvozo.library.analytics.sdk.collector.AppInfoCollector;
import com.renvozo.library.analytics.sdk.collector.AppStateCollector;
import com.renvozo.library.analytics.sdk.wifi.WifiCollector;
import com.renvozo.library.analytics.sdk.data.DeviceIdWatcher;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.observer.StateObserver;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.http.HttpClient;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.util.StringUtils;
import com.renvozo.library.analytics.sdk.utils.device.DeviceIdentifiers;
import com.renvozo.library.analytics.sdk.utils.device.NetworkIdentifiers;
import com.renvozo.library.analytics.tracker.AppTracker;
import com.renvozo.library.analytics.tracker.PageTracker;
import com.renvozo.library.analytics.upload.EventUploader;
import com.renvozo.library.analytics.upload.UploadListener;

final class EnabledAnalyticsClient extends BaseTeemoClient implements UploadListener {
    private UploadResultCallback eventWriter;

    EnabledAnalyticsClient(AnalyticsFacade.SetupBuilder builder) {
        super(builder);
    }

    /**
     * Skipped entirely when the core reports debug. Otherwise each of the four identifiers is
     * looked up and stored only when its stored value is empty, so values already in the
     * PropertyStore survive later launches.
     */
    private void initDefaultParams(AnalyticsSdk core) {
        PropertyStore store = core.getPropertyStore();
        Context context = core.getAppContext();
        if (core.isDebug()) {
            return;
        }
        if (TextUtils.isEmpty(store.get(PropertyKeys.HARDWARE_ID))) {
            store.put(PropertyKeys.HARDWARE_ID, DeviceIdentifiers.getHardwareId(context, ""));
        }
        if (TextUtils.isEmpty(store.get(PropertyKeys.SIM_ID))) {
            store.put(PropertyKeys.SIM_ID, DeviceIdentifiers.getSimId(context, ""));
        }
        if (TextUtils.isEmpty(store.get(PropertyKeys.SYSTEM_ID))) {
            store.put(PropertyKeys.SYSTEM_ID, DeviceIdentifiers.getSystemId(context, ""));
        }
        if (TextUtils.isEmpty(store.get(PropertyKeys.NETWORK_ID))) {
            store.put(PropertyKeys.NETWORK_ID, NetworkIdentifiers.getNetworkId(context, ""));
        }
    }

    @Override
    DeviceIdWatcher.ChangeListener createListener(@Nullable IdCallback idCallback) {
        if (idCallback == null) {
            return null;
        }
        return new ChangeNotifier(idCallback);
    }

    @Override
    public void onUploadFinished(long launchTimeSS, @NonNull HttpClient.HttpResponse r) {
        if (eventWriter != null) {
            eventWriter.onUploadResult(r.getCode(), r.getBody() == null ? null : new String(r.getBody()), launchTimeSS, r.isSuccessful(), r.getStatus());
        }
    }

    @Override
    void configureBuilder(AnalyticsSdk.Builder builder) {
        builder.setDebug(true);
    }

    @Override
    void onClientReady(AnalyticsSdk core) {
    }

    /**
     * Identifiers are filled first, then the base hook runs, then observers are added. Objects
     * that serve several roles, such as ConfigMonitor, WifiCollector and both cloud-control
     * requesters, are registered once per role through the casts. The storage center and data
     * policy are bound rather than added.
     */
    @Override
    public void onInit(AnalyticsSdk core) {
        initDefaultParams(core);
        super.onInit(core);
        final Context applicationContext = core.getAppContext();
        AnalyticsSdk.Dispatcher dispatcher = core.getDispatcher();
        dispatcher.addStateObserver(new PageTracker());
        ConfigMonitor configMonitor = new ConfigMonitor();
        dispatcher.addNetworkObserver((NetworkObserver) configMonitor);
        dispatcher.addStateObserver((StateObserver) configMonitor);
        dispatcher.addNetworkObserver(new AppTracker());
        dispatcher.addNetworkObserver(new AppInfoCollector());
        // Receives this client as its UploadListener, the interface that onUploadFinished
        // implements.
        dispatcher.addActivityObserver(new EventUploader(this));
        dispatcher.addStateObserver(new AppStateCollector());
        SessionTracker sessionTracker = new SessionTracker(core.getAppContext());
        // The tracker itself takes control events, while the object from its getListener takes
        // activity events.
        dispatcher.addControlObserver(sessionTracker);
        dispatcher.addActivityObserver(sessionTracker.getListener());
        dispatcher.bindActivityObserver(core.getStorageCenter());
        dispatcher.bindActivityObserver(core.getDataPolicy());
        WifiCollector wifiCollector = new WifiCollector(applicationContext);
        dispatcher.addNetworkObserver((NetworkObserver) wifiCollector);
        dispatcher.addControlListener((ControlConfig.ControlListener) wifiCollector);
        CloudControlRequester cloudRequester = new CloudControlRequester();
        dispatcher.addNetworkObserver((NetworkObserver) cloudRequester);
        dispatcher.addStateObserver((StateObserver) cloudRequester);
        EmergencyCloudControlRequester emergencyRequester = new EmergencyCloudControlRequester();
        dispatcher.addNetworkObserver((NetworkObserver) emergencyRequester);
        dispatcher.addStateObserver((StateObserver) emergencyRequester);
        SdkLog.info("SetupMainClient", "On initialized done!");
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Remembers the last id and version it delivered and calls back only when either differs; a
     * null info counts as id null, version 0. The initial state is also null and 0, so such a
     * first report is suppressed. Example: (a,1) fires, a repeated (a,1) is skipped, then (a,2)
     * fires.
     */
    private static class ChangeNotifier implements DeviceIdWatcher.ChangeListener {

        @NonNull
        private final IdCallback callback;
        private String lastId;
        private int lastValue;

        ChangeNotifier(@NonNull IdCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onInfoChanged(DeviceIdWatcher.ChangeInfo info) {

            String did = info == null ? null : info.getId();
            int dv = info == null ? 0 : info.getVersion();
            if (StringUtils.isEqual(lastId, did) && lastValue == dv) {
                // nothing changed
                return;
            }
            lastId = did;
            lastValue = dv;
            callback.onValueChanged(did, dv);
        }
    }
}
