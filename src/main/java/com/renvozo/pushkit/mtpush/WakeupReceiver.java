/*
 * Handles wakeup broadcasts, including the alarm scheduled by WakeupService, by starting that
 * service when push is enabled and the network is up. Connectivity changes count only when the
 * network was down on the previous broadcast.
 */
package com.renvozo.pushkit.mtpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.mtpush.sdk.MTPushManager;

public class WakeupReceiver extends BroadcastReceiver {
    /**
     * Network state seen on the previous broadcast in this process; null until the first one.
     */
    private static Boolean lastNetworkAvailable;

    public WakeupReceiver() {
    }

    private void handleWakeup(Context context, Intent intent) {
        if (!PushKitHelper.isTurnEnabled(context, 5)) {
            PushKitHelper.getLogger().warn("return, isPushOn=false");
            return;
        }
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        boolean networkConnected = PushKitHelper.isNetworkConnected(context);
        // The first broadcast copies the current state, so a first connectivity change with the
        // network up is treated as no change.
        if (lastNetworkAvailable == null) {
            lastNetworkAvailable = networkConnected;
        }
        boolean lastNetworkState = lastNetworkAvailable;
        lastNetworkAvailable = networkConnected;
        if (!networkConnected) {
            return;
        }
        // Any other action starts the service whenever the network is up; a connectivity change
        // does so only on a down-to-up transition.
        if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(action) || !lastNetworkState) {
            String msg = "" + context.getPackageName() + " wakeUp action " + action + " " + Long.toHexString(hashCode());
            PushKitHelper.getLogger().info(msg);
            MTPushManager.getInstance().clearReconnectAction();
            WakeupService.startWakeupService(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Works with the application context, and catches every Throwable so a failure is only
        // logged.
        Context appCtx = context.getApplicationContext();
        try {
            MTPushManager.getInstance().initContext(appCtx);
            handleWakeup(appCtx, intent);
        } catch (Throwable t) {
            PushKitHelper.getLogger().info("wakeupReceiver errors", t);
        }

    }
}
