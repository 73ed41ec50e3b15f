/*
 * Drives a first launch from start to finish: splash, skip, main screen, an APM upload, an
 * uncaught exception, then both screens destroyed. It then reads the servers' state logs to check
 * what arrived. The test polls the analytics event log until a crash event shows up. It filters
 * every log by this JVM's start time, so records left by other JVMs sharing the servers are
 * ignored. The helpers state, list and names turn the fetched JSON into lists, and the gid, launch
 * and APM reports and the stored cloud control config are checked last.
 */
package com.renvozo.library.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.splash.SplashActivity;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.testing.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The analytics the program starts in MeituDiy.onCreate, as a first launch goes: the guide,
 * "skip", the main screen, an APM report, a crash, the app left. The events (custom, page and
 * crash events) reach the stand-in analytics host (https, release URLs: the JVM trusts the stand-in
 * certificate) as encrypted packets that it decodes; the device id (gid) comes from its gid host and
 * the launch is reported with it; the cloud control answer is applied.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    @Test
    public void eventsOfAFirstLaunchAreUploadedWithTheGid() throws Exception {
        // The JVM start time, in epoch milliseconds, marks this run. The event log's time is
        // compared with it directly, while the behavior and apm logs compare received_at with
        // start / 1000, so those are treated as seconds.
        long start = ManagementFactory.getRuntimeMXBean().getStartTime();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        StandIns.settle(1000);
        splash.get().findViewById(R.id.btn_splash_skip).performClick();
        // Skip starts the next screen, and the test builds MainActivity from the intent the splash
        // actually sent.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        StandIns.settle(2000);
        MeiYin.apmUploadAsync(new JSONObject().put("apm_test", start));
        // Calling the default handler directly reports a crash without killing the test thread;
        // the crash event's summary is checked below against this message.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("stand-in crash"));
        splash.pause().stop().destroy();
        main.pause().stop().destroy();

        List<JSONObject> events = new ArrayList<>();
        // Polls at most 30 times, 500 ms apart (about 15 s), and stops early once crash arrives;
        // the loop condition checks the events from the previous fetch.
        for (int i = 0; i < 30 && !names(events).contains("crash"); i++) {
            StandIns.settle(500);
            events = list(state("https://api.shop.example/_stub/state"), "analytics_events", "time", start);
        }
        List<String> names = names(events);
        assertTrue(names.toString(), names.contains("app_start"));
        assertTrue(names.toString(), names.contains("mtdz_page_first_launch_intro_show"));
        assertTrue(names.toString(), names.contains("mtdz_page_first_launch_skip"));
        assertTrue(names.toString(), names.contains("goods-list-home"));
        assertTrue(names.toString(), names.contains("app_end"));
        assertTrue(names.toString(), names.contains("crash"));
        // Every event from this run must carry the same app_key, not only the named ones.
        for (JSONObject event : events) {
            assertEquals("939e1c035f031e7a", event.getString("app_key"));
            if (event.getString("event_id").equals("crash")) {
                assertEquals("stand-in crash", event.getJSONObject("params").getString("summary"));
            }
        }

        String gid = MeiYin.getGid();
        assertFalse(gid.isEmpty());
        // The gid is matched as text: contains passes if it appears anywhere in the gids object's
        // string.
        assertTrue(state("https://api.shop.example/_stub/state").getJSONObject("gids").toString().contains(gid));
        boolean launch = false;
        for (JSONObject report : list(state("http://preapi.shop.example/_stub/state"), "behavior", "received_at", start / 1000)) {
            // The OR keeps launch true once any report matches; reports from this run with another
            // gid or type leave it unchanged.
            launch |= gid.equals(report.getString("gid")) && "launch".equals(report.getString("type"));
        }
        assertTrue(launch);

        boolean apm = false;
        for (JSONObject report : list(state("http://preapi.shop.example/_stub/state"), "apm", "received_at", start / 1000)) {
            // Each APM record keeps its payload as a JSON string under report, so it is parsed
            // again to reach data; apm_test must equal start, the value uploaded above, which ties
            // the report to this run.
            JSONObject data = new JSONObject(report.getString("report")).getJSONObject("data");
            apm |= data.optLong("apm_test") == start && "3.4.2".equals(data.getString("meiyin_sdk_version"));
        }
        assertTrue(apm);

        // The control answer is read back from the analytics library's property store, so it must
        // have been stored, not only received.
        JSONObject control = new JSONObject(AnalyticsSdk.getInstance().getPropertyStore().get(PropertyKeys.CONTROL_CONFIG));
        assertEquals(60000, control.getInt("upload_interval"));
        assertTrue(control.getBoolean("WIFI"));
    }

    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("event_id"));
        }
        return names;
    }

    /** The records of a stand-in log from {@code since} on (other test JVMs share the servers). */
    private static List<JSONObject> list(JSONObject state, String name, String timeField, long since) throws Exception {
        // Keeps the entries whose timeField is at or above since; an empty array gives an empty
        // list, and an entry without the field makes getLong throw.
        JSONArray array = state.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getLong(timeField) >= since) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static JSONObject state(String url) throws Exception {
        // Fetches a server's whole state document; any I/O or JSON error propagates and fails the
        // test.
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
