/*
 * Stores the push SDK's settings and state in one preferences file, reading and writing each value
 * directly on every call with no in-memory copy; the one exception is the pending device tokens,
 * which live only in memory. The combine setting picks between two modes: 0 uses one channel, and
 * 1 uses MT_PUSH plus one extra channel. getActiveChannels, hasValidToken and isChannelActive
 * derive their answers from that setting and the stored channel ids. Many setters raise the
 * reupload and rebind flags when an identity, locale or version value changes, so other code knows
 * the server copy is stale. Tokens pass through setPendingTokenInfo, then saveTokenInfo, and are
 * read back with loadTokenInfo.
 */
package com.renvozo.pushkit;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;
import com.renvozo.pushkit.sdk.info.TokenInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get & set different value by SharedPreference
 */
public class PushConfig {

    /**
     * Fixed once per process when the class loads: nextInt(3600) yields 0..3599, so the value lies
     * between 25200 and 28799.
     */
    private final static int randomOffset = new Random().nextInt(3600) + 25200; //7 hour + [0,1) hour
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one object
     * and its pending-token map.
     */
    private static PushConfig ins = new PushConfig();

    public static PushConfig getInstance() {
        return ins;
    }

    /**
     * The channels required by current combine setting
     *
     * @return null if failed
     */
    public static PushChannel[] getActiveChannels() {
        // Returns null when the combine setting is neither 0 nor 1, including its default of -1
        // before either mode has been set.
        PushChannel ret[] = null;
        int combineSetting = PushConfig.getInstance().getCombine();
        // In combine mode MT_PUSH always comes first. For example, combine=1 with a valid extra id
        // gives [MT_PUSH, extra], and with an invalid extra id it gives [MT_PUSH].
        if (combineSetting == 1) {
            int vnCombineChannel = PushConfig.getInstance().getCombineChannel();
            if (PushChannel.isValid(vnCombineChannel)) {
                PushChannel extra = PushChannel.getPushChannel(vnCombineChannel);
                ret = new PushChannel[2];
                ret[0] = PushChannel.MT_PUSH;
                ret[1] = extra;
            } else {
                ret = new PushChannel[1];
                ret[0] = PushChannel.MT_PUSH;
            }

        } else if (combineSetting == 0) {
            // In single mode an invalid stored id leaves ret null rather than an empty array, so
            // callers must check for null.
            int singleChannelId = PushConfig.getInstance().getSingleChannelId();
            if (PushChannel.isValid(singleChannelId)) {
                PushChannel single = PushChannel.getPushChannel(singleChannelId);
                ret = new PushChannel[1];
                ret[0] = single;
            }
        }
        return ret;
    }

    /**
     * Name of the preferences file that holds every key below; the token keys are built from
     * KEY_TOKEN_INFO plus "_" and the channel id.
     */
    private static final String SDK_SHARE_PREF_NAME = "InnerConfig";
    private static final String KEY_HOST = "key_host";
    private static final String KEY_UID = "key_uid";
    private static final String KEY_UID_LONG = "key_uid_long";
    private static final String KEY_UID_LONG_UN = "key_uid_long_un";
    private static final String KEY_DEVICE_ID = "key_device_id";
    private static final String KEY_SINGLE_CHANNEL = "key_single_channel";
    private static final String KEY_TOKEN_INFO = "key_token_info";
    private static final String KEY_VERSION = "key_version";
    private static final String KEY_COUNTRY = "key_country";
    private static final String KEY_LANG = "key_lang";
    private static final String KEY_APPLANG = "key_app_lang";
    private static final String KEY_FLAVOR = "key_flavor";
    private static final String KEY_DEBUG = "key_debug";
    private static final String KEY_SHOW_LOG = "key_show_log";
    private static final String KEY_OS_VERSION = "key_os_version";
    private static final String KEY_NO_WAKE = "key_NO_wake";
    /**
     * Used as a prefix: the source package name is appended to it, giving one timestamp per
     * package.
     */
    private static final String KEY_LATEST_WAKE = "key_latest_wake_";
    private static final String KEY_COMBINE = "key_combine";
    private static final String KEY_COMBINE_CHANNEL = "key_combine_channel";
    private static final String KEY_REUPLOAD_FLAG = "key_reupload_flag"; //request for uploading new token
    private static final String KEY_RE_BIND_ALIAS_FLAG = "key_re_bind_alias_flag";
    private static final String KEY_GID = "key_gid";
    private static final String KEY_GID_UN = "key_gid_un";
    private static final String KEY_IMEI = "key_imei";
    private static final String KEY_IMEI_UN = "key_imei_un";
    private static final String KEY_BIND_TOKEN_LAST_TIME = "key_bind_token_last_time";
    private static final String KEY_SELF_WAKE_TIME = "key_self_wake_time";
    private static final String KEY_TO_WAKE = "key_to_wake";
    private static final String KEY_TO_WAKE_SUCCESS = "key_to_wake_success";
    private static final String KEY_BEEN_WAKE = "key_been_wake";
    private static final String KEY_MONITOR = "key_monitor";
    private static final String KEY_INSTALL = "key_install";
    private static final String KEY_LIGHT_PUSH = "key_light_push";
    private static final String KEY_SHOW_NEW_NOTIFICATION = "key_show_new_notification";  // the switch of show new notification
    private static final String KEY_USE_HTTPSIG = "key_use_httpSig";
    private static final String CHANNEL_ARRAY = "key_channel_array";
    private static final String KEY_TOKEN_CHANGED = "key_token_changed";

