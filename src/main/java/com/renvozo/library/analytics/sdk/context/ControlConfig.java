/*
 * Keeps the NETWORK, LOCATION, WIFI and APP_LIST switches as a JSON object read from the
 * PropertyStore under CONTROL_CONFIG. start() loads that object, building defaults when nothing is
 * stored, and isReady() is true once it is loaded. Each isAllowed call re-reads the store and
 * reloads only when the stored text is non-empty and differs from the cached text; it then looks
 * up the type's key.
 */
package com.renvozo.library.analytics.sdk.context;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.observer.Observable;
import com.renvozo.library.analytics.sdk.observer.ObserverRegistry;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.task.BaseStartable;
import com.renvozo.library.analytics.sdk.task.Startable;
import com.renvozo.library.analytics.sdk.util.JsonUtils;
import com.renvozo.library.analytics.sdk.util.JsonUtils.JsonWrapper;
import com.renvozo.library.analytics.sdk.util.StringUtils;

import org.json.JSONObject;

/**
 * a controller for managing configs from cloud control server.
 */

public class ControlConfig extends BaseStartable implements Startable, Observable<ControlConfig.ControlListener> {

    /**
     * Affects only NETWORK: it sets that key's default value and the fallback passed to the lookup
     * in isAllowed.
     */
    private final boolean cloudEnabled;
    private final PropertyStore configSource;
    /**
     * State of config.
     */
    private volatile JsonWrapper resultState;
    /**
     * The configs in json format.
     */
    private volatile String jsonConfig;
    /**
     * Listener for notifying config state changed.
     */
    private ObserverRegistry<ControlListener> listener;

    ControlConfig(@NonNull PropertyStore configSource, boolean cloudEnabled) {
        this.configSource = configSource;
        this.cloudEnabled = cloudEnabled;
    }

    private boolean isNetworkCloudAllowed(CollectType collectType) {
        return collectType == CollectType.NETWORK  && cloudEnabled;
    }

    @WorkerThread
    private void refreshFromSource() {
        String json = configSource.get(PropertyKeys.CONTROL_CONFIG);
        // An empty store leaves the current state alone, including any defaults built by
        // loadConfig.
        if (!TextUtils.isEmpty(json) && !StringUtils.isEqual(json, jsonConfig)) {
            // the stored json has changed, so reload the state locally.
            loadConfig();
        }
    }

    @Override
    public void setListener(ObserverRegistry<ControlListener> listener) {
        this.listener = listener;
    }

    boolean isNotLoaded() {
        return resultState == null;
    }

    /**
     * The second argument is the fallback given to the JSON lookup; it is true only for NETWORK
     * with cloud enabled.
     */
    boolean isAllowed(@NonNull CollectType collectType) {
        ensureStarted();
        refreshFromSource();
        return resultState.get(collectType.getKey(), isNetworkCloudAllowed(collectType));
    }

    /**
     * Loads the config from the property store, or builds the default one.
     */
    @WorkerThread
    void loadConfig() {
        JsonWrapper result;
        String json = configSource.get(PropertyKeys.CONTROL_CONFIG);
        // load the state from json config
        if (!TextUtils.isEmpty(json)) {
            jsonConfig = json;
            result = JsonUtils.parse(json);
        } else {
            // create a new state with the default values
            result = JsonUtils.wrap(new JSONObject());
            // Defaults: NETWORK follows cloudEnabled, and LOCATION, WIFI and APP_LIST are false,
            // because isNetworkCloudAllowed is true only for NETWORK.
            result.put(CollectType.NETWORK.getKey(), isNetworkCloudAllowed(CollectType.NETWORK));
            result.put(CollectType.LOCATION.getKey(), isNetworkCloudAllowed(CollectType.LOCATION));
            result.put(CollectType.WIFI.getKey(), isNetworkCloudAllowed(CollectType.WIFI));
            result.put(CollectType.APP_LIST.getKey(), isNetworkCloudAllowed(CollectType.APP_LIST));
            // Caches the default text so that refreshFromSource compares against it; any non-empty
            // stored config that differs triggers a reload.
            jsonConfig = result.toString();
        }
        resultState = result;
    }

    @Override
    public void start() {
        // The state is loaded before the base class's start runs.
        loadConfig();
        super.start();
    }

    @Override
    public boolean isReady() {
        return !isNotLoaded();
    }

    /**
     * Listener for listening state change of config.
     */
    public interface ControlListener {

    }

}
