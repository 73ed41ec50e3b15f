package com.renvozo.library.pushkit;

import android.content.Context;
import android.os.Bundle;

import com.renvozo.pushkit.PushKitHelper;
import com.meizu.cloud.pushsdk.PushManager;

/**
 * Channel 7 (MEI_ZU), Meizu (Flyme) push. PushChannelProxy finds it by name and calls these static
 * methods by reflection; the push id comes back through MeizuPushReceiver. The app id and key are
 * the MEIZU_APP_ID / MEIZU_APP_KEY meta-data.
 */
public class PushChannel7 {

    /**
     * Meizu push needs nothing before register; present because PushChannelProxy inits every channel.
     */
    public static void init(Bundle bundle) {
    }

    public static void turnOnPush(Context context) {
        PushManager.register(context, PushKitHelper.getMetaDataString(context, "MEIZU_APP_ID"),
                PushKitHelper.getMetaDataString(context, "MEIZU_APP_KEY"));
    }

    public static void turnOffPush(Context context) {
        PushManager.unRegister(context, PushKitHelper.getMetaDataString(context, "MEIZU_APP_ID"),
                PushKitHelper.getMetaDataString(context, "MEIZU_APP_KEY"));
    }

    public static void clearNotification(Context context) {
        PushManager.clearNotification(context);
    }
}
