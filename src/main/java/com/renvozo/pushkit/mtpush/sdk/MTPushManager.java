/*
 * Drives an MQTT push connection from one background HandlerThread: the public notify methods post
 * messages, and handleMessage sends them on to turning push on or off, connection checks, pings
 * and subscription. A connection check refreshes the server address list and registers a client id
 * and token over HTTP when PushConfig flags ask for it. It then hands the chosen address and
 * client id to MqttConnection. Failed checks are rescheduled through notifyCheckConnect, with
 * delays that grow with tryCount. initContext must run before any message is handled, since every
 * step reads applicationContext; notifyTurnOnPush and notifyTurnOffPush set it.
 */
package com.renvozo.pushkit.mtpush.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.mtpush.MqttConnection;
import com.renvozo.pushkit.mtpush.PushConfig;
import com.renvozo.pushkit.mtpush.WakeupReceiver;
import com.renvozo.pushkit.mtpush.WakeupService;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler callback for the worker thread; there is one shared instance, so tryCount,
 * applicationContext and wakeupReceiver are shared by every caller.
 */
public class MTPushManager implements Handler.Callback {

    public static final int MSG_TURN_ON_PUSH = 1;

    public static final int MSG_CHECK_CONNECT = 2;

    public static final int MSG_CHECK_PING = 3;

    public static final int MSG_TRY_SUBSCRIBE = 4;

    public static final int MSG_TURN_OFF_PUSH = 5;

    /**
     * Number of connection checks run since the last clearReconnectAction; checkConnect increments
     * it at its start and waitingTime reads it to pick the retry delay.
     */
    private int tryCount = 0;

    private Context applicationContext;

    private static final MTPushManager INSTANCE = new MTPushManager();

    private WakeupReceiver wakeupReceiver;

    private Handler handler;

    private MTPushManager() {
        // Messages posted to handler are processed one at a time on this thread, in the order they
        // fall due.
        HandlerThread ht = new HandlerThread("mtpush.word.thread");
        ht.start();
        handler = new Handler(ht.getLooper(), this);
    }

