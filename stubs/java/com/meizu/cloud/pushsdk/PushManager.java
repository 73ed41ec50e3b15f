/*
 * Stand-in for the Meizu (Flyme) push SDK class com.meizu.cloud.pushsdk.PushManager, which is not
 * served by any registry. Written from its caller in this project (library.pushkit.PushChannel7):
 * register and unregister the app, clear its notifications. The push id is made on this device and
 * kept per app id; the status reaches the app's MzPushMessageReceiver as the SDK's callbacks do, by
 * a broadcast of this stand-in's form (see MzPushMessageReceiver). Codes: "200" done, "400" no app
 * id or key, "404" not registered.
 */
package com.meizu.cloud.pushsdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "meizu_push_standin";
    /** Seconds a push id stays valid before the app should register again. */
    private static final int EXPIRE_SECONDS = 7 * 24 * 3600;

    public static void register(Context context, String appId, String appKey) {
        Intent intent = statusIntent(context, "com.meizu.flyme.push.intent.REGISTER.FEEDBACK", "registerStatus");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            context.sendBroadcast(intent.putExtra("code", "400").putExtra("message", "app id and app key are required"));
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pushId = prefs.getString("pushId_" + appId, null);
        if (pushId == null) {
            pushId = "MZ" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("pushId_" + appId, pushId).apply();
        }
        context.sendBroadcast(intent.putExtra("code", "200").putExtra("message", "registered")
                .putExtra("pushId", pushId).putExtra("expireTime", EXPIRE_SECONDS));
    }

    public static void unRegister(Context context, String appId, String appKey) {
        Intent intent = statusIntent(context, "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK", "unRegisterStatus");
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(appId) || !prefs.contains("pushId_" + appId)) {
            context.sendBroadcast(intent.putExtra("code", "404").putExtra("message", "not registered"));
            return;
        }
        prefs.edit().remove("pushId_" + appId).apply();
        context.sendBroadcast(intent.putExtra("code", "200").putExtra("message", "unregistered"));
    }

    /** Removes this app's notifications from the status bar. */
    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    private static Intent statusIntent(Context context, String action, String method) {
        return new Intent(action).setPackage(context.getPackageName()).putExtra("method", method);
    }
}
