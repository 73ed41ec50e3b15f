package com.renvozo.diy.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;

import com.renvozo.meiyin.app.web.MeiYinNullActivity;
import com.renvozo.pushkit.mtpush.PushConfig;
import com.renvozo.pushkit.sdk.WakeDogService;
import com.renvozo.testing.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The program's own start (MeituDiy -> PushNotifier.initPush -> MeituPush / PushKitManager)
 * gets the channel strategy, registers with the push server, uploads its token to the push API and
 * subscribes on the MQTT stand-in; a message published there arrives through MqttConnection,
 * PushReceiver shows the notification, and its click (PushClickReceiver) opens the link it names,
 * or the dialog (PushDialogActivity) when the message carries one; the click is reported, and a
 * wake-up by another app (WakeDogService) is counted.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Test
    public void messageArrivesShowsAndOpensOnClick() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the token went to the push API as channel 5 (MQTT)
        JSONObject device = null;
        for (int i = 0; i < 60 && device == null; i++) {
            StandIns.settle(500);
            JSONObject devices = new JSONObject(get("http://preapi.shop.example/_stub/state")).getJSONObject("push_devices");
            // other test JVMs' programs register with the same stand-in: take a device that uploaded a token
            for (java.util.Iterator<String> keys = devices.keys(); keys.hasNext() && device == null; ) {
                JSONObject candidate = devices.getJSONObject(keys.next());
                if (candidate.has("channel")) {
                    device = candidate;
                }
            }
        }
        assertNotNull("no token uploaded to the push API", device);
        assertEquals("5", device.getString("channel"));

        // a plain message: notification with its title and text; the click opens its link
        String mid = send("title=Sale&desc=New+mugs&uri=" + URLEncoder.encode("meiyin://direct?page=home", "UTF-8"));
        Notification plain = awaitNotification(nm, "Sale");
        assertEquals("New mugs", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        plain.contentIntent.send();
        StandIns.settle(500);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MeiYinNullActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("meiyin://direct?page=home", opened.getDataString());
        assertTrue(awaitPushStat("/push/message/clicked.json", mid));

        // a message with a dialog: the click shows it, its second button opens the link
        send("title=Hi&desc=Open&uri=" + URLEncoder.encode("meiyin://direct?page=feedback", "UTF-8")
                + "&pop=" + URLEncoder.encode("{\"title\":\"News\",\"desc\":\"Look\",\"buttons\":[\"Later\",\"Go\"]}", "UTF-8"));
        Notification withDialog = awaitNotification(nm, "Hi");
        withDialog.contentIntent.send();
        StandIns.settle(500);
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        PushDialogActivity dialogActivity = Robolectric.buildActivity(PushDialogActivity.class, dialogIntent).setup().get();
        StandIns.settle(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle(300);
        Intent link = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals("meiyin://direct?page=feedback", link.getDataString());
        assertTrue(dialogActivity.isFinishing());

        // another app wakes this one (WakeDogService): the wake-up is counted with the push API
        Intent wake = new Intent(app, WakeDogService.class).putExtra("source", "com.example.other");
        Robolectric.buildService(WakeDogService.class, wake).create().startCommand(0, 1);
        assertTrue(awaitPushStat("/stats/waked.json", "com.example.other"));
    }

    /** True once the push API has logged a report to a path ending in path whose parameters mention text. */
    private static boolean awaitPushStat(String path, String text) throws Exception {
        for (int i = 0; i < 240; i++) {
            JSONArray stats = new JSONObject(get("http://preapi.shop.example/_stub/state")).getJSONArray("push_stats");
            for (int j = 0; j < stats.length(); j++) {
                JSONObject stat = stats.getJSONObject(j);
                if (stat.getString("path").endsWith(path) && stat.getJSONObject("params").toString().contains(text)) {
                    return true;
                }
            }
            StandIns.settle(250);
        }
        return false;
    }

    private static Notification awaitNotification(NotificationManager nm, String title) throws Exception {
        for (int i = 0; i < 240; i++) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n;
                }
            }
            StandIns.settle(250);
        }
        throw new AssertionError("no notification \"" + title + "\" shown");
    }

    /** Publishes to this app's MQTT client through the push stand-in (retrying until it has subscribed); the message id. */
    private static String send(String form) throws Exception {
        for (int i = 0; i < 40; i++) {
            String clientId = PushConfig.getInstance().getClientId(RuntimeEnvironment.getApplication());
            JSONObject answer = new JSONObject(post("http://staging.service.example/_stub/send", form + "&client_id=" + clientId));
            if (answer.getJSONObject("data").getJSONArray("sent_to").length() > 0) {
                return answer.getJSONObject("data").getString("mid");
            }
            StandIns.settle(500);
        }
        throw new AssertionError("the app never subscribed on the MQTT stand-in");
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
