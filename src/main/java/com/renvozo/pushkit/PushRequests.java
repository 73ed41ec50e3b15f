/*
 * Builds the push SDK's server requests and parses incoming push messages. Every request is a
 * form-encoded POST made through buildFormBody and sent on the OkHttpClient returned by
 * PushKitManager.getTaskExecutor(). The reporting calls are asynchronous and update PushConfig in
 * their callbacks. uploadToken, combineToken and requestStrategy instead block on execute() and
 * return whether the server answered code 1. The PushConfig singleton is the shared state between
 * them: the reupload flag, the rebind-alias flag, the cached wake lists and the host. A success in
 * one call changes what a later call does, for example uploadToken clears the rebind-alias flag
 * that bindAliases depends on.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.net.Uri;
import android.os.SystemProperties;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PopInfo;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;
import com.renvozo.pushkit.sdk.info.StrategyBean;
import com.renvozo.pushkit.sdk.info.TokenInfo;
import com.renvozo.pushkit.sdk.info.WakeBean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器通信和汇报功能
 */
public class PushRequests {

    /**
     * Process-wide cache for getRomVersion. Once it holds a non-empty value, that value is
     * returned for every later call whatever productId is passed. An empty read leaves it empty,
     * so the lookup runs again next time.
     */
    private static String romVersion;

    /**
     * Value sent as the "silent" form field. It is 0 only when notifications are enabled and
     * getShowNewNotification() equals 1, and 1 in every other case. Example: notifications enabled
     * but the config value is 0, so the result is 1.
     */
    private static int getSilentFlag(Context context) {
        return PushDeviceUtils.isNotificationEnabled(context) && (PushConfig.getInstance().getShowNewNotification() == 1) ? 0 : 1;
    }

    /**
     * Parses one raw push message into a PushInfo and keeps the full text in payload. It returns
     * null for non-JSON input, for an sdk_uri whose scheme is not "mtpushsdk", for a dry-run
     * message, and for any exception thrown while parsing. Callers must therefore treat null as
     * "nothing to show".
     */
    public static PushInfo parsePushInfo(String msg) {
        try {
            PushInfo info = new PushInfo();
            JSONObject json = new JSONObject(msg);

            info.payload = msg;

            // optString gives "" when the key is absent. Uri.parse("") has a null scheme, so a
            // message without sdk_uri fails the scheme test and is dropped.
            String uri = json.optString("sdk_uri");
            Uri jumpLink = Uri.parse(uri);
            if (!"mtpushsdk".equals(jumpLink.getScheme())) {
                //忽略非PushKit的消息
                return null;
            }
            info.taskType = jumpLink.getQueryParameter("task_type");
            info.id = json.optString("id");
            // Integer.parseInt throws on a non-numeric dryrun value; the outer catch turns that
            // into a null result. A value of 1 only dispatches null to the manager, so the arrival
            // is recorded without a notification.
            String dryRun = jumpLink.getQueryParameter("dryrun");
            if (!TextUtils.isEmpty(dryRun) && 1 == Integer.parseInt(dryRun)) {
                PushKitHelper.getLogger().debug("dryrun for testing msg arrival rate");
                PushKitManager.getInstance().dispatchPushInfo(null);
                return null;
            }
            //通知中心
            info.sdk_uri = json.optString("sdk_uri");
            info.title = json.optString("title");
            info.desc = json.optString("desc");
            info.uri = json.optString("uri");
            info.url = json.optString("url");
            info.sound = json.optString("sound");
            info.attachment = json.optString("attachment");
            info.extra = json.optString("extra");

            //宿主app
            info.pkg = json.optString("pkg");
            info.scheme = json.optString("scheme");

            //popup info
            PopInfo popInfo = new PopInfo();
            JSONObject popInfoJson = json.optJSONObject("pop");
            if (popInfoJson != null) {

                popInfo.title = popInfoJson.optString("title");
                popInfo.desc = popInfoJson.optString("desc");

                JSONArray buttons = popInfoJson.optJSONArray("buttons");
                if (buttons != null) {
                    // Each button is cast to String. Any element that is not a JSON string throws
                    // ClassCastException, which is caught below, and the whole message is then
                    // discarded.
                    popInfo.buttons = new String[buttons.length()];
                    for (int i = 0; i < buttons.length(); i++) {
                        popInfo.buttons[i] = (String) buttons.opt(i);
                    }
                }
                info.popInfo = popInfo;
            }

            return info;
        } catch (Exception e) {
            // The raw message is logged with the exception, and null is returned.
            PushKitHelper.getLogger().debug("parsePushInfo [" + msg + "]", e);
        }
        return null;
    }

    /**
     * Turns a parameter map into a form body and silently skips entries whose key or value is
     * null. Callers can therefore put optional values such as a missing device token or IMEI
     * straight into the map. Example: {"device_token": null, "channel": "3"} encodes as just
     * channel=3.
     */
    public static RequestBody buildFormBody(Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }

