/*
 * Receives Xiaomi push SDK callbacks, tagging every broadcast with CHANNEL_ID 2. A successful
 * register command stores the registration id, and every command result then broadcasts the stored
 * id. A clicked notification and a pass-through message are forwarded as payload broadcasts, with
 * the first flag true for clicks and false for pass-through. Arrival and register-result callbacks
 * are only logged.
 */
package com.renvozo.library.pushkit.xiaomi;

import android.content.Context;

import com.renvozo.pushkit.PushKitHelper;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaoMiMessageReceiver extends PushMessageReceiver {
    public static final int CHANNEL_ID = 2;
    /**
     * Kept on the receiver instance and changed only by a successful register command; until then
     * it is null.
     */
    private String mRegId;

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument, or null when the list is null or empty.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            // A result code of 0 counts as success; a failed register leaves the previous id in
            // place.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        }
        // Runs for every command, not only register, so other commands re-send the last stored id,
        // which may still be null.
        PushKitHelper.sendTokenBroadcast(context, mRegId, CHANNEL_ID);
        PushKitHelper.getLogger().info("onCommandResult=" + message.getCommand() + " resultCode=" + message.getResultCode() + " token=" + mRegId);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        PushKitHelper.getLogger().info("onReceiveRegisterResult-- ResultCode" + message.getResultCode() + " reason " + message.getReason());
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        String content = message.getContent();
        PushKitHelper.getLogger().info("onNotificationMessageArrived " + content);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        String content = message.getContent();
        PushKitHelper.getLogger().info("onNotificationMessageClicked " + content);
        PushKitHelper.sendPayloadBroadcast(context, content, CHANNEL_ID, true, true);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        PushKitHelper.getLogger().info("onReceivePassThroughMessage " + message.getContent());
        PushKitHelper.sendPayloadBroadcast(context, message.getContent(), CHANNEL_ID, false, true);
    }
}
