/*
 * Gathers static helpers for the push layer: reading manifest meta-data, sharing one lazily built
 * OkHttp client and one Logger, scheduling wake-up alarms, storing per-channel on/off flags in the
 * InnerConfig preference file, and sending broadcasts to the host app. Each broadcast is addressed
 * by an action built from the PUSH_KIT_APP_ID meta-data and limited to the app's own package, with
 * an integer key_action telling receivers which event it carries. The client and logger are static
 * volatile fields created under a lock on the class, so a client made by buildHttpClient is what
 * getHttpClient hands out afterwards.
 */
package com.renvozo.pushkit;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.library.optimus.log.LogManager;
import com.renvozo.library.optimus.log.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushKitHelper {
    /**
     * Being public, it may be assigned directly; getLogger creates a tagged default only while it
     * is still null.
     */
    public static volatile Logger logger;
    /**
     * Shared by getHttpClient and buildHttpClient; the latest build replaces it for all later
     * callers.
     */
    private static volatile OkHttpClient httpClient;

    /**
     * Any failure, including a missing meta-data bundle, is logged and yields 0; Bundle.getInt
     * also gives 0 for an absent key, so 0 cannot tell a missing key from a stored 0.
     */
    public static int getMetaDataInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo
                    (context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getInt(key);
        } catch (Throwable e) {
            getLogger().logThrowable(e);
        }
        return 0;
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second null check
     * under the class lock stops two threads from each creating a client. The default client has
     * none of the 10-second timeouts set in buildHttpClient.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient != null) {
            return httpClient;
        }
        synchronized (PushKitHelper.class) {
            if (httpClient == null) {
                httpClient = new OkHttpClient();
            }
        }
        return httpClient;
    }

    public static OkHttpClient buildHttpClient(Interceptor... interceptors) {
        // Only an explicit null array falls back to the shared client; calling with no arguments
        // passes an empty array and builds a client with the timeouts and no interceptors.
        if (interceptors == null) {
            return getHttpClient();
        }
        synchronized (PushKitHelper.class) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
            for(Interceptor i : interceptors) {
                builder.addInterceptor(i);
            }
            // Overwrites the shared client, so every later getHttpClient call returns this
            // configured instance.
            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * Only non-empty fields enter the JSON, with uid written as a string: uid 42, imei empty and
     * gid "g" give an object holding uid "42" and gid "g" only. When all three are empty, or JSON
     * building fails, it returns null.
     */
    public static String buildAliasJson(long uid, String imei, String gid) {
        try {
            JSONObject aliasObj = new JSONObject();
            if (uid != 0) {
                aliasObj.put("uid", Long.toString(uid));
            }
            if (!TextUtils.isEmpty(imei)) {
                aliasObj.put("imei", imei);
            }
            if (!TextUtils.isEmpty(gid)) {
                aliasObj.put("gid", gid);
            }
            if (aliasObj.length() > 0) {
                return aliasObj.toString();
            }
        } catch (JSONException e) {
            getLogger().log("aliasJson", e);
        }
        return null;
    }

    public static void initLogger(Context context) {
        boolean isDebug = PreferenceHelper.getBoolean(context, "InnerConfig",
                "key_show_log", false);
        // The logger is registered with LogManager only when InnerConfig holds key_show_log as
        // true; otherwise nothing is registered.
        if (isDebug) {
            LogManager.register(getLogger());
        }
    }

    public static void setTurnFlag(Context context, int channel, boolean enable) {
        // Channel 3 maps to key turn3 in InnerConfig. Disabling removes the key rather than
        // writing false, and isTurnEnabled reads a missing key as false, so both states mean off.
        final String key = "turn" + Integer.toString(channel);
        if (enable) {
            PreferenceHelper.putBoolean(context, "InnerConfig", key, enable);
        } else {
            PreferenceHelper.removePref(context, "InnerConfig", key);
        }
    }

    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);
    }

    public static void scheduleAlarm(Context context, PendingIntent pendingIntent,
                                     long delay) {
        // The trigger is wall-clock time because the alarm uses RTC_WAKEUP, so changing the device
        // clock shifts when it fires.
        long triggerAt = System.currentTimeMillis() + delay;
        String msg;
        // Delays up to one minute are logged in seconds, longer ones in minutes: 30000 gives
        // 30.0s, 90000 gives 1.5min, and exactly 60000 still gives 60.0s.
        if (delay <= 60 * 1000) {
            msg = "Schedule alarm after " + 1.0 * delay / 1000.0 + "s";
        } else {
            msg = "Schedule alarm after " + 1.0 * delay / 60.0 / 1000.0 + "min";
        }
        getLogger().log(msg);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // Picks the call matching the platform level: from M the alarm may fire even in idle
            // mode, from KitKat it is exact, and before that plain set is used. A thrown error is
            // logged and the alarm stays unscheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
        } catch (Throwable e) {
            getLogger().log("setAlarmSchedule", e);
        }
    }

    public static void sendTokenBroadcast(Context context, String token, int channel) {
        // A null or empty token sends nothing; otherwise key_action 10001 carries the token with
        // its channel.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Bundle data = new Bundle();
        // The action is the fixed prefix plus the PUSH_KIT_APP_ID meta-data value, so receivers
        // must register for that exact string.
        String receiverName = "com.renvozo.pushkit.action." + PushKitHelper.getMetaDataString(context, "PUSH_KIT_APP_ID");
        Intent tokenIntent = new Intent(receiverName);
        // setPackage keeps the broadcast inside this app's own package, so only its receivers for
        // the action get it.
        tokenIntent.setPackage(context.getPackageName());
        data.putInt("key_action", 10001);
        data.putInt("key_channel", channel);
        data.putString("key_token", token);
        tokenIntent.putExtras(data);
        context.sendBroadcast(tokenIntent);
    }

    public static void sendPayloadBroadcast(Context context, String content, int channel,
                                            boolean clicked, boolean arrivalStatistic) {
        // Empty content sends nothing; otherwise key_action 10000 carries the payload with its
        // channel and the clicked and arrivalStatistic flags.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Bundle data = new Bundle();
        String receiverName = "com.renvozo.pushkit.action." + PushKitHelper.getMetaDataString(context, "PUSH_KIT_APP_ID");
        Intent payloadIntent = new Intent(receiverName);
        payloadIntent.setPackage(context.getPackageName());
        data.putInt("key_action", 10000);
        data.putInt("key_channel", channel);
        data.putBoolean("key_clicked", clicked);
        data.putBoolean("key_arrivalStatistic", arrivalStatistic);
        data.putString("key_payload", content);
        payloadIntent.putExtras(data);
        context.sendBroadcast(payloadIntent);
    }

    public static void sendResultBroadcast(Context context, boolean result, String token, int channel,
                                           long uid, String imei, String gid, String error) {
        // Sends only when token and context are present and at least one of uid, imei and gid is
        // given. key_msg, key_uid, key_imei and key_gid are added only when non-empty or non-zero,
        // so receivers must treat them as optional.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (context == null) {
            return;
        }
        if (uid == 0 && TextUtils.isEmpty(imei) && TextUtils.isEmpty(gid)) {
            return;
        }
        Bundle data = new Bundle();
        String receiverName = "com.renvozo.pushkit.action." + PushKitHelper.getMetaDataString(context, "PUSH_KIT_APP_ID");
        Intent receiverIntent = new Intent(receiverName);
        receiverIntent.setPackage(context.getPackageName());
        // key_action 10100 marks this result; sendUnregisterBroadcast uses the same layout with
        // 10101.
        data.putInt("key_action", 10100);
        data.putString("key_token", token);
        data.putInt("key_channel", channel);
        data.putBoolean("key_result", result);
        if (!TextUtils.isEmpty(error)) {
            data.putString("key_msg", error);
        }
        if (uid != 0) {
            data.putLong("key_uid", uid);
        }
        if (!TextUtils.isEmpty(imei)) {
            data.putString("key_imei", imei);
        }
        if (!TextUtils.isEmpty(gid)) {
            data.putString("key_gid", gid);
        }
        receiverIntent.putExtras(data);
        context.sendBroadcast(receiverIntent);
    }

    public static void sendManuRegisterBroadcast(Context context, boolean result, String token, int channel,
                                                 String tokenManu, int channelManu, String appLang, String country,
                                                 String error) {
        // Requires context, token and tokenManu; extras go straight onto the intent instead of a
        // Bundle, and receivers read them the same way.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (TextUtils.isEmpty(tokenManu)) {
            return;
        }
        String receiverName = "com.renvozo.pushkit.action." + PushKitHelper.getMetaDataString(context, "PUSH_KIT_APP_ID");
        Intent registerIntent = new Intent(receiverName);
        registerIntent.setPackage(context.getPackageName());
        // key_action 10003 sets this apart from the plain register result 10002 sent by
        // sendRegisterBroadcast.
        registerIntent.putExtra("key_action", 10003);
        registerIntent.putExtra("key_token", token);
        registerIntent.putExtra("key_channel", channel);
        registerIntent.putExtra("key_token_manu", tokenManu);
        registerIntent.putExtra("key_channel_manu", channelManu);
        if (!TextUtils.isEmpty(appLang)) {
            registerIntent.putExtra("key_app_lang", appLang);
        }
        if (!TextUtils.isEmpty(country)) {
            registerIntent.putExtra("key_country", country);
        }
        registerIntent.putExtra("key_result", result);
        if (!TextUtils.isEmpty(error)) {
            registerIntent.putExtra("key_msg", error);
        }
        context.sendBroadcast(registerIntent);
    }

    public static void sendRegisterBroadcast(Context context, boolean result, String token, int channel,
                                             String appLang, String country, String error) {
        // Same checks and optional extras as sendManuRegisterBroadcast, without the manufacturer
        // token and channel.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            return;
        }
        String receiverName = "com.renvozo.pushkit.action." + PushKitHelper.getMetaDataString(context, "PUSH_KIT_APP_ID");
        Intent registerIntent = new Intent(receiverName);
        registerIntent.setPackage(context.getPackageName());
        registerIntent.putExtra("key_action", 10002);
        registerIntent.putExtra("key_token", token);
        registerIntent.putExtra("key_channel", channel);
        if (!TextUtils.isEmpty(appLang)) {
            registerIntent.putExtra("key_app_lang", appLang);
        }
        if (!TextUtils.isEmpty(country)) {
            registerIntent.putExtra("key_country", country);
        }
        registerIntent.putExtra("key_result", result);
        if (!TextUtils.isEmpty(error)) {
            registerIntent.putExtra("key_msg", error);
        }
        context.sendBroadcast(registerIntent);
    }

    /**
     * Reads the flag written by setTurnFlag; a missing key counts as disabled.
     */
    public static boolean isTurnEnabled(Context context, int channel) {
        final String key = "turn" + Integer.toString(channel);
        return PreferenceHelper.getBoolean(context, "InnerConfig", key,
                false);
    }

    /**
     * The default Logger is built in a local and published only after its tag is set, so a thread
     * reading the volatile field never sees an untagged logger.
     */
    public static Logger getLogger() {
        if (logger != null) {
            return logger;
        }
        synchronized (PushKitHelper.class) {
            if (logger == null) {
                final Logger temp = new Logger();
                temp.setTag("MLog");
                logger = temp;
            }
        }
        return logger;
    }

    // The meta-data value carries one trailing character that is stripped here.
    public static String getAppIdPrefix(Context context) {
        String appId = getMetaDataString(context, "PUSH_KIT_APP_ID");
        appId = appId.substring(0, appId.length() - 1);
        return appId;
    }

    /**
     * Only a missing package is caught, turning into an empty string; Bundle.getString gives null
     * for an absent key.
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo
                    (context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            getLogger().logThrowable(e);
        }
        return "";
    }

    public static void sendUnregisterBroadcast(Context context, boolean result, String token, int channel,
                                               long uid, String imei, String gid, String error) {
        // Mirrors sendResultBroadcast with key_action 10101: no token, no context, or none of uid,
        // imei and gid means nothing is sent.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (context == null) {
            return;
        }
        if (uid == 0 && TextUtils.isEmpty(imei) && TextUtils.isEmpty(gid)) {
            return;
        }
        Bundle data = new Bundle();
        String receiverName = "com.renvozo.pushkit.action." + PushKitHelper.getMetaDataString(context, "PUSH_KIT_APP_ID");
        Intent unbindAliassIntent = new Intent(receiverName);
        unbindAliassIntent.setPackage(context.getPackageName());
        data.putInt("key_action", 10101);
        data.putString("key_token", token);
        data.putInt("key_channel", channel);
        data.putBoolean("key_result", result);
        if (!TextUtils.isEmpty(error)) {
            data.putString("key_msg", error);
        }
        if (uid != 0) {
            data.putLong("key_uid", uid);
        }
        if (!TextUtils.isEmpty(imei)) {
            data.putString("key_imei", imei);
        }
        if (!TextUtils.isEmpty(gid)) {
            data.putString("key_gid", gid);
        }
        unbindAliassIntent.putExtras(data);
        context.sendBroadcast(unbindAliassIntent);
    }

    /**
     * The ROM build string (ro.build.display.id), Build.DISPLAY when it cannot be read.
     */
    public static String readRomVersion(Context context) {
        String rom = PushDeviceUtils.getSystemProperty("ro.build.display.id", "");
        return TextUtils.isEmpty(rom) ? Build.DISPLAY : rom;
    }

    /**
     * Returns the platform API level as decimal text, for example 30 becomes "30".
     */
    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Like getAppIdPrefix, drops the last character of the MIPUSH_APPID meta-data value.
     */
    public static String getMiPushAppIdPrefix(Context context) {
        String appId = getMetaDataString(context, "MIPUSH_APPID");
        appId = appId.substring(0, appId.length() - 1);
        return appId;
    }

    /**
     * Drops the last character of the MIPUSH_APPKEY meta-data value.
     */
    public static String getMiPushAppKeyPrefix(Context context) {
        String appKey = getMetaDataString(context, "MIPUSH_APPKEY");
        appKey = appKey.substring(0, appKey.length() - 1);
        return appKey;
    }

    public static String getVersionName(Context context) {
        // Unreadable package info yields "" here and -1 from getVersionCode.
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    /**
     * Returns 1 when any installed package's process name contains com.google.android.gms and 0
     * otherwise, including when the package list cannot be read. The scan stops at the first
     * match.
     */
    public static int isGmsInstalled(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> infos = null;
        try {
            infos = pm.getInstalledPackages(0);
        } catch (Exception e) {
            getLogger().report("find gms", e);
        }
        int size = infos == null ? 0 : infos.size();
        int installed = 0;
        for (int i = 0; i < size; i++) {
            ApplicationInfo appInfo = infos.get(i).applicationInfo;
            if (appInfo.processName != null
                    && appInfo.processName.contains("com.google.android.gms")) {
                installed = 1;
                break;
            }
        }
        return installed;
    }

    /**
     * True only for an active network that is connected; no active network or any thrown error
     * gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager ans = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = ans.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            getLogger().log("checkNetConnection crash", e);
        }
        return false;
    }

    /**
     * Shared by getVersionName and getVersionCode; returns null after logging when the lookup
     * fails.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            getLogger().logThrowable(e);
        }
        return null;
    }
}