            String key = entry.getKey();
            String value = entry.getValue();
            if (key != null && value != null) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        return body.build();
    }

    /**
     * 获取rom版本，获取成功后缓存
     */
    public static String getRomVersion(final Context context, String productId) {

        // A non-empty cached value short-circuits the lookup. The fixed product id reads a system
        // property, any other non-empty id reads through PushKitHelper.readRomVersion, and a null
        // or empty id returns "unknown" without touching the cache.
        if (!TextUtils.isEmpty(romVersion)) {
            return romVersion;
        }

        if ("6184557077625634817".equalsIgnoreCase(productId)) {
            // SystemProperties.get returns the "" default when the property is absent. The cache
            // then stays empty and the property is read again on the next call.
            romVersion = SystemProperties.get("ro.build.version.meios", "");
        } else if (!TextUtils.isEmpty(productId)) {
            romVersion = PushKitHelper.readRomVersion(context);
        } else {
            return "unknown";
        }
        return romVersion;
    }

    /**
     * 解绑与推送token绑定的 uid 和 imei
     */
    public static void unbindAliases() {
        // Unbinds the ids stored for unbinding (the *Un getters), not the current ones. It does
        // nothing when no alias JSON can be built or no token is registered.
        final Context context = MeituPush.getContext();

        final String imei = PushConfig.getInstance().getImeiUn();
        final String gid = PushConfig.getInstance().getGidUn();
        final long uid = PushConfig.getInstance().getUidLongUn();
        final String aliases = PushKitHelper.buildAliasJson(uid, imei, gid);
        if (TextUtils.isEmpty(aliases)) {
            return;
        }
        final TokenInfo tokenInfo = MeituPush.getTokenInfo();
        if (tokenInfo == null) {
            return;
        }
        final String deviceToken = tokenInfo.deviceToken;
        // The channel id comes from the current token, so the unbind targets whichever channel
        // that token was registered on.
        final int channelType = tokenInfo.pushChannel.getPushChannelId();

        Map<String, String> params = new HashMap<>();
        params.put("aliases", aliases);
        params.put("channel", String.valueOf(channelType));
        params.put("device_token", deviceToken);

        String url = PushConfig.getInstance().getHost() + "alias/unbind.json";
        PushKitHelper.getLogger().debug("start to unbind aliases " + params.toString());

        RequestBody body = buildFormBody(params);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("unbindAlias error. ", e);
                // A network failure keeps the stored unbind ids. The broadcast reports false
                // together with the exception message.
                PushKitHelper.sendUnregisterBroadcast(context, false, deviceToken, channelType, uid, imei, gid, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Code stays 0 when the body cannot be read or parsed, so such a response is
                // treated as a failure and the ids are kept.
                int code = 0;
                String errorMsg = null;
                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);
                    PushKitHelper.getLogger().debug("unbindAlias response = " + body);
                    code = json.optInt("code");
                } catch (Exception e) {
                    PushKitHelper.getLogger().debug("unbindAlias", e);
                    errorMsg = e.getMessage();
                }
                boolean isSucceed = code == 1;
                if (isSucceed) {
                    // Only a code of 1 clears the unbind ids; any other answer leaves them stored
                    // for a later call.
                    PushConfig.getInstance().clearUnboundIds();
                }
                PushKitHelper.sendUnregisterBroadcast(context, isSucceed, deviceToken, channelType, uid, imei, gid, errorMsg);
            }
        });
    }

    /**
     * Sends uninstallList as the app_ids JSON array. On a code of 1 it removes tryUninstallList
     * from the app monitor, and any other answer leaves the monitor unchanged. A null or empty
     * uninstallList, or no network, returns before anything is sent.
     */
    public static void reportUninstall(final Context context, final List<String> tryUninstallList, final List<String> uninstallList) {
        if (uninstallList == null || uninstallList.size() == 0) {
            PushKitHelper.getLogger().warn("reqUnisntall return. size=0");
            return;
        }
        if (!PushKitHelper.isNetworkConnected(context)) {
            PushKitHelper.getLogger().warn("reqUninstall return. no net.");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        // Gson writes the list as a JSON array string, for example ["a.b","c.d"], which becomes a
        // single form field.
        params.put("app_ids", new Gson().toJson(uninstallList));

        String url = PushConfig.getInstance().getHost() + "stats/uninstall.json";
        PushKitHelper.getLogger().debug("start to reqUninstall: " + params.toString());

        RequestBody body = buildFormBody(params);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = 0;
                try {
                    String res = response.body().string();
                    PushKitHelper.getLogger().debug("respUninstall=" + res);
                    JSONObject json = new JSONObject(res);
                    code = json.optInt("code");
                } catch (Exception e) {
                    PushKitHelper.getLogger().debug("reqUninstall exception", e);
                }
                //移除已经上报的卸载包名
                if (code == 1) {
                    PushKitManager.getInstance().getAppMonitor().removeUninstalled(tryUninstallList);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("reqUninstall failure", e);
            }
        });
    }

    /**
     * 推送消息送达确认
     */
    public static void requestMsgReceivedAck(@NonNull PushInfo pushInfo) {
        // Confirms delivery of a parsed push. An id of "0" is never acknowledged, and nothing is
        // sent before a token is registered. The response is only logged, with no retry and no
        // state change.
        final Context context = MeituPush.getContext();
        String id = pushInfo.id;
        String taskType = pushInfo.taskType;
        String sdk_uri = pushInfo.sdk_uri;

        if ("0".equals(id)) {
            return;
        }

        TokenInfo tokenInfo = MeituPush.getTokenInfo();

        if (tokenInfo == null) {
            //未注册成功，暂时忽略，不做上报
            return;
        }

        final String deviceToken = tokenInfo.deviceToken;

        Map<String, String> params = new HashMap<>();
        // A null id or task type is dropped by buildFormBody rather than sent as an empty value.
        params.put("task_id", id);
        params.put("task_type", taskType);
        if (!TextUtils.isEmpty(sdk_uri)) {
            params.put("sdk_uri", sdk_uri);
        }
        final long uid = PushConfig.getInstance().getUidLong();
        params.put("uid", Long.toString(uid));
        params.put("device_token", deviceToken);
        params.put("channel", String.valueOf(tokenInfo.pushChannel.getPushChannelId()));
        long lastRequestTimeMs = PushConfig.getInstance().getBindTokenLastTime();
        // A stored bind time of 0 means no bind time has been recorded, so last_bind is sent only
        // after a token upload has succeeded at least once.
        if (lastRequestTimeMs != 0) {
            params.put("last_bind", Long.toString(lastRequestTimeMs));
        }

        String appId = PushKitHelper.getAppIdPrefix(context);

        // The host, the app-id prefix and the path are joined by plain concatenation. Any
        // separator between them has to come from the host or the prefix values.
        String url = PushConfig.getInstance().getHost() + appId + "/push/message/ack.json";

        RequestBody body = buildFormBody(params);

        PushKitHelper.getLogger().debug("reqMsgReceivedAck " + params.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("requestMsgReceivedAck failure.", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PushKitHelper.getLogger().debug("requestMsgReceivedAck response = " + response.body().string());
            }

        });
    }

    /**
     * 推送点击回调通知服务器
     */
    public static void requestMsgClickedAck(PushInfo pushInfo, PushChannel channel) {
        // Reports a notification click for the given channel. The device token is looked up from
        // the token stored for that channel rather than the current token. A click on a channel
        // with no stored token is therefore still reported, just without device_token. An empty id
        // or an id of "0" returns without sending.
        final Context context = MeituPush.getContext();

        int channelType = channel.getPushChannelId();
        String id = pushInfo.id;
        String taskType = pushInfo.taskType;
        String sdk_uri = pushInfo.sdk_uri;
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if ("0".equals(id)) {
            return;
        }

        String deviceToken = null;
        TokenInfo tokenInfo = PushConfig.getInstance().loadTokenInfo(channelType);
        if (tokenInfo != null) {
            deviceToken = tokenInfo.deviceToken;
        }

        Map<String, String> params = new HashMap<>();
        params.put("task_id", id);
        params.put("task_type", taskType);
        if (!TextUtils.isEmpty(sdk_uri)) {
            params.put("sdk_uri", sdk_uri);
        }
        params.put("uid", Long.toString(PushConfig.getInstance().getUidLong()));
        if (!TextUtils.isEmpty(deviceToken)) {
            params.put("device_token", deviceToken);
        }
        params.put("channel", String.valueOf(channelType));
        // A null IMEI is left out of the form by buildFormBody.
        params.put("imei", PushConfig.getInstance().getImei());

        String appId = PushKitHelper.getAppIdPrefix(context);

        String url = PushConfig.getInstance().getHost() + appId + "/push/message/clicked.json";

        RequestBody body = buildFormBody(params);

        PushKitHelper.getLogger().debug("reqMsgClickedAck " + params.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("requestMsgClicked error.", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                PushKitHelper.getLogger().debug("requestMsgClicked response = " + response.body().string());
            }
        });
    }

    /**
     * 上报触发唤醒的包名列表和唤醒成功的包名列表
     */
    public static void uploadWakeCount(List<String> listTried, List<String> listSucceed) {
        // Merges the cached tried and succeeded package lists into the two lists passed in (addAll
        // modifies the caller's lists), removes duplicates, and uploads them. The merged JSON is
        // written back to PushConfig when there is no network, on failure and on a non-1 code. It
        // is cleared only on success, so unsent counts carry over to the next call.
        final Context context = MeituPush.getContext();

        TokenInfo tokenInfo = MeituPush.getTokenInfo();

        if (tokenInfo == null) {
            return;
        }

        final String deviceToken = tokenInfo.deviceToken;

        List<String> failedSrc = PushConfig.getInstance().getToWakeList();
        List<String> succSrc = PushConfig.getInstance().getToWakeSuccessList();

        if (failedSrc != null && failedSrc.size() > 0) {
            listTried.addAll(failedSrc);
        }
        // Duplicates are removed through a HashSet, so the original order is not kept. Example:
        // cached ["a"] plus tried ["a","b"] gives two entries in arbitrary order.
        Set<String> set = new HashSet<>(listTried);
        listTried = new LinkedList<>(set);

        if (succSrc != null && succSrc.size() > 0) {
            listSucceed.addAll(succSrc);
        }

        Set<String> set2 = new HashSet<>(listSucceed);
        listSucceed = new LinkedList<>(set2);

        // Only the tried list decides whether anything is sent. When it is empty, the method
        // returns before any cache write, so the stored lists stay as they were.
        if (listTried == null || listTried.size() == 0) {
            PushKitHelper.getLogger().debug("doWakeCount return.listTried is empty");
            return;
        }

        String eggFailedStr = new Gson().toJson(listTried, new TypeToken<List<String>>() {
        }.getType());
        String eggSuccStr = new Gson().toJson(listSucceed, new TypeToken<List<String>>() {
        }.getType());

        // Without a network the merged lists are stored so the next call sends them together with
        // new entries.
        if (!PushKitHelper.isNetworkConnected(context)) {
            PushKitHelper.getLogger().warn("doWakeCount return. no net.");
            PushConfig.getInstance().setToWakeList(eggFailedStr);
            PushConfig.getInstance().setToWakeSuccessList(eggSuccStr);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("pkgs_tried", eggFailedStr);
        params.put("pkgs_success", eggSuccStr);

        String aliases = PushKitHelper.buildAliasJson(PushConfig.getInstance().getUidLong(), PushConfig.getInstance().getImei(), PushConfig.getInstance().getGid());
        if (!TextUtils.isEmpty(aliases)) {
            params.put("aliases", aliases);
        }
        params.put("device_token", deviceToken);
        params.put("channel", String.valueOf(tokenInfo.pushChannel.getPushChannelId()));

        String url = PushConfig.getInstance().getHost() + "stats/waking.json";
        PushKitHelper.getLogger().debug("start to upload wake: " + params.toString());

        RequestBody body = buildFormBody(params);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = 0;
                try {
                    String res = response.body().string();
                    PushKitHelper.getLogger().debug("wake response=" + res);
                    JSONObject json = new JSONObject(res);
                    // getInt throws when "code" is missing. The catch then leaves code at 0, and
                    // the lists are stored again instead of cleared.
                    code = json.getInt("code");
                } catch (Exception e) {
                    PushKitHelper.getLogger().debug("upload wake2", e);
                }
                //上报成功则清空缓存的唤醒数据，否则保存下来
                String tmpFailed = eggFailedStr;
                String tmpSucc = eggSuccStr;
                if (code == 1) {
                    // Writing "" clears the cached lists after a confirmed upload.
                    tmpFailed = "";
                    tmpSucc = "";
                }
                PushConfig.getInstance().setToWakeList(tmpFailed);
                PushConfig.getInstance().setToWakeSuccessList(tmpSucc);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("upload wake1", e);
                PushConfig.getInstance().setToWakeList(eggFailedStr);
                PushConfig.getInstance().setToWakeSuccessList(eggSuccStr);
            }
        });
    }

    /**
     * 上传TokenInfo到服务器
     *
     * @return boolean value if upload successfully.
     */
    public static boolean uploadToken(TokenInfo tokenInfo) {
        // Blocks the calling thread while it uploads the token with the current aliases and silent
        // flag. On code 1 it saves the token, marks it uploaded, records the bind time, clears the
        // reupload flag and, if aliases were sent, clears the rebind-alias flag. Any other code or
        // an exception sets the reupload flag. A register broadcast is sent either way.
        Context context = MeituPush.getContext();

        Map<String, String> params = new HashMap<String, String>();

        final String deviceToken = tokenInfo.deviceToken;
        final int channelId = tokenInfo.pushChannel.getPushChannelId();

        final long uid = PushConfig.getInstance().getUidLong();
        final String imei = PushConfig.getInstance().getImei();
        final String gid = PushConfig.getInstance().getGid();

        int silent = getSilentFlag(context);
        // The "changed" field is 1 when PushConfig reports the token as changed, otherwise 0.
        int changed = PushConfig.getInstance().isTokenChanged() ? 1 : 0;
        long lastRequestTime = PushConfig.getInstance().getBindTokenLastTime();

        params.put("device_token", tokenInfo.deviceToken);
        params.put("channel", String.valueOf(tokenInfo.pushChannel.getPushChannelId()));
        params.put("silent", String.valueOf(silent));
        params.put("changed", Integer.toString(changed));
        params.put("last_request_time", Long.toString(lastRequestTime));

        String aliases = PushKitHelper.buildAliasJson(uid, imei, gid);
        if (!TextUtils.isEmpty(aliases)) {
            params.put("aliases", aliases);
        }

        String url = PushConfig.getInstance().getHost() + "token/upload.json";
        PushKitHelper.getLogger().debug("start to uploadToken: " + params.toString());

        RequestBody body = buildFormBody(params);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        OkHttpClient taskQueue = PushKitManager.getInstance().getTaskExecutor();

        int code = 0;
        boolean isSucceed = false;
        String appLang = null;
        String country = null;
        try {
            // execute() waits for the response on the current thread. onTokenRequestDone is called
            // right after it returns, or in the catch if it throws.
            Response response = taskQueue.newCall(request).execute();
            PushKitManager.getInstance().onTokenRequestDone();
            String responseBody = null;
            if (response.body() != null) {
                responseBody = response.body().string();
                PushKitHelper.getLogger().debug("upload response = " + responseBody);
            }
            // An empty or absent body leaves code at 0 and counts as a failed bind.
            if (!TextUtils.isEmpty(responseBody)) {
                JSONObject json = new JSONObject(responseBody);
                code = json.optInt("code");
            }
            if (code != 1) {
                PushKitHelper.getLogger().debug("bind token failed ");
                PushConfig.getInstance().setReuploadFlag(true);
            } else {
                PushKitHelper.getLogger().debug("bind token success ");
                long curTimeMs = System.currentTimeMillis();
                PushConfig.getInstance().saveTokenInfo(tokenInfo);
                PushConfig.getInstance().markTokenUploaded();
                PushConfig.getInstance().setBindTokenLastTime(curTimeMs);
                PushConfig.getInstance().setReuploadFlag(false);    //token上传成功，恢复
                // The aliases went up with the token, so a separate alias bind is needed only when
                // none were included.
                if (!TextUtils.isEmpty(aliases)) {
                    PushConfig.getInstance().setReBindAliasFlag(false);
                }
                // Language and country are read from the successful response and passed in the
                // register broadcast. On failure they stay null.
                appLang = CommonParamsInterceptor.getLang(response);
                country = CommonParamsInterceptor.getCountry(response);
                isSucceed = true;
            }

            PushKitHelper.sendRegisterBroadcast(context, isSucceed, tokenInfo.deviceToken, tokenInfo.pushChannel.getPushChannelId(), appLang, country, null);

            // The alias result broadcast is sent only when aliases were actually bound by this
            // upload.
            if (isSucceed && !TextUtils.isEmpty(aliases)) {
                PushKitHelper.sendResultBroadcast(context, true, deviceToken, channelId, uid, imei, gid, null);
            }
        } catch (Throwable e) {
            PushKitHelper.getLogger().debug("uploadToken errors ", e);
            PushKitManager.getInstance().onTokenRequestDone();
            PushConfig.getInstance().setReuploadFlag(true);
            PushKitHelper.sendRegisterBroadcast(context, false, tokenInfo.deviceToken, tokenInfo.pushChannel.getPushChannelId(), appLang, country, e.getMessage());
        }
        return isSucceed;
    }

    /**
     * 合并两个TokenInfo到服务器
     *
     * @return boolean value if upload successfully.
     */
    public static boolean combineToken(TokenInfo tokenInfo, TokenInfo tokenInfoManu) {
        // Blocking variant of uploadToken that binds the SDK token together with a second token,
        // sent as manu_token and manu_channel. It follows the same success and failure rules. On
        // success it saves both token infos and reports both through sendManuRegisterBroadcast.
        // The alias result broadcast carries only the first token and its channel.
        Context context = MeituPush.getContext();

        Map<String, String> params = new HashMap<String, String>();

        final String deviceToken = tokenInfo.deviceToken;
        final int channelId = tokenInfo.pushChannel.getPushChannelId();

        final long uid = PushConfig.getInstance().getUidLong();
        final String imei = PushConfig.getInstance().getImei();
        final String gid = PushConfig.getInstance().getGid();

        int silent = getSilentFlag(context);
        int changed = PushConfig.getInstance().isTokenChanged() ? 1 : 0;
        long lastRequestTime = PushConfig.getInstance().getBindTokenLastTime();

        params.put("device_token", tokenInfo.deviceToken);
        params.put("channel", String.valueOf(tokenInfo.pushChannel.getPushChannelId()));
        params.put("manu_token", tokenInfoManu.deviceToken);
        params.put("manu_channel", String.valueOf(tokenInfoManu.pushChannel.getPushChannelId()));
        params.put("silent", String.valueOf(silent));
        params.put("changed", Integer.toString(changed));
        params.put("last_request_time", Long.toString(lastRequestTime));

        String aliases = PushKitHelper.buildAliasJson(uid, imei, gid);
        if (!TextUtils.isEmpty(aliases)) {
            params.put("aliases", aliases);
        }

        String url = PushConfig.getInstance().getHost() + "token/combine.json";
        PushKitHelper.getLogger().debug("start to combineToken: " + params.toString());

        RequestBody body = buildFormBody(params);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        OkHttpClient taskQueue = PushKitManager.getInstance().getTaskExecutor();

        boolean isSucceed = false;
        String country = null;
        String appLang = null;
        try {
            Response response = taskQueue.newCall(request).execute();
            PushKitManager.getInstance().onTokenRequestDone();
            String responseBody = null;
            if (response.body() != null) {
                responseBody = response.body().string();
                PushKitHelper.getLogger().debug("combine response = " + responseBody);
            }
            int code = 0;
            if (!TextUtils.isEmpty(responseBody)) {
                JSONObject json = new JSONObject(responseBody);
                code = json.optInt("code");
            }
            if (code != 1) {
                PushKitHelper.getLogger().debug("bind token failed ");
                PushConfig.getInstance().setReuploadFlag(true);
            } else {
                PushKitHelper.getLogger().debug("combine token success ");
                long curTimeMs = System.currentTimeMillis();
                PushConfig.getInstance().saveTokenInfo(tokenInfo);
                // Both token infos are persisted so each channel's stored token matches what the
                // server combined.
                PushConfig.getInstance().saveTokenInfo(tokenInfoManu);
                PushConfig.getInstance().markTokenUploaded();
                PushConfig.getInstance().setBindTokenLastTime(curTimeMs);
                PushConfig.getInstance().setReuploadFlag(false);    //token上传成功，恢复
                if (!TextUtils.isEmpty(aliases)) {
                    PushConfig.getInstance().setReBindAliasFlag(false);
                }
                appLang = CommonParamsInterceptor.getLang(response);
                country = CommonParamsInterceptor.getCountry(response);
                isSucceed = true;
            }

            PushKitHelper.sendManuRegisterBroadcast(context, isSucceed, tokenInfo.deviceToken, tokenInfo.pushChannel.getPushChannelId(),
                    tokenInfoManu.deviceToken, tokenInfoManu.pushChannel.getPushChannelId(), appLang, country, null);

            if (isSucceed && !TextUtils.isEmpty(aliases)) {
                PushKitHelper.sendResultBroadcast(context, true, deviceToken, channelId, uid, imei, gid, null);
            }
        } catch (Throwable e) {
            PushKitHelper.getLogger().debug("combindToken errors ", e);
            PushKitManager.getInstance().onTokenRequestDone();
            PushConfig.getInstance().setReuploadFlag(true);
            PushKitHelper.sendManuRegisterBroadcast(context, false, tokenInfo.deviceToken, tokenInfo.pushChannel.getPushChannelId(),
                    tokenInfoManu.deviceToken, tokenInfoManu.pushChannel.getPushChannelId(), appLang, country, e.getMessage());
        }
        return isSucceed;
    }

    /**
     * 绑定推送注册 ID 及用户 imei 和 uid
     */
    public static void bindAliases() {
        // Binds the current uid, IMEI and gid aliases to the registered token, but only while the
        // rebind-alias flag is set. An isCombine() of -1 aborts. A value of 1 sends the SDK token
        // plus the combined token, a value of 0 sends the single token, and any other value sends
        // the request with no token fields.
        final Context context = MeituPush.getContext();

        final boolean isRebindAliases = PushConfig.getInstance().isReBindAliasFlag();
        PushKitHelper.getLogger().debug("checkNeedBindAlias--> isRebind=" + isRebindAliases);
        if (!isRebindAliases) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        String deviceToken = null;
        int channel = 0;

        //兼容逻辑：当准备重新绑定Aliases，检查是否合并状态
        int combine = MeituPush.isCombine();
        if (combine == -1) {
            return;
        } else if (combine == 1) {
            //combine. to bind aliases with token and manuToken
            TokenInfo tiSdk = PushConfig.getInstance().getTokenInfoOf(PushChannel.MT_PUSH);
            TokenInfo tiManu = PushConfig.getInstance().getCombineTokenInfo();
            // A missing token info is only logged; the request still goes out without those
            // fields. The broadcasts then carry a null token and channel 0.
            if (tiManu != null) {
                params.put("manu_token", tiManu.deviceToken);
                params.put("manu_channel", Integer.toString(tiManu.pushChannel.getPushChannelId()));
            } else {
                PushKitHelper.getLogger().debug("combine bindAlias. tokenInfoManu is null.");
            }
            if (tiSdk != null) {
                deviceToken = tiSdk.deviceToken;
                channel = tiSdk.pushChannel.getPushChannelId();
                params.put("device_token", deviceToken);
                params.put("channel", Integer.toString(channel));
            } else {
                PushKitHelper.getLogger().debug("combine bindAlias. tokenInfo is null.");
            }
        } else if (combine == 0) {
            // single token to bind aliases
            TokenInfo tokenInfo = PushConfig.getInstance().getSingleTokenInfo();
            if (tokenInfo != null) {
                deviceToken = tokenInfo.deviceToken;
                channel = tokenInfo.pushChannel.getPushChannelId();
                params.put("device_token", deviceToken);
                params.put("channel", Integer.toString(channel));
            } else {
                PushKitHelper.getLogger().debug("single. tokenInfo is null.");
            }

        }

        final String imei = PushConfig.getInstance().getImei();
        final long uid = PushConfig.getInstance().getUidLong();
        final String gid = PushConfig.getInstance().getGid();

        int silent = getSilentFlag(context);

        String aliases = PushKitHelper.buildAliasJson(uid, imei, gid);
        if (!TextUtils.isEmpty(aliases)) {
            params.put("aliases", aliases);
        }
        params.put("silent", String.valueOf(silent));
        String url = PushConfig.getInstance().getHost() + "alias/bind.json";

        PushKitHelper.getLogger().debug("start to bindAliases channel=" + params.toString());

        RequestBody body = buildFormBody(params);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // deviceToken and channel are reassigned above, so final copies are needed for the
        // anonymous callback.
        final String deviceToken2 = deviceToken;
        final int channelId2 = channel;
        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("bind aliases errors ", e);

                // A failure leaves the flag set, so the next bindAliases call retries.
                PushConfig.getInstance().setReBindAliasFlag(true);
                PushKitHelper.sendResultBroadcast(context, false, deviceToken2, channelId2, uid, imei, gid, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = 0;
                String errorMsg = null;
                try {
                    String body = response.body().string();
                    PushKitHelper.getLogger().debug("bind aliases response = " + body);
                    JSONObject json = new JSONObject(body);
                    code = json.optInt("code");
                } catch (Exception e) {
                    PushKitHelper.getLogger().debug("bind aliases Exception", e);
                    errorMsg = e.getMessage();
                }
                // Code stays 0 when the body cannot be parsed. Only an explicit 1 clears the flag;
                // anything else sets it again.
                boolean isSucceed = code == 1;
                if (isSucceed) {
                    PushKitHelper.getLogger().debug("bind uid success ");
                    PushConfig.getInstance().setReBindAliasFlag(false);
                } else {
                    PushKitHelper.getLogger().debug("bind aliases failed ");
                    PushConfig.getInstance().setReBindAliasFlag(true);
                }
                PushKitHelper.sendResultBroadcast(context, isSucceed, deviceToken2, channelId2, uid, imei, gid, errorMsg);
            }
        });
    }

    /**
     * Appends sourcePkg to the cached been-woken list, removes duplicates, and uploads the result.
     * The list from getBeenWakeList is modified with add, so it must be non-null and modifiable.
     * The cache is cleared on code 1 and rewritten with the merged list otherwise, so failed
     * reports accumulate.
     */
    public static void uploadBeenWakeCount(final String sourcePkg) {
        TokenInfo tokenInfo = MeituPush.getTokenInfo();

        if (tokenInfo == null) {
            return;
        }

        final Context context = MeituPush.getContext();

        List<String> succSrc = PushConfig.getInstance().getBeenWakeList();

        succSrc.add(sourcePkg);

        Set<String> set2 = new HashSet<>(succSrc);
        succSrc = new LinkedList<>(set2);

        if (succSrc == null || succSrc.size() == 0) {
            PushKitHelper.getLogger().debug("doBeenWakeCount return. list is empty");
            return;
        }

        // beenWakeJson is final because both callbacks read it to decide what to store.
        final String beenWakeJson = new Gson().toJson(succSrc, new TypeToken<List<String>>() {
        }.getType());

        Map<String, String> params = new HashMap<String, String>();

        if (succSrc.size() > 0) {
            params.put("pkgs_success", beenWakeJson);
        }

        String aliases = PushKitHelper.buildAliasJson(PushConfig.getInstance().getUidLong(), PushConfig.getInstance().getImei(), PushConfig.getInstance().getGid());
        if (!TextUtils.isEmpty(aliases)) {
            params.put("aliases", aliases);
        }
        params.put("device_token", tokenInfo.deviceToken);
        params.put("channel", String.valueOf(tokenInfo.pushChannel.getPushChannelId()));

        String url = PushConfig.getInstance().getHost() + "stats/waked.json";
        PushKitHelper.getLogger().debug("start to upload beenWake: " + params.toString());

        RequestBody body = buildFormBody(params);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        PushKitManager.getInstance().getTaskExecutor().newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = 0;
                try {
                    String res = response.body().string();
                    PushKitHelper.getLogger().debug("beenWake response=" + res);
                    JSONObject json = new JSONObject(res);
                    code = json.optInt("code");
                } catch (Exception e) {
                    PushKitHelper.getLogger().debug("upload beenWake2", e);
                }
                String tmpSucc = beenWakeJson;
                // On success the cache is cleared. When the serialized list contains this app's
                // package name, the current time is recorded as the self-wake time.
                if (code == 1) {
                    tmpSucc = "";
                    String pkgName = PushKitManager.getAppContext().getPackageName();
                    if (beenWakeJson.contains(pkgName)) {
                        PushConfig.getInstance().setSelfWakeTime(System.currentTimeMillis());
                    }
                }
                PushConfig.getInstance().setBeenWakeList(tmpSucc);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                PushKitHelper.getLogger().debug("upload beenWake1", e);
                // A network failure stores the merged list so it is sent again with the next wake
                // report.
                PushConfig.getInstance().setBeenWakeList(beenWakeJson);
            }
        });
    }

    /**
     * 向服务器请求推送通道策略，成功时更新本地配置
     *
     * @return true if the strategy was applied. false otherwise.
     */
    public static boolean requestStrategy() {
        // Blocking call that asks the server which push channel to use and applies the answer. The
        // request carries the token, the client channel list and per-channel capability fields. On
        // code 1 it updates the host and switches channels to combined or single mode. It then
        // refreshes the app monitor's package map and schedules wake tasks. It returns true only
        // in that case.
        Context context = MeituPush.getContext();
        Map<String, String> params = new HashMap<>();
        TokenInfo tokenInfo = MeituPush.getTokenInfo();
        if (tokenInfo == null) {
            // When no current token exists, the token stored under "key_token_info" is used
            // instead. If that is also null, the request carries no token fields.
            tokenInfo = PushConfig.getInstance().readTokenInfo("key_token_info");
        }
        if (tokenInfo != null) {
            params.put("device_token", tokenInfo.deviceToken);
            params.put("channel", String.valueOf(tokenInfo.pushChannel.getPushChannelId()));
        }

        int emuiApiLevel = PushDeviceUtils.getEmuiApiLevel(context);
        int hwidVersion = PushDeviceUtils.getHuaweiIdVersionCode(context);
        int miuiApiLevel = PushDeviceUtils.getXiaomiServiceVersionCode(context);
        String client_channels = PushConfig.getInstance().getChannelArray();
        params.put("client_channels", client_channels);

        // Each capability field is added only when that channel's id, as a decimal string, appears
        // as a substring of client_channels.
        if (client_channels.contains(Integer.toString(PushChannel.OPPO.getPushChannelId()))) {
            int support_opush = PushDeviceUtils.isColorOsPushSupported(context) ? 1 : 0;
            params.put("support_opush", Integer.toString(support_opush));
        }
        if (client_channels.contains(Integer.toString(PushChannel.VIVO.getPushChannelId()))) {
            int support_vpush = PushDeviceUtils.isVivoPushEnabled(context) ? 1 : 0;
            params.put("support_vpush", Integer.toString(support_vpush));
        }
        if (client_channels.contains(Integer.toString(PushChannel.MEI_ZU.getPushChannelId()))) {
            String flyme = PushDeviceUtils.getFlymeVersion(context);
            if (!TextUtils.isEmpty(flyme)) {
                params.put("flyme", "" + flyme);
            }
        }
        if (client_channels.contains(Integer.toString(PushChannel.FCM.getPushChannelId()))) {
            int hasGms = PushKitHelper.isGmsInstalled(context);
            params.put("has_gms", Integer.toString(hasGms));
        }

        if (client_channels.contains(Integer.toString(PushChannel.XIAO_MI.getPushChannelId()))) {
            // Version fields are sent only when positive, so the server sees no value instead of
            // 0.
            if (miuiApiLevel > 0) {
                params.put("xmsf_version", "" + miuiApiLevel);
            }
        }

        if (client_channels.contains(Integer.toString(PushChannel.HUA_WEI.getPushChannelId()))) {
            if (emuiApiLevel > 0) {
                params.put("emui_api_level", "" + emuiApiLevel);
            }
            if (hwidVersion > 0) {
                params.put("hwid_version", "" + hwidVersion);
            }
        }

        //支持的唤醒类型
        boolean disableWakeNet = PushConfig.getInstance().isNoWake(2);
        boolean disableWakeMan = PushConfig.getInstance().isNoWake(1);
        StringBuilder supportWake = new StringBuilder("[");
        // Worked cases: neither type disabled gives "[1,2]"; only type 2 disabled gives "[1]";
        // only type 1 disabled gives "[2]"; both disabled give "[]", which is then not sent.
        supportWake.append(disableWakeMan ? "" : Integer.toString(1)).append(disableWakeMan || disableWakeNet ? "" : ",").append(disableWakeNet ? "" : Integer.toString(2)).append("]");
        if (!disableWakeMan || !disableWakeNet) {
            //两种唤醒都被禁用时不上传该参数
            params.put("support_wake", supportWake.toString());
        }

        PushKitHelper.getLogger().debug("reqStrategy Param=" + params.toString());

        String appId = PushKitHelper.getAppIdPrefix(context);

        // The strategy URL is built from getBaseUrl rather than getHost, because the response
        // below may replace the host.
        String url = PushConfig.getInstance().getBaseUrl() + appId + "/push/strategy/channel.json";

        RequestBody body = buildFormBody(params);
        Request request = new Request.Builder().url(url).post(body).build();

        OkHttpClient taskQueue = PushKitManager.getInstance().getTaskExecutor();
        String res = null;
        try {
            Response response = taskQueue.newCall(request).execute();
            PushChannel channel = PushChannel.NONE;
            res = response.body().string();
            // An empty body makes Gson return null. Reading bean.code then throws into the catch,
            // and the method returns false.
            StrategyBean bean = new Gson().fromJson(res, StrategyBean.class);

            int code = bean.code;
            int channelId = 0;
            if (bean.channels != null && bean.channels.length > 0) {
                // Only the first listed channel is used; with no channels the id stays 0.
                channelId = bean.channels[0];
            }
            boolean combineToken = bean.combine;
            String host = bean.host;
            List<WakeBean> listWake = bean.listWakes;
            // The wake delay is at least 30000 ms. Example: a t_then_wake of 5000 becomes 30000,
            // while 60000 stays 60000.
            long disableWakeT = Math.max(30000L, bean.t_then_wake);

            // The server's wake tasks go through clearExceptionTask with the same type numbers
            // used for support_wake, so locally disabled wake types are filtered.
            if (disableWakeNet) {
                listWake = WakeBean.clearExceptionTask(listWake, 2);
            }
            if (disableWakeMan) {
                listWake = WakeBean.clearExceptionTask(listWake, 1);
            }

            Map<String, String> mapPkg = bean.map;
            if (mapPkg != null) {
                // This app's own package is removed before the map is handed to the app monitor.
                mapPkg.remove(context.getPackageName());
            }
            StringBuilder sb = new StringBuilder("respStrategy    :    ");
            sb.append("code=").append(code).append(" channelId=").append(channelId).append(" combine=").append(combineToken)
                    .append(" host=").append(host).append(" listWake.size=").append(listWake != null && listWake.size() > 0 ? listWake.size() : "")
                    .append(" mapPkg.size=").append(mapPkg != null && mapPkg.size() > 0 ? mapPkg.size() : "");
            PushKitHelper.getLogger().debug(sb.toString());
            if (code == 1) {
                // The host is replaced only by a value URLUtil accepts as a network URL; anything
                // else keeps the current host.
                if (URLUtil.isNetworkUrl(host)) {
                    PushConfig.getInstance().setHost(host);
                }
                channel = PushChannel.getPushChannel(channelId);
                PushChannel channelArray[];
                // In combined mode the SDK's own channel is always first and the server's channel
                // second. Single mode uses only the server's channel.
                if (combineToken) {
                    //服务器要求合并
                    PushConfig.getInstance().setCombineChannel(channelId);
                    channelArray = new PushChannel[2];
                    channelArray[0] = PushChannel.MT_PUSH;
                    channelArray[1] = channel;
                } else {
                    PushConfig.getInstance().setSingleChannel(channelId);
                    channelArray = new PushChannel[1];
                    channelArray[0] = channel;
                }
                // The channel choice is saved in PushConfig before channels are switched.
                PushKitManager.getInstance().switchChannels(channelArray);
                PushKitManager.getInstance().getAppMonitor().updatePackageMap(mapPkg);
                if (listWake != null && listWake.size() > 0) {
                    PushKitManager.getInstance().getWakeManager().scheduleWake(disableWakeT, listWake);
                }
                return true;
            }
        } catch (Throwable e) {
            // The raw response is logged as a warning so a malformed strategy can be inspected.
            // The result is then false.
            PushKitHelper.getLogger().warn("respStrategy=" + res);
            PushKitHelper.getLogger().debug("respStrategy errors", e);
        }
        return false;
    }
}
