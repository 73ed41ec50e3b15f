/*
 * Receives callbacks from the Meizu push SDK, logs each one and forwards three kinds to
 * PushKitHelper, each tagged with CHANNEL_ID. The registration pushId goes out as a token
 * broadcast. A clicked notification and a pass-through message go out as payload broadcasts;
 * clicks pass true as the first flag and pass-through passes false. Before the SDK builds a
 * notification, it gets a status-bar icon read at run time from a separately loaded class.
 */
package com.renvozo.library.pushkit.meizu;

import android.content.Context;

import com.renvozo.pushkit.PushKitHelper;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.lang.reflect.Field;

public class MeizuPushReceiver extends MzPushMessageReceiver {

    /**
     * Sent with every token and payload broadcast from this receiver, so those broadcasts can be
     * told apart from the Xiaomi receiver's, which use 2.
     */
    public static final int CHANNEL_ID = 7;


    /**
     * Reads the public static int field smallIcon of the named class through reflection, so this
     * module needs no compile-time reference to that class. Any failure (class absent, field
     * absent, or value not an int) is logged and leaves the result 0.
     */
    public static int getSmallIcon() {

        int icon = 0;
        try {
            Class<?> cls = Class.forName("com.renvozo.pushkit.sdk.MeituPush");
            Field field = cls.getField("smallIcon");
            icon = (int) field.get(null);
        } catch (Exception e) {
            PushKitHelper.getLogger().error(e);
        }
        return icon;
    }

    /**
     * 通知栏消息到达事件
     */
    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        PushKitHelper.getLogger().info("MeiZu onNotificationArrived title=" + mzPushMessage.getTitle() + " content=" + mzPushMessage.getContent() + " type=" + mzPushMessage.getPushType());

    }

    /**
     * 通知栏消息点击事件
     */
    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        // Forwards the self-defined content string rather than the title or content that are
        // logged, with the first flag true to mark a click.
        PushKitHelper.getLogger().info("MeiZu onNotificationClicked title=" + mzPushMessage.getTitle() + " content=" + mzPushMessage.getContent() +" type=" + mzPushMessage.getPushType());
        //通知在通知栏被点击事件
        PushKitHelper.sendPayloadBroadcast(context, mzPushMessage.getSelfDefineContentString(), CHANNEL_ID, true, true);
    }

    /**
     * 透传消息到达事件
     */
    @Override
    public void onMessage(Context context, String content, String payload) {
        // The content argument is both logged and forwarded; the first flag is false to mark a
        // pass-through message rather than a notification click.
        PushKitHelper.getLogger().info("MeiZu PassThrough payload " + content);
        PushKitHelper.sendPayloadBroadcast(context, content, CHANNEL_ID, false, true);
    }

    //注册事件
    @Override
    public void onRegister(Context context, String pushId) {
        PushKitHelper.getLogger().info("MeiZu onRegister pushId=" + pushId);
    }

    @Override
    public void onUnRegister(Context context, boolean b) {
        PushKitHelper.getLogger().info("MeiZu onUnregister " + b);
    }

    /**
     * 设置推送开关状态的回调
     */
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        PushKitHelper.getLogger().info("MeiZuPush onPushStatus " + " message " +
                pushSwitchStatus.message + " " + " code " + pushSwitchStatus.getCode());
    }

    /**
     * 获取注册时返回token回调
     */
    @Override
    public void onRegisterStatus(Context context, final RegisterStatus registerStatus) {
        // The pushId is broadcast without checking registerStatus.code, so a receiver of the token
        // broadcast gets whatever the SDK returned.
        String pushId = registerStatus.getPushId();
        PushKitHelper.getLogger().info("MeiZuPush onRegisterStatus" + " message " +
                registerStatus.message + " code " + registerStatus.code + " token " + pushId + " expireTime " + registerStatus.getExpireTime());
        PushKitHelper.sendTokenBroadcast(context, pushId, CHANNEL_ID);
    }

    /**
     * 获取反注册时返回状态的回调
     */
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        PushKitHelper.getLogger().info("MeiZuPush onUnregisterStatus : " + unRegisterStatus.code);
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }


    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        // Called by the SDK before it builds a notification; if the reflective lookup fails, the
        // icon passed here is 0.
        pushNotificationBuilder.setmStatusbarIcon(getSmallIcon());

    }
}
