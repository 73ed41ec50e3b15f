/*
 * Holds the push settings as a singleton: most values are read from and written to the
 * mt_push.config preferences, so they survive restarts, while appId and a cached copy of the
 * server address list live in memory. The connection code reads the token, client id and debug
 * flag from here and resets credentials through it after an authentication failure.
 */
package com.renvozo.pushkit.mtpush;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.PreferenceHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * 代表push配置
 */
public class PushConfig {

    private static PushConfig instance = new PushConfig();

    /**
     * Only kept in memory; nothing here persists or reads it.
     */
    private String appId;
    /**
     * In-memory cache of the address list, filled by setIpAddressList or lazily from preferences
     * by getIpAddressList.
     */
    private ArrayList<String> ipAddressList = new ArrayList<>();


    /**
     * Defaults to false; also selects the server URL and whether connect installs the TLS socket
     * factory.
     */
    public boolean isDebug(Context ctx) {
        return PreferenceHelper.getBoolean(ctx, "mt_push.config",
                "key_debug", false);
    }


    public static PushConfig getInstance() {
        return instance;
    }

    public PushConfig setAppId(String appId) {
        this.appId = appId;
        return this;
    }


    public PushConfig setIpAddressIndex(Context context, int index) {
        PreferenceHelper.putInt(context, "mt_push.config",
                "key_cur_ip_address_index_", index);
        return this;
    }

    public int getIpAddressIndex(Context context) {
        return PreferenceHelper.getInt(context, "mt_push.config",
                "key_cur_ip_address_index_", 0);
    }

    public boolean shouldRequestIpAddress(Context context) {
        return PreferenceHelper.getBoolean(context, "mt_push.config",
                "key_request_ip_address_flag_", false);
    }

    public PushConfig setRequestIpAddressFlag(Context context, boolean f) {
        PreferenceHelper.putBoolean(context, "mt_push.config",
                "key_request_ip_address_flag_", f);
        return this;
    }


    /**
     * Picks the test or production base URL by the debug flag.
     */
    public String getServerUrl(Context ctx) {
        if (isDebug(ctx)) {
            return "http://test.push-server.example/";
        } else {
            return "https://push-server.example/";
        }
    }

    public String getClientId(Context context) {
        return PreferenceHelper.getString(context,"mt_push.config","key_client_id_","");
    }


    public void setClientId(Context context,String clientId) {
        PreferenceHelper.putString(context, "mt_push.config", "key_client_id_", clientId);
    }

    public String getToken(Context context) {
        return PreferenceHelper.getString(context, "mt_push.config", "key_token_", "");
    }

    /**
     * Defaults to true, so a fresh install or cleared config asks for a token.
     */
    public boolean shouldRequestToken(Context context) {
        return PreferenceHelper.getBoolean(context, "mt_push.config", "key_request_token_flag_", true);
    }


    public PushConfig setRequestTokenFlag(Context context, boolean f) {
        PreferenceHelper.putBoolean(context, "mt_push.config", "key_request_token_flag_", f);
        return this;
    }


    public void setToken(Context context, String token) {
        PreferenceHelper.putString(context, "mt_push.config", "key_token_", token);
    }

    /**
     * Removes every stored value, including token, client id and address list, but leaves the
     * in-memory list and appId as they are.
     */
    public void clearConfig(Context context) {
        PreferenceHelper.clearPrefs(context, "mt_push.config");
    }

    public PushConfig setDebug(@NonNull Context ctx, boolean b) {
        PreferenceHelper.putBoolean(ctx, "mt_push.config",
                "key_debug", b);
        return this;
    }

    public long getRequestIpAddressTime(Context context) {
        return PreferenceHelper.getLong(context, "mt_push.config",
                "key_request_ip_address_time_", 0L);

    }

    public PushConfig updateRequestIpAddressTime(Context context) {
        // Stores a time 24 to 47 hours from now: nextInt(24) gives 0 to 23 and 24 is added, so for
        // example 5 gives 29 hours, or 104,400,000 ms.
        long next = System.currentTimeMillis() + (new Random().nextInt(24) + 24) * 60 * 60 * 1000;
        PushKitHelper.getLogger().info("mt requestIpAddress next time : " + next);
        PreferenceHelper.putLong(context, "mt_push.config",
                "key_request_ip_address_time_", next);
        return this;
    }

    /**
     * Null or empty lists leave both the cache and the stored string unchanged; otherwise the
     * cache keeps the given list as passed, while the stored string holds the trimmed entries
     * joined by commas, so entries "a " and "b" are saved as a,b.
     */
    public PushConfig setIpAddressList(Context context, ArrayList<String> ipAddressList) {
        if (ipAddressList != null) {
            if (ipAddressList.size() == 0) {
                return this;
            }
            this.ipAddressList = ipAddressList;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ipAddressList.size(); i++) {
                sb.append(ipAddressList.get(i).trim() + ",");
            }
            // The list is non-empty here, so there is always a trailing comma to remove.
            sb.deleteCharAt(sb.length() - 1);
            PreferenceHelper.putString(context, "mt_push.config",
                    "key_ip_address_list", sb.toString());
        }
        return this;
    }

    /**
     * Returns the live cached list, so callers share it and can change it; preferences are read
     * and split on commas only when the cache is empty.
     */
    public ArrayList<String> getIpAddressList(Context context) {
        if (ipAddressList == null) {
            ipAddressList = new ArrayList<>();
        }
        try {
            if (ipAddressList.size() == 0) {
                String savedList = PreferenceHelper.getString(context, "mt_push.config",
                        "key_ip_address_list", "");
                if (!TextUtils.isEmpty(savedList)) {
                    String[] addresses = savedList.split(",");
                    for (int i = 0; i < addresses.length; i++) {
                        ipAddressList.add(addresses[i]);
                    }
                }
            }
        }catch (Exception e){
            PushKitHelper.getLogger().logException(e);
        }
        return ipAddressList;
    }
}
