/*
 * Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.MiPushClient, which is not served
 * by any registry. Written from its caller in this project (library.pushkit.PushChannel2): register
 * and unregister the app, clear its notifications. The registration id is made on this device and
 * kept per app id (as the SDK keeps its regId); the results reach the app's PushMessageReceiver as
 * the SDK's callbacks do, by a broadcast of this stand-in's form (see PushMessageReceiver).
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class MiPushClient {

    private static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    private static final String PREFS = "mipush_standin";

    public static void registerPush(Context context, String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            sendCommandResult(context, "register", null, 1L, "app id and app key are required");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString("regId_" + appId, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regId_" + appId, regId).putString("appId", appId).apply();
        }
        sendCommandResult(context, "register", regId, 0L, null);
    }

    public static void unregisterPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String appId = prefs.getString("appId", null);
        if (appId == null) {
            sendCommandResult(context, "unregister", null, 1L, "not registered");
            return;
        }
        prefs.edit().remove("regId_" + appId).remove("appId").apply();
        sendCommandResult(context, "unregister", null, 0L, null);
    }

    /** Removes this app's notifications from the status bar. */
    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }

    /** A register result goes to both callbacks the receiver has for it; other commands to onCommandResult only. */
    private static void sendCommandResult(Context context, String command, String argument, long resultCode, String reason) {
        if ("register".equals(command)) {
            context.sendBroadcast(commandIntent(context, "registerResult", command, argument, resultCode, reason));
        }
        context.sendBroadcast(commandIntent(context, "command", command, argument, resultCode, reason));
    }

    private static Intent commandIntent(Context context, String method, String command, String argument, long resultCode, String reason) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("method", method);
        intent.putExtra("command", command);
        intent.putExtra("arguments", argument == null ? new String[0] : new String[]{argument});
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("reason", reason);
        return intent;
    }
}