    public static MTPushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Catches everything doMessage throws: with the stored debug flag set it rethrows so the
     * failure surfaces, otherwise it logs the error and returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            return doMessage(msg);
        } catch (Throwable th) {
            if (PushConfig.getInstance().isDebug(applicationContext)) {
                throw th;
            } else {
                PushKitHelper.getLogger().info("mt doMessage error.", th);
            }
        }
        return false;
    }

    @WorkerThread
    private boolean doMessage(Message msg) {
        switch (msg.what) {
            case MSG_TURN_ON_PUSH:
                // notifyTurnOnPush encodes isDebug as arg1 0; any other value means release.
                boolean isDebug = msg.arg1 == 0;
                PushKitHelper.getLogger().info("MTPush On");
                // init runs first, so a changed debug flag clears cached config and disconnects
                // before the turn flag is set and the first check starts.
                init(applicationContext, isDebug);
                PushKitHelper.setTurnFlag(applicationContext, 5, true);
                // The first check runs at once without dropping an existing connection; a failed
                // check reschedules itself through notifyCheckConnect.
                checkConnect(false);

                // Broadcasts the stored token; a token obtained during checkConnect above has
                // already been broadcast by requestRegisterToken as well.
                PushKitHelper.sendTokenBroadcast(applicationContext, PushConfig.getInstance().getToken(applicationContext), 5);

                WakeupService.startWakeupService(applicationContext);
                // From API 24, CONNECTIVITY_ACTION reaches only receivers registered at runtime,
                // so the receiver is registered here on the main thread; the null check keeps
                // repeated turn-on messages from registering a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (wakeupReceiver == null) {
                        wakeupReceiver = new WakeupReceiver();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                applicationContext.registerReceiver(wakeupReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                                PushKitHelper.getLogger().info("mt register CONNECTIVITY_ACTION on " + Build.VERSION.SDK_INT);
                            }
                        });
                    }
                }

                return true;
            case MSG_TURN_OFF_PUSH:
                PushKitHelper.getLogger().info("MTPush Off");
                // Stops only while the turn flag is still set, so a repeated turn-off message does
                // nothing beyond logging.
                if (PushKitHelper.isTurnEnabled(applicationContext, 5)) {
                    MTPushManager.getInstance().stopPush(applicationContext);
                    PushKitHelper.setTurnFlag(applicationContext, 5, false);
                    return true;
                }
                return true;
            case MSG_CHECK_CONNECT:
                // arg1 0 asks for the old connection to be dropped first, matching the encoding in
                // notifyCheckConnect.
                checkConnect(msg.arg1 == 0);
                return true;
            case MSG_CHECK_PING:
                MqttConnection.getInstance().ping();
                return true;
            case MSG_TRY_SUBSCRIBE:
                trySubscribe();
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Cancels a pending delayed check and resets tryCount, so the next notifyCheckConnect is
     * posted with no delay.
     */
    public void clearReconnectAction() {
        handler.removeMessages(MSG_CHECK_CONNECT);
        tryCount = 0;
    }

    /**
     * Schedules at most one connection check: it returns when one is already queued, while
     * MqttConnection is connecting, or when it is connected. The delay comes from waitingTime, so
     * with tryCount 4 the check runs 60 seconds later.
     */
    public void notifyCheckConnect(boolean needCleanConnection) {
        if (handler.hasMessages(MSG_CHECK_CONNECT)) {
            return;
        }

        //如果正在连接中，则放过
        if (MqttConnection.getInstance().isConnecting()) {
            return;
        }

        if (MqttConnection.getInstance().isConnected()) {
            return;
        }

        long waiting = waitingTime();
        PushKitHelper.getLogger().info("mtpush: notify checkConnect, wait=" + waiting / 1000);

        Message msg = handler.obtainMessage(MSG_CHECK_CONNECT);
        // Inverted encoding: 0 means clean.
        msg.arg1 = needCleanConnection ? 0 : 1;
        handler.sendMessageDelayed(msg, waiting);
    }

    public void notifyCheckPing() {
        handler.sendEmptyMessage(MSG_CHECK_PING);
    }

    public void notifyTrySubscribe() {
        handler.sendEmptyMessage(MSG_TRY_SUBSCRIBE);
    }

    //region 通知初始化线程对指定动作进行处理

    public void notifyTurnOffPush(Context context) {
        // The context is stored before posting because the handler thread reads
        // applicationContext.
        initContext(context);
        handler.sendEmptyMessage(MSG_TURN_OFF_PUSH);
    }

    public void notifyTurnOnPush(Context context, boolean isDebug) {
        initContext(context);
        Message msg = handler.obtainMessage(MSG_TURN_ON_PUSH);
        msg.arg1 = isDebug ? 0 : 1;
        handler.sendMessage(msg);
    }

    //endregion

    /**
     * @param isDebug 是否为调试环境
     */
    @WorkerThread
    public void init(Context context, boolean isDebug) {
        // Compares against the stored flag; a change clears all cached PushConfig data and drops
        // the connection, and the new flag is written after the clear.
        boolean oldDebug = PushConfig.getInstance().isDebug(context);

        StringBuilder strInit = new StringBuilder("MTPush init isDebug = " + isDebug);

        //如果参数变了，则清空所有缓存数据
        if (isDebug != oldDebug) {
            strInit.append(", but oldDebug=" + oldDebug);
            strInit.append(" clear all cache data.");
            PushConfig.getInstance().clearConfig(context);
            MqttConnection.getInstance().disconnect();
        }
        PushKitHelper.getLogger().info(strInit.toString());
        PushConfig.getInstance().setDebug(context, isDebug);
    }

    public void initContext(Context context) {
        // Keeps only the application context, so the stored reference does not hold an activity.
        this.applicationContext = context.getApplicationContext();
    }


    //region NETWORK: token

    @WorkerThread
    public void requestRegisterToken(boolean forceReRegister) {
        // Returns without setting any retry flag when offline, when the turn flag is off, or when
        // PushConfig does not ask for a token.
        if (!PushKitHelper.isNetworkConnected(applicationContext)) {
            PushKitHelper.getLogger().warn("mt reqRegisterToken network doesn't works");
            return;
        }

        if (!PushKitHelper.isTurnEnabled(applicationContext, 5)) {
            PushKitHelper.getLogger().warn("mt reqRegisterToken return. isPushOn=false");
            return;
        }

        boolean isNeedReqToken = PushConfig.getInstance().shouldRequestToken(applicationContext);
        if (!isNeedReqToken) {
            PushKitHelper.getLogger().warn("mt requestRegisterToken return. isNeedReqToken = false");
            return;
        }

        String serverUrl = PushConfig.getInstance().getServerUrl(applicationContext);
        serverUrl += "push/1/registration/tokens";
        String clientId = PushConfig.getInstance().getClientId(applicationContext);
        String token = PushConfig.getInstance().getToken(applicationContext);

        PushKitHelper.getLogger().info("mt reqRegisterToken..., clientId=" + clientId + " token=" + token);

        // With both token and client id stored, only forceReRegister causes a new request;
        // checkConnect always passes true.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(clientId) && !forceReRegister) {
            return;
        }

        // The app key comes from the manifest meta-data MTPUSH_APP_KEY and is sent as the header
        // value "appkey <key>"; only whether it is empty gets logged.
        String appKey = PushKitHelper.getMetaDataString(applicationContext, "MTPUSH_APP_KEY");
        PushKitHelper.getLogger().info("mt appKey empty=" + TextUtils.isEmpty(appKey));

        Request request = new Request.Builder()
                .url(serverUrl)
                .addHeader("Authorization", "appkey " + appKey)
                .build();
        OkHttpClient call = PushKitHelper.getHttpClient();

        try {
            Response resp = call.newCall(request).execute();
            // The client id comes from the X-Client-Id response header and the token from the JSON
            // body field token; both must be non-empty.
            String respClientId = resp.header("X-Client-Id");
            String respBody = resp.body().string();

            PushKitHelper.getLogger().info("mt respRegisterToken: clientId=" + respClientId + " resp=" + respBody);

            JSONObject json = new JSONObject(respBody);
            String newToken = json.optString("token");

            boolean cidOk = !TextUtils.isEmpty(respClientId);
            boolean tkOk = !TextUtils.isEmpty(newToken);

            if (cidOk && tkOk) {
                // Clearing the flag stops checkConnect from registering again; the new values are
                // stored before the broadcast and reconnect, so tryPahoConnect reads them.
                PushConfig.getInstance().setRequestTokenFlag(applicationContext, false);
                PushConfig.getInstance().setClientId(applicationContext, respClientId);
                PushConfig.getInstance().setToken(applicationContext, newToken);
                PushKitHelper.sendTokenBroadcast(applicationContext, newToken, 5);
                // Reconnects with a clean connection so connect runs with the new client id; when
                // called from checkConnect, tryPahoConnect then runs a second time with the
                // caller's flag.
                tryPahoConnect(true);
            } else {
                // Thrown only to reach the catch below, which marks the token as still needed.
                throw new AndroidRuntimeException("reqRegisterToken fail: cidOk=" + cidOk + ", tokenOk=" + tkOk);
            }

        } catch (Throwable e) {
            PushKitHelper.getLogger().info("reqRegisterToken error.", e);
            // Any failure, including a non-JSON body or a failed call, sets the flag, so the next
            // checkConnect tries again.
            PushConfig.getInstance().setRequestTokenFlag(applicationContext, true);
        }

    }

    //endregion

    //region NETWORK: ip

    @WorkerThread
    public int nextIpIndex() {
        // Advances the stored index and wraps past the end: with 3 addresses and index 2, index
        // becomes 3, 3 + 1 > 3, so it resets to 0 and flags a fresh address-list request.
        int index = PushConfig.getInstance().getIpAddressIndex(applicationContext) + 1;
        if (index + 1 > PushConfig.getInstance().getIpAddressList(applicationContext).size()) {
            index = 0;
            PushConfig.getInstance().setRequestIpAddressFlag(applicationContext, true);
        }

        PushConfig.getInstance().setIpAddressIndex(applicationContext, index);
        return index;
    }

    @WorkerThread
    public void requestIpAddress(Context context) {
        // Plain GET to serverUrl + "push", with no Authorization header.
        String serverUrl = PushConfig.getInstance().getServerUrl(context);
        serverUrl += "push";

        PushKitHelper.getLogger().info("mt requestIpAddress ... ");

        Request request = new Request.Builder()
                .url(serverUrl)
                .build();
        OkHttpClient call = PushKitHelper.getHttpClient();
        try {
            Response resp = call.newCall(request).execute();
            String respBody = resp.body().string();
            PushKitHelper.getLogger().info("mt respIpAddress:" + respBody);
            boolean isResponseOk = parseIpAddress(context, respBody);
            // A usable list resets the index to 0 and clears the request flag; on any failure only
            // a log is written, and the old list, index and flag stay.
            if (isResponseOk) {
                PushConfig.getInstance().setIpAddressIndex(context, 0);
                PushConfig.getInstance().setRequestIpAddressFlag(context, false);
            } else {
                throw new AndroidRuntimeException("mt resp can't find ip list.");
            }
        } catch (Throwable e) {
            PushKitHelper.getLogger().info("mt requestIpAddress errors ", e);
        }
    }

    @WorkerThread
    private boolean parseIpAddress(Context context, String reply) throws JSONException {
        // Expects {"data": {"push": [...]}}. Empty strings are skipped, and the list is stored
        // only when at least one entry remains, so an empty array keeps the previous list. Invalid
        // JSON throws JSONException to the caller.
        boolean ret = false;
        JSONObject json = new JSONObject(reply);
        json = json.optJSONObject("data");
        if (json != null) {
            JSONArray jsonArray = json.optJSONArray("push");
            if (jsonArray != null && jsonArray.length() > 0) {
                ArrayList<String> ipList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String ipAddress = jsonArray.optString(i);
                    if (!TextUtils.isEmpty(ipAddress)) {
                        ipList.add(ipAddress);
                    }
                }
                if (ipList.size() > 0) {
                    PushConfig.getInstance().setIpAddressList(context, ipList);
                    ret = true;
                }
            }
        }

        return ret;
    }

    @WorkerThread
    public void checkConnect(boolean needCleanConnection) {
        // Counted before any network work, so the next notifyCheckConnect backs off even if this
        // check fails.
        tryCount += 1;

        // The address list comes first, then the token, then the connection, since tryPahoConnect
        // needs both the list and the client id.
        if (isNeedRequestNewIp(applicationContext)) {
            requestIpAddress(applicationContext);
        }

        if (PushConfig.getInstance().shouldRequestToken(applicationContext)) {
            requestRegisterToken(true);
        }

        tryPahoConnect(needCleanConnection);
    }

    @WorkerThread
    public boolean isNeedRequestNewIp(Context context) {
        // A new list is needed when the flag is set, when the stored list is empty, or when the
        // stored expiry time has passed; a true result also calls updateRequestIpAddressTime
        // before returning.
        boolean needRequestIp = PushConfig.getInstance().shouldRequestIpAddress(context);
        if (!needRequestIp) {
            int size = PushConfig.getInstance().getIpAddressList(context).size();
            needRequestIp = size == 0;
        }

        if (!needRequestIp) {
            long exptTime = PushConfig.getInstance().getRequestIpAddressTime(context);
            needRequestIp = System.currentTimeMillis() >= exptTime;
        }

        if (needRequestIp) {
            PushConfig.getInstance().updateRequestIpAddressTime(context);
        }

        return needRequestIp;
    }

    /**
     * Maps tryCount to a delay in milliseconds: 0 gives 0, 1 to 3 give 10 s, 4 gives 60 s, 5 gives
     * 300 s, and 6 or more give 600 s.
     */
    private long waitingTime() {
        long time = 0;
        if (tryCount != 0) {
            if (tryCount > 5) {
                time = 600;
            } else if (tryCount > 4) {
                time = 300;
            } else if (tryCount > 3) {
                time = 60;
            } else {
                time = 10;
            }
        }

        time = time * 1000;
        return time;
    }

    //endregion

    //region NETWORK: pahomqtt

    @WorkerThread
    public void stopPush(Context context) {
        // Clears the turn flag first, so tryPahoConnect and requestRegisterToken return early from
        // now on.
        PushKitHelper.setTurnFlag(applicationContext, 5, false);
        MqttConnection.getInstance().disconnect();

        if (wakeupReceiver != null) {
            context.unregisterReceiver(wakeupReceiver);
            PushKitHelper.getLogger().info("mt unregister CONNECTIVITY_ACTION");
            // The field is cleared, so a later turn-on registers a new receiver.
            wakeupReceiver = null;
        }
    }

    /**
     * 检查网络、开关和连接参数后建立MQTT连接并订阅
     */
    @WorkerThread
    public void tryPahoConnect(boolean needCleanConnection) {
        // Returns when offline or when the turn flag is off, without scheduling a retry.
        if (!PushKitHelper.isNetworkConnected(applicationContext)) {
            PushKitHelper.getLogger().warn("mt tryPahoConnect network doesn't works");
            return;
        }

        if (!PushKitHelper.isTurnEnabled(applicationContext, 5)) {
            PushKitHelper.getLogger().warn("mt tryPahoConnect isPushOn=false, connection stopped");
            return;
        }

        String requestIpAddress = getRequestIPAddress();
        String clientId = PushConfig.getInstance().getClientId(applicationContext);

        // A missing client id or address marks the token as needed and schedules a clean
        // connection check; that check's checkConnect fetches the address list or token when their
        // flags call for it.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(requestIpAddress)) {
            PushKitHelper.getLogger().info("mt clientId=" + (TextUtils.isEmpty(clientId) ? "empty" : clientId) +
                    " serverUrl=" + (TextUtils.isEmpty(requestIpAddress) ? "empty" : requestIpAddress) +
                    " checkConnect params erros, goto checkConnect.");

            PushConfig.getInstance().setRequestTokenFlag(applicationContext, true);
            MTPushManager.getInstance().notifyCheckConnect(true);
            return;
        }

        // Stores the chosen broker address in PushConfig through setAppId before connecting.
        PushConfig.getInstance().setAppId(requestIpAddress);

        // Clean mode drops the current connection, so connect runs again with the current address
        // and client id.
        if (needCleanConnection) {
            MqttConnection.getInstance().disconnect();
        }

        if (!MqttConnection.getInstance().isConnected()) {
            MqttConnection.getInstance().connect(applicationContext, requestIpAddress, clientId);
        }

        // Subscribe and ping run even when the connection was already up.
        trySubscribe();
        MqttConnection.getInstance().ping();
    }

    @WorkerThread
    public void trySubscribe() {
        // Subscribes with the client id read at call time.
        String clientId = PushConfig.getInstance().getClientId(applicationContext);
        MqttConnection.getInstance().trySubscribe(clientId);
    }

    @WorkerThread
    public String getRequestIPAddress() {
        ArrayList<String> ips = PushConfig.getInstance().getIpAddressList(applicationContext);
        if (ips == null || ips.isEmpty()) {
            return null;
        }

        String protocol = "ssl://";
        boolean debug = PushConfig.getInstance().isDebug(applicationContext);
        if (debug) {
            protocol = "tcp://";
        }
        int index = PushConfig.getInstance().getIpAddressIndex(applicationContext);
        // An index past the end of the list, for example 2 for a two-entry list, is reset to 0 and
        // saved before use.
        if (index >= ips.size()) {
            PushConfig.getInstance().setIpAddressIndex(applicationContext, 0);
            index = 0;
        }

        return protocol + ips.get(index);
    }

    //endregion

}
