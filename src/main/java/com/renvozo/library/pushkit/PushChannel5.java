package com.renvozo.library.pushkit;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.mtpush.sdk.MTPushManager;

/**
 * Channel 5 (MT_PUSH), the push kit's own MQTT push. PushChannelProxy finds it by name and calls
 * these static methods by reflection.
 */
public class PushChannel5 {

    private static volatile boolean debug = false;

    public static void init(Bundle bundle) {
        debug = bundle != null && bundle.getBoolean("debug", false);
        Context context = MeituPush.getContext();
        if (context != null) {
            MTPushManager.getInstance().initContext(context);
        }
    }

    /**
     * Connects to the push server (in the debug environment when init said so) and subscribes.
     */
    public static void turnOnPush(Context context) {
        // MTPushManager reads this flag as "debug environment".
        MTPushManager.getInstance().notifyTurnOnPush(context, debug);
    }

    public static void turnOffPush(Context context) {
        MTPushManager.getInstance().notifyTurnOffPush(context);
    }

    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancelAll();
        }
    }
}
