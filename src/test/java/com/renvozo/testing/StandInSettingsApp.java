package com.renvozo.testing;

import android.preference.PreferenceManager;

import com.renvozo.diy.MeituDiy;

/**
 * The program's Application as on a device whose test configuration screen (ConfigActivity) has the
 * debug switch on, so that its API, web and account hosts are the debug ones, which the hosts file
 * points at the stand-in servers; the servers run and the device is on Wi-Fi before it starts.
 * Named in robolectric.properties; everything else is MeituDiy's own start. MeituDiy starts once per
 * process (its analytics refuse a second start), so surefire runs each test class in its own JVM and a
 * class that starts the program holds one test method; tests of single parts that need no program
 * start use {@code @Config(application = android.app.Application.class)}.
 */
public class StandInSettingsApp extends MeituDiy {
    private static boolean started;

    @Override
    public void onCreate() {
        if (started) {
            throw new IllegalStateException("the program starts once per JVM: one test method per class");
        }
        started = true;
        try {
            StandIns.startServers();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StandIns.wifi(this);
        StandIns.fixedAddressesToStandIn();
        // A device has an Android ID (the push kit derives its device id from it); Robolectric has none.
        android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9d3b4e71");
        // A device has memory (the design editor offers art styles from 1.5 GB on); Robolectric reports none.
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 3L << 30;
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_debug", true).commit();
        super.onCreate();
    }
}
