/*
 * Loads push channel implementation classes by a name built from the channel id, caches them by
 * id, and calls their turnOnPush, turnOffPush, init and clearNotification methods by reflection.
 * Each call passes the app context or a Bundle. Channels handed to addLazyInitChannels are skipped
 * by turnOnChannels and stay pending. releaseLazyInit removes a channel from that list and turns
 * it on if the config marks it active. Reflection failures are logged and never thrown to the
 * caller.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public class PushChannelProxy {
    /**
     * Maps a channel id to its loaded class. Only successful loads are stored, so an id whose
     * class cannot be found is looked up again on every call.
     */
    private SparseArray<Class> pushChannelClasses = new SparseArray<>();
    /**
     * Adds and removes happen while holding the PushChannelProxy.class lock.
     */
    private List<PushChannel> lazyInitChannels = new LinkedList<>();

    /**
     * Looks up a public turnOnPush(Context) method and invokes it with a null receiver, so it only
     * works if that method is static. Any failure, including an exception thrown inside
     * turnOnPush, is logged.
     */
    public static void invokeTurnOn(@NonNull Class cls) {
        if (cls == null) return;
        try {
            Method turnOn = cls.getMethod("turnOnPush", Context.class);
            turnOn.invoke(null, MeituPush.getContext());
        } catch (Exception e) {
            PushKitHelper.getLogger().error("PushChannelProxy reflectTurnOnPush failed! " + cls.getSimpleName(), e);
        }
    }

    public static void invokeTurnOff(@NonNull Class cls) {
        if (cls == null) return;
        try {
            Method turnOff = cls.getMethod("turnOffPush", Context.class);
            // Passes the class object as the receiver, which Method.invoke ignores when
            // turnOffPush is static. Otherwise the call fails and is logged.
            turnOff.invoke(cls, MeituPush.getContext());
        } catch (Exception e) {
            PushKitHelper.getLogger().error("PushChannelProxy reflectTurnOffPush failed! " + cls.getSimpleName(), e);
        }
    }

    /**
     * Returns null when the class cannot be found. Class.forName also initializes the class, and
     * an Error raised there is not caught by this Exception handler.
     */
    public static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (Exception e) {
            PushKitHelper.getLogger().warn("loadPushChannelClass failed!" + e.getMessage());
        }
        return null;
    }

    public Class getPushChannelClass(int channelID) {
        // Valid ids lie above NONE and up to VIVO inclusive, with APNS excluded, so this depends
        // on the ordering of the enum ids. An id n in that range loads
        // "com.renvozo.library.pushkit.PushChannel" followed by n.
        if (channelID <= PushChannel.NONE.getPushChannelId()
                || channelID > PushChannel.VIVO.getPushChannelId()
                || channelID == PushChannel.APNS.getPushChannelId()) {
            return null;
        }
        Class pushChannel = pushChannelClasses.get(channelID);
        if (pushChannel == null) {
            pushChannel = loadClass("com.renvozo.library.pushkit.PushChannel" + channelID);
            if (pushChannel != null) {
                pushChannelClasses.put(channelID, pushChannel);
            }
        }
        return pushChannel;
    }

    public void clearChannelNotification() {
        int channelId = PushChannel.NONE.getPushChannelId();
        // Only two manufacturer substrings are recognised; any other device returns without a
        // call.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("xiaomi")) {
            channelId = PushChannel.XIAO_MI.getPushChannelId();
        } else if (manufacturer.contains("meizu")) {
            channelId = PushChannel.MEI_ZU.getPushChannelId();
        }

        if (channelId == PushChannel.NONE.getPushChannelId()) {
            return;
        }

        // If this returns null, the getMethod call below throws NullPointerException, which the
        // catch logs.
        Class pushChannelClz = getPushChannelClass(channelId);
        try {
            Method clearNotification = pushChannelClz.getMethod("clearNotification", Context.class);
            clearNotification.invoke(null, MeituPush.getContext());
        } catch (Exception e) {
            PushKitHelper.getLogger().info("reflectClearNotification failed!", e);
        }
    }

    public void releaseLazyInit(PushChannel channel) {
        boolean result;
        // remove is true only if the channel was still pending, so a second release does nothing.
        // Each call removes just one entry, so a channel that was added twice needs two releases.
        synchronized (PushChannelProxy.class) {
            result = lazyInitChannels.remove(channel);
        }
        PushKitHelper.getLogger().info("PushChannelProxy releaseLazyInit " + channel.name() + ":" + result);
        if (!result) return;

        // A released channel is still turned on only when the config lists it as active.
        if (!PushConfig.getInstance().isChannelActive(channel)) {
            PushKitHelper.getLogger().info("PushChannelProxy isStrategyChannel false. " + channel.name());
            return;
        }

        Class channelClz = getPushChannelClass(channel.getPushChannelId());
        invokeTurnOn(channelClz);
    }

    public void initChannel(Class channelClass, Bundle bundle) {
        try {
            // Calls a static init(Bundle) on the channel class.
            Method init = channelClass.getMethod("init", Bundle.class);
            init.invoke(null, bundle);
        } catch (Exception e) {
            PushKitHelper.getLogger().info("reflectInit failed! " + (channelClass == null ? "null" : channelClass.getSimpleName()), e);
        }
    }

    public void addLazyInitChannels(List<PushChannel> activeChannels) {
        // A null or empty list is ignored, and duplicates are appended as given.
        if (activeChannels != null && activeChannels.size() > 0) {
            synchronized (PushChannelProxy.class) {
                lazyInitChannels.addAll(activeChannels);
            }
        }
    }

    public void initChannels(PushChannel[] activeChannels) {
        // Every channel receives the same Bundle, which carries only the "debug" flag.
        boolean isDebug = PushConfig.getInstance().isDebug();
        Bundle bundle = new Bundle();
        bundle.putBoolean("debug", isDebug);
        for (PushChannel channel : activeChannels) {
            if (channel == null) continue;
            int channelId = channel.getPushChannelId();
            Class channelClz = getPushChannelClass(channelId);
            if (channelClz != null) {
                PushKitHelper.getLogger().info("start to init " + channelId);
                initChannel(channelClz, bundle);
            } else {
                PushKitHelper.getLogger().info("init failed " + channelId);
            }
        }
    }

    public void turnOnChannels(PushChannel[] activeChannels) {
        for (PushChannel channel : activeChannels) {
            if (channel == null) {
                continue;
            }
            Class channelClz = getPushChannelClass(channel.getPushChannelId());
            if (channelClz == null) continue;

            // Pending lazy channels are skipped here. They are turned on later through
            // releaseLazyInit.
            if (lazyInitChannels.contains(channel)) {
                PushKitHelper.getLogger().info("PushChannelProxy skit turnOn wait for app call `releaseLazyInit4TurnOn` : " + channel.name());
            } else {
                invokeTurnOn(channelClz);
            }
        }
    }

    public void turnOffChannels(PushChannel[] channels) {
        if (channels == null) return;
        for (PushChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            Class channelClz = getPushChannelClass(channel.getPushChannelId());
            if (channelClz == null) continue;
            invokeTurnOff(channelClz);
        }
    }
}
