package com.renvozo.library.analytics.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.task.Startable;

/**
 * The SDK's persistent key-value store (device identifiers, cloud control, gid ...), kept in
 * the app's private shared preferences.
 */
public class PropertyStore implements Startable {
    private static final String PREFS_NAME = "TeemoPrefs";
    private final AnalyticsSdk sdk;
    private volatile SharedPreferences preferences;

    public PropertyStore(AnalyticsSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void start() {
        getSharedPreferences();
    }

    @Override
    public boolean isReady() {
        return preferences != null;
    }

    /**
     * Opened on first use, so values can be read before start() has run.
     */
    @NonNull
    public SharedPreferences getSharedPreferences() {
        if (preferences == null) {
            preferences = sdk.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    @Nullable
    public String get(String key) {
        return getSharedPreferences().getString(key, null);
    }

    public void put(String key, @Nullable String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }
}
