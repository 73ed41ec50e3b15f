package com.renvozo.pushkit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * Device id of the push kit, and light pushes: pushes meant for another app of the family are
 * handed to that app ("action.send.light.push"), or cached until it can take them.
 */
public class DeviceManager {

    private final Handler handler;
    private final PushStatusListener statusListener;

    public DeviceManager(Handler handler, PushStatusListener statusListener) {
        this.handler = handler;
        this.statusListener = statusListener;
    }

    public void refreshDeviceId() {
        Context context = MeituPush.getContext();
        if (context != null) {
            PushKitManager.generateDeviceId(context);
        }
    }

    /**
     * First check after start: makes sure a device id exists.
     */
    public void checkIfRequest() {
        if (TextUtils.isEmpty(PushConfig.getInstance().getDeviceId())) {
            refreshDeviceId();
        }
    }

    /**
     * pair = (stored id, new id); a different new id is confirmed.
     */
    public void checkRequestDeviceId(Pair<String, String> pair) {
        if (pair == null || TextUtils.isEmpty(pair.second)) {
            return;
        }
        if (!pair.second.equals(pair.first)) {
            confirmDeviceId(pair.second, 0);
        }
    }

    /**
     * Stores the id and, when it changed, uploads the token again after delay ms.
     */
    public void confirmDeviceId(String deviceId, int delay) {
        if (TextUtils.isEmpty(deviceId) || deviceId.equals(PushConfig.getInstance().getDeviceId())) {
            return;
        }
        PushConfig.getInstance().setDeviceId(deviceId);
        android.os.Message msg = android.os.Message.obtain();
        msg.what = PushKitManager.WORK_HANDLE_UPLOAD_DEV_ID;
        msg.obj = Boolean.TRUE;
        handler.sendMessageDelayed(msg, Math.max(0, delay));
    }

    public void uploadDeviceId(boolean needUpload) {
        if (needUpload) {
            PushConfig.getInstance().setReuploadFlag(true);
            PushKitManager.getInstance().notifyNeedUploadToken();
        }
    }

    /**
     * A push for another app: handed to it now, or cached when it cannot take it.
     */
    public void handleLightPush(PushInfo push, PushChannel channel) {
        if (push == null || channel == null) {
            return;
        }
        if (!sendLightPush(push, channel)) {
            List<Pair<PushInfo, PushChannel>> cache = PushConfig.getInstance().getLightPushCache();
            if (cache == null) {
                cache = new LinkedList<>();
            }
            cache.add(new Pair<>(push, channel));
            PushConfig.getInstance().setLightPushCache(cache);
        }
    }

    /**
     * A light push that another app handed to this one: delivered as a push of this app.
     */
    public void handleLightPushPayload(String payload, int channelId) {
        Context context = MeituPush.getContext();
        if (context == null || TextUtils.isEmpty(payload)) {
            return;
        }
        PushKitHelper.sendPayloadBroadcast(context, payload, channelId, false, false);
    }

    void deliverCachedLightPushes() {
        List<Pair<PushInfo, PushChannel>> cache = PushConfig.getInstance().getLightPushCache();
        if (cache == null || cache.isEmpty()) {
            return;
        }
        List<Pair<PushInfo, PushChannel>> left = new LinkedList<>();
        for (Pair<PushInfo, PushChannel> item : cache) {
            if (!sendLightPush(item.first, item.second)) {
                left.add(item);
            }
        }
        PushConfig.getInstance().setLightPushCache(left);
    }

    private boolean sendLightPush(PushInfo push, PushChannel channel) {
        Context context = MeituPush.getContext();
        if (context == null || TextUtils.isEmpty(push.pkg)) {
            return false;
        }
        Pair<String, String> component = PushDeviceUtils.resolveLightPushComponent(context, push.pkg);
        if (component == null) {
            PushKitHelper.getLogger().warn("light push: " + push.pkg + " cannot take it now");
            return false;
        }
        try {
            Intent intent = new Intent("action.send.light.push");
            intent.setClassName(component.first, component.second);
            intent.putExtra("payload", push.payload);
            intent.putExtra("channelId", channel.getPushChannelId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            PushKitHelper.getLogger().warn("light push to " + push.pkg + " failed", e);
            return false;
        }
    }

    PushStatusListener getStatusListener() {
        return statusListener;
    }
}