    /**
     * Held only in memory, keyed by push channel id, so it is lost when the process ends. Reads,
     * writes and clearing are synchronized.
     */
    private SparseArray<TokenInfo> pendingTokenInfos = new SparseArray<>();

    private int getSingleChannelId() {
        // Defaults to the NONE channel id, which the PushChannel.isValid checks elsewhere rely on
        // to detect "no single channel set".
        return PreferenceHelper.getInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SINGLE_CHANNEL, PushChannel.NONE.getPushChannelId());
    }

    public int getCombineChannel() {
        return PreferenceHelper.getInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_COMBINE_CHANNEL, PushChannel.NONE.getPushChannelId());
    }

    private String getVersion() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_VERSION, "");
    }

    private String getOsVersion() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_OS_VERSION, "");
    }

    public String getCountry() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_COUNTRY, "");
    }

    public String getLang() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LANG, "");
    }

    public String getAppLang() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_APPLANG, "");
    }

    public String getFlavor() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_FLAVOR, "");
    }

    public boolean isDebug() {
        return PreferenceHelper.getBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_DEBUG, false);
    }

    public void setSelfWakeTime(long time) {
        PreferenceHelper.putLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SELF_WAKE_TIME, time);
    }

    public long getSelfWakeTime() {
        return PreferenceHelper.getLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SELF_WAKE_TIME, 0);
    }

    public void setToWakeList(@NonNull String toWake) {
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TO_WAKE, toWake);
    }

    public List<String> getToWakeList() {
        String temp = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TO_WAKE, "");
        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            // Gson exceptions from malformed stored JSON are not caught here. An empty or missing
            // value returns null rather than an empty list.
            return gson.fromJson(temp, new TypeToken<List<String>>() {
            }.getType());
        }
        return null;
    }

    public void setToWakeSuccessList(@NonNull String toWakeSuccess) {
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TO_WAKE_SUCCESS, toWakeSuccess);
    }

    public List<String> getToWakeSuccessList() {
        String temp = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TO_WAKE_SUCCESS, "");
        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            return gson.fromJson(temp, new TypeToken<List<String>>() {
            }.getType());
        }
        return null;
    }

    public void setBeenWakeList(@NonNull String beenWake) {
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_BEEN_WAKE, beenWake);
    }

    public List<String> getBeenWakeList() {
        String temp = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_BEEN_WAKE, "");
        // Unlike the two lists above, this one never returns null: an empty, missing or JSON-null
        // value becomes a new empty LinkedList, so callers can add to it directly.
        List<String> beenWake = null;
        if (!TextUtils.isEmpty(temp)) {
            Gson gson = new Gson();
            beenWake = gson.fromJson(temp, new TypeToken<List<String>>() {
            }.getType());
        }
        if (beenWake == null) {
            beenWake = new LinkedList<>();
        }
        return beenWake;
    }

    public Map<String, String> getMonitorMap() {
        String temp = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_MONITOR, "");
        Gson gson = new Gson();
        // No empty check here. setMonitorMap stores "" for an empty map, and Gson turns that empty
        // input into null, so callers get null rather than an empty map.
        return gson.fromJson(temp, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public List<String> getInstallList() {
        String temp = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_INSTALL, "");
        Gson gson = new Gson();
        // As with getMonitorMap, the "" stored by setInstallList for an empty list comes back as
        // null.
        return gson.fromJson(temp, new TypeToken<List<String>>() {
        }.getType());
    }

    public void clearLightPushCache() {
        PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LIGHT_PUSH);
    }

    @SuppressWarnings("unchecked")
    public List<Pair<PushInfo, PushChannel>> getLightPushCache() {
        // Returns null only when nothing is stored. A stored but unparsable array gives an empty
        // or partial list instead.
        String temp = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LIGHT_PUSH, "");
        if (TextUtils.isEmpty(temp)) {
            return null;
        }
        final List<Pair<PushInfo, PushChannel>> cache = new LinkedList<>();
        try {
            JSONArray arr = new JSONArray(temp);
            final int arrSize = arr.length();
            for (int i = 0; i < arrSize; ++i) {
                JSONObject obj = arr.getJSONObject(i);
                String payload = obj.optString("payload");
                int cid = obj.optInt("channelId");
                // Entries whose payload does not parse are skipped, so the list can be shorter
                // than the stored array.
                PushInfo pi = PushRequests.parsePushInfo(payload);
                if (pi != null) {
                    PushChannel pc = PushChannel.getPushChannel(cid);
                    cache.add(new Pair(pi, pc));
                }
            }

        } catch (Exception e) {
            PushKitHelper.getLogger().log("get light push cache", e);
        }
        return cache;
    }

    public boolean isUseHttpSig() {
        return PreferenceHelper.getBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_USE_HTTPSIG, false);
    }

    public int getCombine() {
        // -1 means no mode was chosen yet; hasValidToken and getActiveChannels treat it as "no
        // channels".
        return PreferenceHelper.getInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_COMBINE, -1);
    }

    /**
     * Private so the mode changes only through setSingleChannel (mode 0) and setCombineChannel
     * (mode 1), which also store the matching channel id.
     */
    private PushConfig setCombine(int combine) {
        PushKitHelper.getLogger().log("setCombine type=" + combine);
        PreferenceHelper.putInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_COMBINE, combine);
        return this;
    }

    public long getUidLong() {
        // Migrates the older string form on first read. If the long is 0 and KEY_UID holds
        // "12345", 12345 is written to KEY_UID_LONG, the string key is removed, and 12345 is
        // returned.
        long ret = PreferenceHelper.getLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID_LONG, 0);
        if (ret == 0) {
            //从KEY_UID取
            String uid = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID, ""); //之前的Uid存为字符串
            // An empty string returns 0 straight away, before the string key is removed below.
            if (TextUtils.isEmpty(uid)) {
                return ret;
            }
            try {
                long l = Long.parseLong(uid);
                // A stored "0" is not copied over, so the result stays 0 but the string key is
                // still removed below.
                if (l != 0) {
                    PreferenceHelper.putLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID_LONG, l);
                    ret = l;
                }
            } catch (Exception e) {
            } catch (Throwable e) {
                // Any other Throwable still removes the string key before it is rethrown.
                PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID);
                throw e;
            }
        }
        PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID);
        return ret;
    }

    public PushConfig setUid(long uid) {
        // getUidLong runs first so that a uid still held in the older string form is migrated
        // before it is compared.
        long last = getUidLong();
        if (uid == 0) {
            // Setting 0 marks a logout. The previous non-zero uid is kept under KEY_UID_LONG_UN so
            // that getUidLongUn can report it until clearUnboundIds removes it.
            if (last != 0) {
                //记录之前的uid
                PreferenceHelper.putLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID_LONG_UN, last);
            }
        } else {
            // For example, a stored uid of 10 followed by setUid(20) raises both flags, while
            // setUid(10) again raises neither. A change to 0 raises neither flag.
            if (last != uid) {
                //Uid变化
                setReBindAliasFlag(true);
                setReuploadFlag(true);
            }
        }
        // Written in every case, including 0. The string key is removed too so that later reads do
        // not fall back to a stale value.
        PreferenceHelper.putLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID_LONG, uid);
        PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID);
        return this;
    }

    public String getDeviceId() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_DEVICE_ID, "");
    }

    public PushConfig setDeviceId(String deviceId) {
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_DEVICE_ID, deviceId);
        return this;
    }

    public String getHost() {
        String ret = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_HOST, "");
        // Only an http or https URL counts as a configured host. Anything else, including the
        // empty default, falls back to getBaseUrl, which depends on the debug flag.
        if (URLUtil.isNetworkUrl(ret)) {
            if (!ret.endsWith("/")) {
                ret += "/";
            }
        } else {
            ret = getBaseUrl();
        }
        return ret;
    }

    public PushConfig setHost(String host) {
        // Adds a trailing slash so that paths can be appended directly. An empty host is stored as
        // is, and getHost then falls back to the base URL.
        if (!TextUtils.isEmpty(host)) {
            if (!host.endsWith("/")) {
                host += "/";
            }
        }
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_HOST, host);
        return this;
    }

    public String getChannelArray() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, CHANNEL_ARRAY, "");
    }

    public PushConfig setChannelArray(String array) {
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, CHANNEL_ARRAY, array);
        return this;
    }

    public boolean isReuploadFlag() {
        return PreferenceHelper.getBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_REUPLOAD_FLAG, false);
    }

    //重传请求
    public PushConfig setReuploadFlag(boolean b) {
        PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_REUPLOAD_FLAG, b);
        return this;
    }

    public int getShowNewNotification() {
        // Defaults to 1 when the value was never set.
        return PreferenceHelper.getInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SHOW_NEW_NOTIFICATION, 1);
    }

    //设置为新通知，必须重传到服务器
    public boolean setShowNewNotification(int b) {
        // Writes and raises the reupload flag only on an actual change, and returns whether one
        // happened. For example, with nothing stored, setShowNewNotification(1) returns false and
        // writes nothing.
        if (getShowNewNotification() != b) {
            PreferenceHelper.putInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SHOW_NEW_NOTIFICATION, b);
            getInstance().setReuploadFlag(true);
            PushKitHelper.getLogger().log("set show new notification : " + b +" and reupload true.");
            return true;
        }
        return false;
    }

    public boolean isReBindAliasFlag() {
        return PreferenceHelper.getBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_RE_BIND_ALIAS_FLAG, false);
    }

    public PushConfig setReBindAliasFlag(boolean b) {
        PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_RE_BIND_ALIAS_FLAG, b);
        return this;
    }

    public void setLatestWakeTime(String srcPackage, long latestWakeTime) {
        PreferenceHelper.putLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LATEST_WAKE + srcPackage, latestWakeTime);
    }

    public long getLatestWakeTime(String srcPackage) {
        return PreferenceHelper.getLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LATEST_WAKE + srcPackage, 0);
    }

    public PushConfig setBindTokenLastTime(long time) {
        PreferenceHelper.putLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_BIND_TOKEN_LAST_TIME, time);
        return this;
    }

    public long getBindTokenLastTime() {
        return PreferenceHelper.getLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_BIND_TOKEN_LAST_TIME, 0);
    }

    /**
     * gid变化时，reupload标记为true
     */
    public PushConfig setGid(String gid) {
        // Same pattern as setUid: an empty gid saves the previous non-empty one under KEY_GID_UN,
        // and a different non-empty gid raises the rebind and reupload flags.
        String lastGid = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_GID, "");
        if (TextUtils.isEmpty(gid)) {
            if (!TextUtils.isEmpty(lastGid)) {
                //记录之前的gid
                PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_GID_UN, lastGid);
            }
        } else {
            if (lastGid.equals(gid) == false) {
                //gid变化
                setReBindAliasFlag(true);
                setReuploadFlag(true);
            }
        }
        // The new gid is stored in every case, so passing an empty value clears the current gid.
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_GID, gid);
        return this;
    }

    public String getGid() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_GID, "");
    }

    public PushConfig setImei(String imei) {
        // Same pattern as setGid, but the previous value is kept under KEY_IMEI_UN.
        String lastImei = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_IMEI, "");
        if (TextUtils.isEmpty(imei)) {
            if (!TextUtils.isEmpty(lastImei)) {
                //记录之前的Imei
                PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_IMEI_UN, lastImei);
            }
        } else {
            if (lastImei.equals(imei) == false) {
                //Imei变化
                setReBindAliasFlag(true);
                setReuploadFlag(true);
            }
        }
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_IMEI, imei);
        return this;
    }

    public String getImei() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_IMEI, "");
    }

    public String getImeiUn() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_IMEI_UN, "");
    }

    public long getUidLongUn() {
        return PreferenceHelper.getLong(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID_LONG_UN, 0);
    }

    public String getGidUn() {
        return PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_GID_UN, "");
    }

    /**
     * Removes the stored previous gid, uid and imei.
     */
    public void clearUnboundIds() {
        PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_GID_UN);
        PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_UID_LONG_UN);
        PreferenceHelper.removePref(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_IMEI_UN);
    }

    public boolean hasValidToken() {
        // Combine mode needs non-empty tokens on both MT_PUSH and the extra channel. Single mode
        // needs only the single channel's token. Any other mode, such as the -1 default, is false.
        int combine = getCombine();
        switch (combine) {
            case 1: {
                TokenInfo mtToken = getTokenInfoOf(PushChannel.MT_PUSH);
                TokenInfo extraToken = getCombineTokenInfo();
                return mtToken != null && !TextUtils.isEmpty(mtToken.deviceToken)
                        && extraToken != null && !TextUtils.isEmpty(extraToken.deviceToken);
            }
            case 0: {
                TokenInfo single = getSingleTokenInfo();
                return single != null && !TextUtils.isEmpty(single.deviceToken);
            }
        }
        return false;
    }

    public TokenInfo getSingleTokenInfo() {
        // Returns null when the stored single id is invalid, such as the NONE default, or when no
        // token was saved for it.
        int singleChannelId = getSingleChannelId();
        if (PushChannel.isValid(singleChannelId)) {
            return loadTokenInfo(singleChannelId);
        } else {
            return null;
        }
    }

    public TokenInfo getCombineTokenInfo() {
        int combineChannel = getCombineChannel();
        if (PushChannel.isValid(combineChannel)) {
            return loadTokenInfo(combineChannel);
        } else {
            return null;
        }
    }

    public String getBaseUrl() {
        // The debug flag picks the staging host over the production one, which also changes the
        // fallback in getHost.
        if (isDebug()) {
            return "http://staging.service.example/";
        } else {
            return "https://service.example/";
        }
    }

    public TokenInfo loadTokenInfo(int channelId) {
        if (!PushChannel.isValid(channelId)) {
            return null;
        }
        // Stored tokens are keyed by channel, for example channel 3 maps to "key_token_info_3",
        // which matches the key saveTokenInfo builds.
        return readTokenInfo(KEY_TOKEN_INFO + "_" + Integer.toString(channelId));
    }

    public TokenInfo getTokenInfoOf(@NonNull PushChannel pushChannel) {
        // Guarded despite @NonNull, so a null channel returns null instead of throwing.
        if (pushChannel == null) {
            return null;
        }
        return loadTokenInfo(pushChannel.getPushChannelId());
    }

    public PushConfig setSingleChannel(int channelId) {
        PushKitHelper.getLogger().log("set single channel id=" + channelId);
        PreferenceHelper.putInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SINGLE_CHANNEL, channelId);
        // Switches to single mode but does not raise the reupload flag, unlike setCombineChannel.
        getInstance().setCombine(0);
        return this;
    }

    public void setMonitorMap(Map<String, String> monitorMap) {
        String monitor;
        // An empty or null map is stored as "", which getMonitorMap then reads back as null.
        if (monitorMap == null || monitorMap.isEmpty()) {
            monitor = "";
        } else {
            Gson gson = new Gson();
            monitor = gson.toJson(monitorMap);
        }
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_MONITOR, monitor);
    }

    public void setInstallList(List<String> installList) {
        String install;
        if (installList == null || installList.size() == 0) {
            install = "";
        } else {
            Gson gson = new Gson();
            install = gson.toJson(installList);
        }
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_INSTALL, install);
    }

    public void setLightPushCache(List<Pair<PushInfo, PushChannel>> lightPush) {
        // An empty or null list removes the key instead of storing "[]", so getLightPushCache then
        // returns null.
        if (lightPush == null || lightPush.size() == 0) {
            clearLightPushCache();
        } else {
            try {
                JSONArray arr = new JSONArray();
                for (Pair<PushInfo, PushChannel> push : lightPush) {
                    JSONObject obj = new JSONObject();
                    // Only the raw payload and channel id are kept; getLightPushCache rebuilds
                    // each PushInfo from the payload through PushRequests.parsePushInfo.
                    obj.put("payload", push.first.payload);
                    obj.put("channelId", push.second.getPushChannelId());
                    arr.put(obj);
                }
                // Written only after the whole array is built, so a JSONException leaves the
                // previous cache untouched.
                PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LIGHT_PUSH, arr.toString());
            } catch (JSONException e) {
                PushKitHelper.getLogger().log("set light push cache", e);
            }
        }
    }

    public boolean isNoWake(int channelId) {
        // A per-channel flag stored as 1, under "key_NO_wake" followed by the channel id; any
        // other value, including the missing default of 0, reads as false.
        return PreferenceHelper.getInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_NO_WAKE + Integer.toString(channelId), 0) == 1;
    }

    public void markNoWake(int channelId) {
        PreferenceHelper.putInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_NO_WAKE + Integer.toString(channelId), 1);
    }


    public boolean isChannelActive(PushChannel channel) {
        // Matches against both stored channel ids whatever the current mode is, and neither setter
        // clears the other id. For example, after setSingleChannel(5) and then
        // setCombineChannel(7), both 5 and 7 report active. MT_PUSH is always active.
        int pc = channel.getPushChannelId();
        if (pc == getCombineChannel()) {
            return true;
        }
        if (pc == getSingleChannelId()) {
            return true;
        }
        if (pc == PushChannel.MT_PUSH.getPushChannelId()) {
            return true;
        }
        return false;
    }

    public void setUseHttpSig(boolean b) {
        PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_USE_HTTPSIG, b);
    }

    public PushConfig setVersion(String version) {
        String cur = getVersion();
        // Empty values are ignored, and the write and reupload flag happen only when the value
        // differs. setOsVersion, setCountry, setLang and setFlavor follow the same rule.
        if (!TextUtils.isEmpty(version) && !cur.equals(version)) {
            setReuploadFlag(true);
            PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_VERSION, version);
        }
        return this;
    }

    public PushConfig setOsVersion(String osv) {
        String cur = getOsVersion();
        if (!TextUtils.isEmpty(osv) && !cur.equals(osv)) {
            setReuploadFlag(true);
            PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_OS_VERSION, osv);
        }
        return this;
    }

    public PushConfig setCountry(String country) {
        String cur = getCountry();
        if (!TextUtils.isEmpty(country) && !cur.equals(country)) {
            setReuploadFlag(true);
            PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_COUNTRY, country);
        }
        return this;
    }

    public PushConfig setLang(String lang) {
        String cur = getLang();
        if (!TextUtils.isEmpty(lang) && !cur.equals(lang)) {
            setReuploadFlag(true);
            PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_LANG, lang);
        }
        return this;
    }

    public PushConfig setAppLang(String lang) {
        String cur = getAppLang();
        // Unlike the setters around it, this has no empty check, so changing to an empty value
        // also counts as a change and raises the reupload flag.
        if (!cur.equals(lang)) {
            setReuploadFlag(true);
            PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_APPLANG, lang);
        }
        return this;
    }


    public void setShowLog(boolean enable) {
        PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_SHOW_LOG, enable);
    }

    public PushConfig setFlavor(String flavor) {
        String cur = getFlavor();
        if (!TextUtils.isEmpty(flavor) && !cur.equals(flavor)) {
            setReuploadFlag(true);
            PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_FLAVOR, flavor);
        }
        return this;
    }

    public PushConfig setDebug(boolean debug) {
        PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_DEBUG, debug);
        return this;
    }

    /**
     * 设置合并推送的额外通道
     */
    public PushConfig setCombineChannel(int pushChannelId) {
        // The id is always written. The mode switch and reupload flag happen only when the setting
        // was not already combine, so replacing the extra channel while in combine mode raises no
        // reupload.
        PreferenceHelper.putInt(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_COMBINE_CHANNEL, pushChannelId);
        if (getCombine() != 1) {
            getInstance().setCombine(1);
            getInstance().setReuploadFlag(true);
        }
        return this;
    }

    /**
     * True when a token received since the last successful upload differs from the stored one.
     */
    public boolean isTokenChanged() {
        return PreferenceHelper.getBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TOKEN_CHANGED, false);
    }

    public void markTokenUploaded() {
        // Clears only the changed flag; the pending tokens are cleared separately through
        // clearPendingTokenInfo.
        PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TOKEN_CHANGED, false);
    }

    public synchronized TokenInfo getPendingTokenInfo(int pushChannelId) {
        return pendingTokenInfos.get(pushChannelId);
    }

    public synchronized void clearPendingTokenInfo() {
        PushKitHelper.getLogger().log("clearPendingTokenInfo");
        pendingTokenInfos.clear();
    }

    public synchronized boolean setPendingTokenInfo(final TokenInfo tokenInfo) {
        // Rejects a null token, a missing channel, an empty device token or an invalid channel id,
        // and returns false without touching state.
        if (tokenInfo == null || tokenInfo.pushChannel == null || TextUtils.isEmpty(tokenInfo.deviceToken)) {
            return false;
        }
        int key = tokenInfo.pushChannel.getPushChannelId();
        if (!PushChannel.isValid(key)) {
            return false;
        }
        PushKitHelper.getLogger().log("setPendingTokenInfo " + tokenInfo.pushChannel.name());
        // A token that differs from the stored one of its channel is reported as changed with
        // the next upload.
        if (TokenInfo.isDiff(loadTokenInfo(key), tokenInfo)) {
            PreferenceHelper.putBoolean(MeituPush.getContext(), SDK_SHARE_PREF_NAME, KEY_TOKEN_CHANGED, true);
        }
        // Replaces any earlier pending token for the same channel; only the latest one per channel
        // is kept.
        pendingTokenInfos.put(key, tokenInfo);
        return true;
    }

    public void saveTokenInfo(final TokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return;
        }
        if (tokenInfo.pushChannel == null) {
            return;
        }
        // Only null is rejected here, so an empty device token is stored as, for example, "3_",
        // and hasValidToken then treats it as missing.
        if (tokenInfo.deviceToken == null) {
            return;
        }

        int pc = tokenInfo.pushChannel.getPushChannelId();
        if (!PushChannel.isValid(pc)) {
            return;
        }
        String pcStr = Integer.toString(pc);
        String k = KEY_TOKEN_INFO + "_" + pcStr;
        // The value repeats the channel id before the token, for example channel 3 with token
        // "abc" is stored as "3_abc"; readTokenInfo parses it back in that form.
        String v = pcStr + "_" + tokenInfo.deviceToken;
        PreferenceHelper.putString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, k, v);
    }

    public TokenInfo readTokenInfo(String key) {
        String token = PreferenceHelper.getString(MeituPush.getContext(), SDK_SHARE_PREF_NAME, key, "");
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        // Splits at the first underscore only, so a device token that itself contains underscores
        // is kept whole. For example, "3_ab_c" gives channel 3 and token "ab_c".
        int splitIdx = token.indexOf('_');
        String pcStr = token.substring(0, splitIdx);
        String dt = token.substring(splitIdx + 1);

        try {
            // A non-numeric channel prefix is logged and returns null rather than throwing to the
            // caller.
            int pc = Integer.parseInt(pcStr);
            return new TokenInfo(PushChannel.getPushChannel(pc), dt);
        } catch (Exception e) {
            PushKitHelper.getLogger().log("getTokenInfo parse failed ", e);
            return null;
        }
    }

}
