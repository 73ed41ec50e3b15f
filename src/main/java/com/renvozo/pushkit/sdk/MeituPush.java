/*
 * Static entry point for apps: each method forwards to PushKitManager or PushConfig, and each
 * Context overload first stores the application context in PushKitManager.appContext and then
 * calls the overload without it. initContextAndSmallIcon checks its arguments and initialises
 * PushKitManager. initAsync requests initialisation with the given options and channels, dropping
 * calls that come too soon after the last accepted one. Calls without channels act on the active
 * channels from PushConfig, and the first active channel supplies the token and client id.
 */
package com.renvozo.pushkit.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.renvozo.pushkit.PushConfig;
import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.PushKitManager;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;
import com.renvozo.pushkit.sdk.info.TokenInfo;

public class MeituPush {

    /**
     * Notification icon id; only initContextAndSmallIcon sets it, and never to 0.
     */
    public static int smallIcon;
    public static boolean isOpenTest;
    /**
     * elapsedRealtime of the first initContextAndSmallIcon call; it is 0 until then and later
     * calls do not change it.
     */
    public static long initRealTime;
    /**
     * Wall-clock time of the last initAsync call that was passed on.
     */
    public static long lastCallTime;
    public static final int MIN_CALL_DELAY_TIME = 2000;

    //region INIT

    /**
     * sdk初始化的入口
     *
     * @param context        上下文环境
     * @param drawableSmallId 消息通知用的图标
     */
    public static void initContextAndSmallIcon(Context context, int drawableSmallId) {
        // Requires the Application object itself, because it is stored directly in
        // PushKitManager.appContext without getApplicationContext.
        if (!(context instanceof Application)) {
            throw new AndroidRuntimeException("applicationContext must be a Application!");
        }
        if (drawableSmallId == 0) {
            throw new AndroidRuntimeException("drawableId=0 is invalid.");
        }
        if (initRealTime == 0) {
            initRealTime = SystemClock.elapsedRealtime();
        }

        MeituPush.smallIcon = drawableSmallId;
        PushKitManager.appContext = context;

        PushKitManager.init(context);
    }

    /**
     * @param options      初始化配置
     * @param isDebugEnv 是否为调试环境
     * @param pushChannel  待开启的推送通道列表
     */
    public synchronized static void initAsync(Context context, InitOptions options, boolean isDebugEnv, PushChannel[] pushChannel) {
        // Stores the application context even when the delegated call is then dropped.
        PushKitManager.appContext = context.getApplicationContext();
        initAsync(options, isDebugEnv, pushChannel);
    }

    /**
     * 对推送进行初始化操作，距上次调用不超过MIN_CALL_DELAY_TIME毫秒时忽略本次调用
     *
     * @param options      初始化配置
     * @param isDebugEnv 是否为调试环境
     * @param pushChannel  待开启的推送通道列表
     */
    public synchronized static void initAsync(InitOptions options, boolean isDebugEnv, PushChannel[] pushChannel) {
        // Uses wall-clock time: after an accepted call at 10000 ms, a call at 11500 ms is dropped
        // since 1500 is not above 2000, and one at 12001 ms goes through. Dropped calls do not
        // move lastCallTime. Both overloads are synchronized on the class, so two threads cannot
        // both pass the check.
        long now = System.currentTimeMillis();
        if (now - MeituPush.lastCallTime > MIN_CALL_DELAY_TIME) {
            MeituPush.lastCallTime = now;
            PushKitManager.getInstance().requestInit(options, isDebugEnv, pushChannel);
        }
    }

    //endregion

    //region PUSH ON / OFF

    public static void turnOnPush() {
        // Does nothing when PushConfig reports no active channels.
        PushChannel[] pcs = PushConfig.getActiveChannels();
        if (pcs != null) {
            PushKitManager.getInstance().turnOnChannels(pcs);
        }
    }

    public static void turnOnPush(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        turnOnPush();
    }

    public static void turnOffPush() {
        // An empty array makes the overload below fall back to the active channels.
        turnOffPush(new PushChannel[]{});
    }

    public static void turnOffPush(PushChannel[] pushChannel) {
        PushChannel[] channels = pushChannel;
        // A null or empty array means every active channel; nothing is sent when there are none.
        if (channels == null || channels.length == 0) {
            channels = PushConfig.getActiveChannels();
        }

        if (channels != null) {
            PushKitManager.getInstance().turnOffChannels(channels);
        }
    }

