/*
 * Stand-in for the Meizu (Flyme) push SDK class com.meizu.cloud.pushsdk.MzPushMessageReceiver,
 * which is not served by any registry. Written from the callers in this project
 * (library.pushkit.meizu.MeizuPushReceiver): the callbacks it overrides, and an onReceive that
 * turns a broadcast of this stand-in's own form into those callbacks:
 *   extra "method" = "message" (extras "content", "payload"), "register" (extra "pushId"),
 *   "unregister", "notificationArrived" / "notificationClicked" (extras "title", "content",
 *   "selfDefineContent", "pushType"), "registerStatus" (extras "pushId", "code", "message",
 *   "expireTime"), "unRegisterStatus" (extras "code", "message").
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String method = intent.getStringExtra("method");
        if ("message".equals(method)) {
            onMessage(context, intent.getStringExtra("content"), intent.getStringExtra("payload"));
        } else if ("register".equals(method)) {
            onRegister(context, intent.getStringExtra("pushId"));
        } else if ("unregister".equals(method)) {
            onUnRegister(context, intent.getBooleanExtra("success", true));
        } else if ("notificationArrived".equals(method) || "notificationClicked".equals(method)) {
            MzPushMessage message = new MzPushMessage(intent.getStringExtra("title"),
                    intent.getStringExtra("content"), intent.getStringExtra("selfDefineContent"),
                    intent.getIntExtra("pushType", 0));
            if ("notificationArrived".equals(method)) {
                onNotificationArrived(context, message);
            } else {
                onNotificationClicked(context, message);
            }
        } else if ("registerStatus".equals(method)) {
            RegisterStatus status = new RegisterStatus(intent.getStringExtra("pushId"), intent.getIntExtra("expireTime", 0));
            status.code = intent.getStringExtra("code");
            status.message = intent.getStringExtra("message");
            onRegisterStatus(context, status);
        } else if ("unRegisterStatus".equals(method)) {
            UnRegisterStatus status = new UnRegisterStatus();
            status.code = intent.getStringExtra("code");
            status.message = intent.getStringExtra("message");
            onUnRegisterStatus(context, status);
        }
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }

    public abstract void onMessage(Context context, String content, String payload);

    public abstract void onRegister(Context context, String pushId);

    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus status);

    public abstract void onRegisterStatus(Context context, RegisterStatus status);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus status);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus status);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus status);

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    }
}
