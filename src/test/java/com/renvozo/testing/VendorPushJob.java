package com.renvozo.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renvozo.meiyin.app.web.MeiYinNullActivity;
import com.renvozo.pushkit.PushConfig;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.TokenInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The push job (tested by diy.app.push.XiaomiPushTest / MeizuPushTest) on a vendor's phone (the subclasses name the phone, its channel and how its push service hands
 * messages to the vendor receiver): PushNotifier offers the vendor channel, the push API's strategy
 * picks it (the phone has the vendor's push service) combined with the own MQTT channel, the channel
 * class (library.pushkit.PushChannel<id>) registers with the vendor SDK, whose id reaches the vendor
 * receiver and goes to the push API with the MQTT token in one upload; a vendor message reaches
 * PushReceiver through the vendor receiver and is shown, MeituPush.clearNotification goes through
 * the channel class, and a click on the vendor's own notification opens its link and is reported.
 */
public abstract class VendorPushJob {

    protected abstract PushChannel channel();

    /** The vendor's push service handing a pass-through message to the app. */
    protected abstract Intent passThrough(String content);

    /** The vendor's push service reporting a click on the notification it showed. */
    protected abstract Intent notificationClicked(String title, String content);

    @Test
    public void vendorChannelRegistersDeliversAndClears() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String id = Integer.toString(channel().getPushChannelId());

        TokenInfo vendor = null;
        for (int i = 0; i < 120 && vendor == null; i++) {
            StandIns.settle(500);
            vendor = PushConfig.getInstance().getTokenInfoOf(channel());
        }
        assertNotNull("no " + channel() + " token uploaded", vendor);
        assertEquals(1, MeituPush.isCombine());
        String ownToken = PushConfig.getInstance().getTokenInfoOf(PushChannel.MT_PUSH).deviceToken;
        JSONObject device = new JSONObject(get("http://preapi.shop.example/_stub/state"))
                .getJSONObject("push_devices").getJSONObject(ownToken);
        assertEquals("5", device.getString("channel"));
        assertEquals(id, device.getString("manu_channel"));
        assertEquals(vendor.deviceToken, device.getString("manu_token"));

        // a pass-through message is shown by the program; clearing goes through the channel class
        app.sendBroadcast(passThrough(message(id + "-1", "Vendor sale", "meiyin://direct?page=home")));
        for (int i = 0; i < 40 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            StandIns.settle(250);
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Vendor sale", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
        MeituPush.clearNotification();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // a click on the vendor's own notification opens the link and is reported for the channel
        app.sendBroadcast(notificationClicked("Vendor news", message(id + "-2", "Vendor news", "meiyin://direct?page=feedback")));
        Intent opened = null;
        for (int i = 0; i < 40 && opened == null; i++) {
            StandIns.settle(250);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(MeiYinNullActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("meiyin://direct?page=feedback", opened.getDataString());
        assertTrue(awaitClickReport(id + "-2", id));
    }

    protected static Intent toApp(String action) {
        return new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String message(String id, String title, String uri) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("desc", "via the vendor").put("uri", uri)
                .put("sdk_uri", "mtpushsdk://push?task_type=1").toString();
    }

    private static boolean awaitClickReport(String taskId, String channel) throws Exception {
        for (int i = 0; i < 40; i++) {
            JSONArray stats = new JSONObject(get("http://preapi.shop.example/_stub/state")).getJSONArray("push_stats");
            for (int j = 0; j < stats.length(); j++) {
                JSONObject stat = stats.getJSONObject(j);
                JSONObject params = stat.getJSONObject("params");
                if (stat.getString("path").endsWith("/push/message/clicked.json")
                        && taskId.equals(params.optString("task_id")) && channel.equals(params.optString("channel"))) {
                    return true;
                }
            }
            StandIns.settle(250);
        }
        return false;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
