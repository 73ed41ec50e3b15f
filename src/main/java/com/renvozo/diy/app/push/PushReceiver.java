/*
 * Receives callbacks from the push SDK. For an arriving message it picks the image or plain
 * notification path; for an SDK-reported click it sends the click report and dispatches the click
 * through PushNotifier.handleClick. Token callbacks are ignored.
 */
package com.renvozo.diy.app.push;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.MeituPushReceiver;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;

public class PushReceiver extends MeituPushReceiver {
    @Override
    protected void onClickedPush(Context context, PushInfo pushInfo, PushChannel channel) {
        MeituPush.requestMsgClick(pushInfo, channel);
        PushNotifier.handleClick(context, pushInfo);
    }

    @Override
    protected void onPush(Context context, PushInfo pushInfo, PushChannel channel) {
        // The image path is taken only when the attachment ends in .png, .jpg or .jpeg, ignoring
        // case. For example, "A.JPG" qualifies, but a url with a query string after the extension
        // does not.
        if (pushInfo != null && !TextUtils.isEmpty(pushInfo.attachment)
                && (pushInfo.attachment.toLowerCase().endsWith(".png")
                || pushInfo.attachment.toLowerCase().endsWith(".jpg")
                || pushInfo.attachment.toLowerCase().endsWith(".jpeg"))) {
            PushNotifier.showImagePush(context, channel.getPushChannelId(), pushInfo);
        } else {
            PushNotifier.showNormalPush(context, channel.getPushChannelId(), pushInfo);
        }
        if (MeiYin.isDebug()) {
            TraceLog.d("PushReceiver", "onPush()  PushInfo: " + pushInfo + " PushChannel:" + channel.name());
        }
    }

    @Override
    protected void onReceiveToken(Context context, String s, PushChannel pushChannel) {

    }
}
