/*
 * Handles the broadcast sent when a notification built by PushNotifier is tapped: it reads the
 * PushInfo and channel id back from the intent, reports the click to the push SDK, then dispatches
 * it through PushNotifier.handleClick.
 */
package com.renvozo.diy.app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;

public class PushClickReceiver extends BroadcastReceiver {

    static String EXTRA_PUSH_INFO = "push_info";
    static String EXTRA_PUSH_CHANNEL = "push_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushInfo pushInfo = (PushInfo) intent.getSerializableExtra(EXTRA_PUSH_INFO);
        // A missing channel extra falls back to id 0 before it is converted to a PushChannel.
        MeituPush.requestMsgClick(pushInfo, PushChannel.getPushChannel(intent.getIntExtra(EXTRA_PUSH_CHANNEL, 0)));
        PushNotifier.handleClick(context, pushInfo);
    }
}
