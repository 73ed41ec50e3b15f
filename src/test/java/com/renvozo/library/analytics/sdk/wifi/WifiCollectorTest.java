package com.renvozo.library.analytics.sdk.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renvozo.diy.app.splash.SplashActivity;
import com.renvozo.testing.StandInSettingsApp;
import com.renvozo.testing.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The analytics Wi-Fi collector: on a launch after one that fetched the cloud control (the stand-in's answer
 * switches WIFI on; the analytics library applies stored control at its start), the collector
 * records the access point the device joins as a wifi_info event, uploaded with the others.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WifiCollectorTest.LaterLaunchApp.class)
public class WifiCollectorTest {

    /** The program on a device where it ran before: the control config it fetched then is stored. */
    public static class LaterLaunchApp extends StandInSettingsApp {
        @Override
        public void onCreate() {
            getSharedPreferences("TeemoPrefs", MODE_PRIVATE).edit().putString("control_config",
                    "{\"NETWORK\":true,\"WIFI\":true,\"LOCATION\":false,\"APP_LIST\":false,"
                            + "\"upload_interval\":60000,\"upload_count\":20,\"disabled_modules\":[]}").commit();
            super.onCreate();
        }
    }

    @Test
    public void joinedAccessPointIsUploadedOnceAsWifiInfo() throws Exception {
        long start = ManagementFactory.getRuntimeMXBean().getStartTime();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        StandIns.settle(1000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("stand-in wlan");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // the same access point announced twice is recorded once
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        StandIns.settle(300);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        StandIns.settle(300);
        splash.pause().stop().destroy();

        int found = 0;
        for (int i = 0; i < 30 && found == 0; i++) {
            StandIns.settle(500);
            found = 0;
            JSONArray events;
            try (InputStream in = new URL("https://api.shop.example/_stub/state").openStream()) {
                events = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("analytics_events");
            }
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                if (event.getLong("time") >= start && "wifi_info".equals(event.getString("event_id"))) {
                    // as WifiInfo.getSSID gives it: a UTF-8 name in quotes
                    assertEquals("\"stand-in wlan\"", event.getJSONObject("params").getString("wifi_name"));
                    found++;
                }
            }
        }
        assertEquals(1, found);
    }
}
