package com.renvozo.library.analytics.sdk.collector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.context.CollectType;
import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.entity.EventRecord;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;

import java.util.List;

/**
 * The installed-app list: collected once the SDK is set up, only when cloud control allows
 * APP_LIST and at most once a week, and stored as an info event (type 3, sub type 2) holding
 * the package names of the user-installed apps.
 */
public class AppInfoCollector implements NetworkObserver {
    private static final long COLLECT_INTERVAL = 7 * 24 * 60 * 60 * 1000L;

    @Override
    public void onConfigChanged(EventHolder<String> holder) {
        final AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        if (sdk.isDebug() || !sdk.isCollectAllowed(CollectType.APP_LIST)) {
            return;
        }
        PropertyStore store = sdk.getPropertyStore();
        if (System.currentTimeMillis() - store.getSharedPreferences().getLong(PropertyKeys.APP_LIST_TIME, 0) < COLLECT_INTERVAL) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                collect(sdk);
            }
        });
    }

    private void collect(AnalyticsSdk sdk) {
        Context context = sdk.getAppContext();
        List<PackageInfo> packages;
        try {
            packages = context.getPackageManager().getInstalledPackages(0);
        } catch (Exception e) {
            SdkLog.warn("AppInfoCollector", "Failed read installed packages:" + e.getMessage());
            return;
        }
        StringBuilder names = new StringBuilder();
        for (PackageInfo info : packages) {
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(info.packageName);
        }
        EventRecord record = new EventRecord.Builder()
                .setTime(System.currentTimeMillis())
                .setType(3)
                .setSubType(2)
                .setEventName("app_list")
                .putParam("apps", names.toString())
                .build();
        EventDatabase.insert(context, record);
        sdk.getPropertyStore().getSharedPreferences().edit().putLong(PropertyKeys.APP_LIST_TIME, System.currentTimeMillis()).apply();
    }
}