    public static void turnOffPush(Context context, PushChannel[] pushChannel) {
        PushKitManager.appContext = context.getApplicationContext();
        turnOffPush(pushChannel);
    }

    public static void turnOffPush(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        turnOffPush();
    }

    public static void releaseLazyInit4TurnOn(PushChannel pushChannel) {
        // A null channel is ignored.
        if (pushChannel == null) {
            return;
        }

        PushKitManager.getInstance().handleChannelChange(pushChannel);
    }

    /**
     * 设置是否显示新消息通知
     **/
    public static void showNewNotification(boolean showNow) {
        PushKitManager.setPushEnabled(showNow);
    }

    public static void showNewNotification(Context context, boolean showNow) {
        PushKitManager.appContext = context.getApplicationContext();
        showNewNotification(showNow);
    }

    public static boolean isShowNewNotification() {
        // The stored setting is an int, and only 1 counts as shown.
        return PushConfig.getInstance().getShowNewNotification() == 1;
    }

    public static boolean isShowNewNotification(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return isShowNewNotification();
    }

    /**
     * 清空所有通知
     */
    public static void clearNotification() {
        PushKitManager.getInstance().clearNotifications();
    }

    public static void clearNotification(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        clearNotification();
    }

    /**
     * 切换推送通道
     */
    public static void switchPushChannel(PushChannel[] list) {
        PushKitManager.getInstance().switchChannels(list);
    }

    public static void switchPushChannel(Context context, PushChannel[] list) {
        PushKitManager.appContext = context.getApplicationContext();
        switchPushChannel(list);
    }
    //endregion

    //region ALIAS

    /**
     * 绑定国家编号
     */
    public static void bindCountry(String country) {
        // The country is saved before requestUpdateLocale, so the update sees the new value.
        PushConfig.getInstance().setCountry(country);
        PushKitManager.getInstance().requestUpdateLocale();
    }

    public static void bindCountry(Context context, String country) {
        PushKitManager.appContext = context.getApplicationContext();
        bindCountry(country);
    }

    public static String getBindCountry() {
        return PushConfig.getInstance().getCountry();
    }

    public static String getBindCountry(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return getBindCountry();
    }

    /**
     * 绑定APP的多语言
     */
    public static void bindAppLang(String appLang) {
        PushConfig.getInstance().setAppLang(appLang);
        PushKitManager.getInstance().requestUpdateLocale();
    }

    public static void bindAppLang(Context context, String appLang) {
        PushKitManager.appContext = context.getApplicationContext();
        bindAppLang(appLang);
    }

    public static String getBindAppLang() {
        return PushConfig.getInstance().getAppLang();
    }

    public static String getBindAppLang(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return getBindAppLang();
    }

    public static void unbindUid() {
        // Unbinding stores 0 as the uid before requestUnbindAlias runs.
        PushConfig.getInstance().setUid(0);
        PushKitManager.getInstance().requestUnbindAlias();
    }

    public static void unbindUid(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        unbindUid();
    }

    /**
     * 绑定用户信息
     */

    public static void bindUid(long userId, boolean rebindAliases) {
        PushConfig.getInstance().setUid(userId);
        // rebindAliases can only set the flag; false leaves an earlier true in place.
        if (rebindAliases) {
            PushConfig.getInstance().setReBindAliasFlag(true);
        }
        PushKitManager.getInstance().requestBindAlias();
    }

    public static void bindUid(long userId) {
        bindUid(userId, false);
    }

    public static void bindUid(Context context, long userId) {
        PushKitManager.appContext = context.getApplicationContext();
        bindUid(userId);
    }

    public static void bindUid(Context context, long userId, boolean rebindAliases) {
        PushKitManager.appContext = context.getApplicationContext();
        bindUid(userId, rebindAliases);
    }

    public static long getUid() {
        return PushConfig.getInstance().getUidLong();
    }

    public static long getUid(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return getUid();
    }

    /**
     * 设置GID
     */

    public static void bindGID(String gID) {
        PushConfig.getInstance().setGid(gID);
        PushKitManager.getInstance().requestBindAlias();
    }

