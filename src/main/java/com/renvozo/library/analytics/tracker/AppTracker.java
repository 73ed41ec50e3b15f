package com.renvozo.library.analytics.tracker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.entity.EventRecord;
import com.renvozo.library.analytics.sdk.observer.EventHolder;
import com.renvozo.library.analytics.sdk.observer.NetworkObserver;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;

/**
 * App installs and upgrades: once the SDK is set up, the app's version code is compared with the
 * one seen on the previous start; the first start stores an app_install info event, a changed
 * version an app_upgrade one (type 3, sub type 3).
 */
public class AppTracker implements NetworkObserver {

    @Override
    public void onConfigChanged(EventHolder<String> holder) {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        Context context = sdk.getAppContext();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return;
        }
        String current = String.valueOf(info.versionCode);
        PropertyStore store = sdk.getPropertyStore();
        String previous = store.get(PropertyKeys.APP_VERSION_CODE);
        if (current.equals(previous)) {
            return;
        }
        EventRecord record = new EventRecord.Builder()
                .setTime(System.currentTimeMillis())
                .setType(3)
                .setSubType(3)
                .setEventName(TextUtils.isEmpty(previous) ? "app_install" : "app_upgrade")
                .putParam("version_code", current)
                .putParam("version_name", info.versionName)
                .putParam("previous_version_code", previous)
                .build();
        if (EventDatabase.insert(context, record) != -1) {
            store.put(PropertyKeys.APP_VERSION_CODE, current);
        }
    }
}
