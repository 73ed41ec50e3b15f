package com.renvozo.library.analytics.sdk.collector;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.renvozo.library.analytics.device.DeviceUtils;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.context.CollectType;
import com.renvozo.library.analytics.sdk.observer.StateObserver;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;
import com.renvozo.library.analytics.sdk.util.JsonUtils;

import org.json.JSONObject;

/**
 * Device state, read each time the app comes to the foreground and kept in the PropertyStore for
 * the device information of later events: memory (ram_info), internal storage (rom_info), battery
 * (battery_info) and, when cloud control allows LOCATION and a location permission is granted,
 * the last known location.
 */
public class AppStateCollector implements StateObserver {

    @Override
    public void onStart() {
        final AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                collect(sdk);
            }
        });
    }

    @Override
    public void onStop() {
    }

    private void collect(AnalyticsSdk sdk) {
        Context context = sdk.getAppContext();
        PropertyStore store = sdk.getPropertyStore();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memory);
            store.put(PropertyKeys.RAM_INFO, JsonUtils.wrap(new JSONObject())
                    .put("total", memory.totalMem).put("available", memory.availMem).getJson().toString());
        }
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            store.put(PropertyKeys.ROM_INFO, JsonUtils.wrap(new JSONObject())
                    .put("total", stat.getBlockCountLong() * stat.getBlockSizeLong())
                    .put("available", stat.getAvailableBlocksLong() * stat.getBlockSizeLong()).getJson().toString());
        } catch (Exception ignored) {
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            store.put(PropertyKeys.BATTERY_INFO, JsonUtils.wrap(new JSONObject())
                    .put("level", scale > 0 && level >= 0 ? level * 100 / scale : -1)
                    .put("status", battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN))
                    .getJson().toString());
        }
        if (sdk.isCollectAllowed(CollectType.LOCATION)) {
            collectLocation(context, store);
        }
    }

    @SuppressLint("MissingPermission")
    private void collectLocation(Context context, PropertyStore store) {
        if (!DeviceUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                && !DeviceUtils.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (Exception ignored) {
        }
        if (best != null) {
            store.put(PropertyKeys.LATITUDE, String.valueOf(best.getLatitude()));
            store.put(PropertyKeys.LONGITUDE, String.valueOf(best.getLongitude()));
        }
    }
}