    public static void bindGID(Context context, String gID) {
        PushKitManager.appContext = context.getApplicationContext();
        bindGID(gID);
    }

    public static void unbindGID() {
        // null clears the GID before requestUnbindAlias.
        PushConfig.getInstance().setGid(null);
        PushKitManager.getInstance().requestUnbindAlias();
    }

    public static void unbindGID(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        unbindGID();
    }

    public static void bindIMEI(String imei) {
        PushConfig.getInstance().setImei(imei);
        PushKitManager.getInstance().requestBindAlias();
    }

    public static void bindIMEI(Context context, String imei) {
        PushKitManager.appContext = context.getApplicationContext();
        bindIMEI(imei);
    }

    public static void unbindIMEI() {
        PushConfig.getInstance().setImei(null);
        PushKitManager.getInstance().requestUnbindAlias();
    }

    public static void unbindIMEI(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        unbindIMEI();
    }

    //endregion

    /**
     * 返回当前的组合推送模式
     */
    public static int isCombine() {
        return PushConfig.getInstance().getCombine();
    }

    public static int isCombine(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return isCombine();
    }

    public static boolean debuggable() {
        return PushConfig.getInstance().isDebug();
    }

    public static boolean debuggable(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return debuggable();
    }

    public static String getCID() {
        TokenInfo ti = getTokenInfo();
        // Returns an empty string, not null, when there is no active channel or no token info for
        // it.
        return ti == null ? "" : ti.deviceToken;
    }

    public static String getCID(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return getCID();
    }

    public static PushChannel getPushChannel() {
        PushChannel[] pcs = PushConfig.getActiveChannels();
        // First active channel, or null when the array is null or empty.
        return pcs == null || pcs.length < 1 ? null : pcs[0];
    }

    public static PushChannel getPushChannel(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return getPushChannel();
    }

    public static TokenInfo getTokenInfo() {
        PushChannel pushChannel = getPushChannel();
        if (pushChannel == null) {
            return null;
        }

        return PushConfig.getInstance().getTokenInfoOf(pushChannel);
    }

    public static TokenInfo getTokenInfo(Context context) {
        PushKitManager.appContext = context.getApplicationContext();
        return getTokenInfo();
    }

    public static Context getContext() {
        return PushKitManager.getAppContext();
    }

    /**
     * 发送消息点击统计请求
     */
    public static void requestMsgClick(PushInfo pi, PushChannel pushChannel) {
        if (pi == null || pushChannel == null) {
            // Names the null argument in the log; when both are null it names pushInfo.
            PushKitHelper.getLogger().warn("reqMsgClicked return." + (pi == null ? "pushInfo" : "pushChannel") + " is null.");
            return;
        }

        PushKitManager.getInstance().requestMessageClicked(pi, pushChannel);
    }

    public static void requestMsgClick(Context context, PushInfo pi, PushChannel pushChannel) {
        PushKitManager.appContext = context.getApplicationContext();
        requestMsgClick(pi, pushChannel);
    }

    /**
     * 处理带有payload的点击Intent，交给华为通道对应的点击处理
     */
    public static boolean handleIntent(Intent intent) {
        if (intent == null) {
            PushKitHelper.getLogger().info("MeituPush.handleIntent is null.false.");
            return false;
        }

        Bundle extras = intent.getExtras();

        // Handles only an extra named payload with a non-empty value; the token info is looked up
        // for the HUA_WEI channel, and the broadcast carries the channel id stored in that token
        // info.
        if (extras != null) {
            String payload = extras.getString("payload");
            if (!TextUtils.isEmpty(payload)) {
                TokenInfo tokenInfo = PushConfig.getInstance().getTokenInfoOf(PushChannel.HUA_WEI);
                if (tokenInfo != null) {
                    // Token info without a channel returns false instead of broadcasting.
                    if (tokenInfo.pushChannel == null) {
                        return false;
                    }

                    PushKitHelper.getLogger().info("Manu click handleIntent--> " + tokenInfo.pushChannel.name() + " payload=" + payload);
                    PushKitHelper.sendPayloadBroadcast(getContext(), payload, tokenInfo.pushChannel.getPushChannelId(), true, true);
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean handleIntent(Context context, Intent intent) {
        PushKitManager.appContext = context.getApplicationContext();
        return handleIntent(intent);
    }
}
