/*
 * Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.PushMessageReceiver, which is not
 * served by any registry. Written from the callers in this project
 * (library.pushkit.xiaomi.XiaoMiMessageReceiver): the callbacks it overrides, and an onReceive that
 * turns a broadcast of this stand-in's own form into them:
 *   extra "method" = "command" / "registerResult" (extras "command", "arguments" (String[]),
 *   "resultCode" (long), "reason"), "notificationArrived" / "notificationClicked" /
 *   "passThrough" (extra "content").
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String method = intent.getStringExtra("method");
        if ("command".equals(method) || "registerResult".equals(method)) {
            String[] args = intent.getStringArrayExtra("arguments");
            List<String> arguments = args == null ? Collections.<String>emptyList() : Arrays.asList(args);
            MiPushCommandMessage message = new MiPushCommandMessage(intent.getStringExtra("command"),
                    arguments, intent.getLongExtra("resultCode", -1L), intent.getStringExtra("reason"));
            if ("command".equals(method)) {
                onCommandResult(context, message);
            } else {
                onReceiveRegisterResult(context, message);
            }
        } else if ("notificationArrived".equals(method)) {
            onNotificationMessageArrived(context, new MiPushMessage(intent.getStringExtra("content")));
        } else if ("notificationClicked".equals(method)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent.getStringExtra("content")));
        } else if ("passThrough".equals(method)) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra("content")));
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
