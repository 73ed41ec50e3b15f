package com.renvozo.library.pushkit;

import android.content.Context;
import android.os.Bundle;

import com.renvozo.pushkit.PushKitHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Channel 2 (XIAO_MI), Xiaomi MiPush. PushChannelProxy finds it by name and calls these static
 * methods by reflection; the registration id comes back through XiaoMiMessageReceiver.
 */
public class PushChannel2 {

    /**
     * MiPush needs nothing before registerPush; present because PushChannelProxy inits every channel.
     */
    public static void init(Bundle bundle) {
    }

    public static void turnOnPush(Context context) {
        MiPushClient.registerPush(context, PushKitHelper.getMiPushAppIdPrefix(context),
                PushKitHelper.getMiPushAppKeyPrefix(context));
    }

    public static void turnOffPush(Context context) {
        MiPushClient.unregisterPush(context);
    }

    public static void clearNotification(Context context) {
        MiPushClient.clearNotification(context);
    }
}
