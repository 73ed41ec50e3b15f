/*
 * Fetches a DNS strategy and host lists from a remote service over HTTP, caches them in the
 * "mtfastdns" SharedPreferences and answers DnsStrategy queries from that cache. pullStrategy and
 * pullParseList each call a fetch method that builds query parameters, then a request method that
 * returns the response body or an empty string. The body is parsed into preference keys that
 * getters such as isEnabled, getDnsServices and getExcludeHosts read later. The enable flag comes
 * from a strategy ratio compared with a bucket derived from a locally generated device id. Test
 * mode switches the request host, and setTestMode and loadTestJson pull the host lists only when
 * the flag is on and the app id is non-empty.
 */
package com.renvozo.dns;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.renvozo.fastdns.AppContextHolder;
import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.service.dnspod.DnsPodService;
import com.renvozo.fastdns.service.internal.LocalService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsStrategyManager implements DnsStrategy {
    private final Context context;
    private final SharedPreferences prefs;
    private final String appId;
    /**
     * Set on each saveStrategy to whether the new body differs, ignoring case, from the previously
     * stored one.
     */
    private boolean strategyChanged = false;
    /**
     * Set on each non-empty parse-list response to whether it differs, ignoring case, from the
     * stored "dns_listed" body.
     */
    private boolean listChanged = false;

    public DnsStrategyManager(Context context, String appId) {
        this.appId = appId;
        this.context = context;
        // Every cached value, including the device id and test flag, lives in this one private
        // preferences file.
        this.prefs = context.getSharedPreferences("mtfastdns", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the package lookup throws, so callers must check before reading
     * versionCode.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            Logger.error(e);
        }
        return pi;
    }

    // Buckets the device by the hash of its id to decide whether it falls within the enabled ratio.
    private boolean isInRatio(double ratio) {
        // Ratios of 0 or below, 1 or above, and an empty device id all skip bucketing and fall
        // through to the final check.
        if (ratio > 0 && ratio < 1) {
            String deviceId = getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                // hashCode % 100 lies in -99..99, so v lies in 0.00..0.99; for example a hash of
                // -1234 gives -34 and then 0.34, which is enabled for a ratio of 0.5.
                double v = Math.abs((deviceId.hashCode() % 100) / 100.0);
                Logger.debug("devcieID hashCode: {0}, value: {1}", deviceId.hashCode(), v);
                return v <= ratio;
            }
        }
        // Reached without a bucket: true for ratio 1 or more, false for 0, negatives, or a
        // fractional ratio with no device id.
        return ratio >= 1d;
    }

    private static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Each Build field contributes the last digit of its hash, which can carry a minus sign,
        // so the string length varies.
        String uuid = "35" + (Build.BOARD.hashCode() % 10) + (Build.BRAND.hashCode() % 10) + (Build.CPU_ABI.hashCode() % 10) + (Build.DEVICE.hashCode() % 10) + (Build.DISPLAY.hashCode() % 10) + (Build.HOST.hashCode() % 10) + (Build.ID.hashCode() % 10) + (Build.MANUFACTURER.hashCode() % 10) + (Build.MODEL.hashCode() % 10) + (Build.PRODUCT.hashCode() % 10) + (Build.TAGS.hashCode() % 10) + (Build.TYPE.hashCode() % 10) + (Build.USER.hashCode() % 10) + Build.SERIAL;
        // Hashes of the build string and of ANDROID_ID form the two halves of a UUID, giving 32
        // hex characters once hyphens are removed; a null ANDROID_ID throws here.
        String deviceId = new UUID(uuid.hashCode(), androidId.hashCode()).toString().replace("-", "");
        Logger.debug("deviceId = %s", deviceId);
        return deviceId;
    }

    /**
     * Returns false when the body is not JSON or lacks a "Data" object, which makes pullStrategy
     * turn the enable flag off.
     */
    private boolean saveStrategy(String result) {
        final SharedPreferences.Editor ed = prefs.edit();
        final String oldResult = prefs.getString("dns_strategy", "");
        strategyChanged = !result.equalsIgnoreCase(oldResult);
        // The raw body is stored even if parsing below fails, because the editor is applied in
        // finally.
        ed.putString("dns_strategy", result);
        try {
            JSONObject json = new JSONObject(result);
            JSONObject dataJson = json.getJSONObject("Data");
            // A missing "Ab" ratio defaults to 0, which isInRatio turns into disabled.
            double ratio = dataJson.optDouble("Ab", 0);
            boolean enable = isInRatio(ratio);
            Logger.debug("isDnsEnable: ratio: {0},enable: {1}", ratio, enable);
            ed.putBoolean("dns_ab", enable);
            // Defaults mirror getDnsServices and isOnlyLocalDns: local DNS only, web switch off,
            // TTL 10.
            ed.putString("dns_channels", dataJson.optString("Strategies", "localdns,"));
            ed.putBoolean("dns_webswitch", dataJson.optBoolean("web_switch", false));
            ed.putInt("dns_ttl", dataJson.optInt("Ttl", 10));
        } catch (Throwable e) {
            Logger.debug(e);
            return false;
        } finally {
            // Applying in finally commits whatever was put before a parse failure, together with
            // the raw body.
            ed.apply();
        }
        return true;
    }

    private String getTimeZoneInfo() {
        TimeZone tz = TimeZone.getDefault();
        String tzName = tz.getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH);
        String tzId = tz.getID();
        // Any short name starting with "CST" is replaced by "GMT+08:00" before joining.
        if (!TextUtils.isEmpty(tzName) && tzName.startsWith("CST")) {
            tzName = "GMT+08:00";
        }

        // The result has the form "<short name>-<zone id>".
        return tzName + "-" + tzId;
    }

    private DnsPodService buildDnspodService() {
        String[] dnsPodValues = MTDNSPodUtil.getDnsPodValues(context);
        // Only a two-element array is used; the first element must parse as an integer, otherwise
        // the default constructor is used.
        if (dnsPodValues != null && dnsPodValues.length == 2) {
            try {
                return new DnsPodService(Integer.valueOf(dnsPodValues[0]), dnsPodValues[1]);
            } catch (Throwable e) {
                Logger.warn(e);
            }
        }
        return new DnsPodService();
    }

    /**
     * The id is generated once and cached; if generation throws, an empty string is stored and the
     * next call tries again.
     */
    private String getDeviceId() {
        String imei = prefs.getString("dns_device_id", "");
        if (TextUtils.isEmpty(imei)) {
            try {
                imei = generateDeviceId(context);
            } catch (Throwable ignored) {
            }
            prefs.edit().putString("dns_device_id", imei).apply();
        }
        return imei;
    }

    /**
     * Returns the response body with line breaks dropped, or an empty string on any error or
     * non-200 status.
     */
    protected String requestStrategy(boolean isTest, Map<String, String> params) {
        String result = "";
        HttpURLConnection conn = null;

        String serverHost = isTest ? "http://203.0.113.10:8083" : "https://strategy.example";
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder(serverHost);
            sb.append("/httpdns/strategy");

            // Parameters become "key=value&" pairs with URL-encoded values, and the trailing "&"
            // is removed, e.g. "?app=x&version=y".
            if (params != null && !params.isEmpty()) {
                sb.append("?");
                for (Map.Entry<String, String> param : params.entrySet()) {
                    sb.append(param.getKey() + "=" + URLEncoder.encode(param.getValue(), "utf-8"));
                    sb.append("&");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
            String strategy_url = sb.toString();
            Logger.debug("strategy url : %s", strategy_url);

            URL url = new URL(strategy_url);

            conn = (HttpURLConnection) url.openConnection();
            // Connect timeout is 5 s and read timeout 2 s, in milliseconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(2000);
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            // A non-200 code is turned into an exception so the catch below logs it and result
            // stays empty.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(is));
                StringBuilder body = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    body.append(line);
                }
                result = body.toString();
            } else {
                throw new Exception("Strategy response code != 200");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        } finally {
            // Closing errors are logged and swallowed, so the body already read is still returned.
            try {
                if (br != null) {
                    br.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        return result;
    }

    /**
     * Marks test mode, stores the given strategy without a network call, then pulls the test host
     * lists if that strategy enabled DNS.
     */
    @Override
    public void loadTestJson(String json) {
        if (json != null && !json.isEmpty()) {
            prefs.edit().putBoolean("dns_istest", true).apply();
            saveStrategy(json);
        }
        if (!isEnabled() || TextUtils.isEmpty(this.appId)) {
            Logger.warn("Fastdns disabled or empty appID, We will not request preLoad list!");
        } else {
            pullParseList(true);
        }
    }

    /**
     * The strategy is pulled first so isEnabled reflects the new mode before deciding whether to
     * pull host lists.
     */
    @Override
    public void setTestMode(boolean isTest) {
        prefs.edit().putBoolean("dns_istest", isTest).apply();
        pullStrategy(isTest);
        if (!isEnabled() || TextUtils.isEmpty(this.appId)) {
            Logger.warn("Fastdns disabled or empty appID, We will not request preLoad list!");
        } else {
            pullParseList(isTest);
        }
    }

    @Override
    public boolean isTestMode() {
        return prefs.getBoolean("dns_istest", false);
    }

    /**
     * An empty app id is sent as "common_android"; appVersion is omitted when package info is
     * unavailable.
     */
    protected String fetchStrategy(boolean isTest) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app", TextUtils.isEmpty(appId) ? "common_android" : appId);
        params.put("version", com.renvozo.fastdns.SdkInfo.getVersion());
        params.put("timezone", getTimeZoneInfo());
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("model", Build.MODEL);
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            params.put("appVersion", String.valueOf(packageInfo.versionCode));
        }
        return requestStrategy(isTest, params);
    }

    /**
     * Same request flow as requestStrategy against the parselist path, except parameter values are
     * appended as they are.
     */
    protected String requestParseList(boolean isTest, Map<String, String> params) {
        String result = "";
        HttpURLConnection conn = null;

        String serverHost = isTest ? "http://203.0.113.10:8083" : "https://strategy.example";
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder(serverHost);
            sb.append("/httpdns/parselist");

            if (params != null && !params.isEmpty()) {
                sb.append("?");
                for (Map.Entry<String, String> param : params.entrySet()) {
                    sb.append(param.getKey() + "=" + param.getValue());
                    sb.append("&");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
            String preload_url = sb.toString();
            Logger.debug("listed url : %s", preload_url);

            URL url = new URL(preload_url);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(2000);
            conn.setDoInput(true);
            conn.connect();

            InputStream is = conn.getInputStream();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(is));
                StringBuilder body = new StringBuilder();
                String line = null;
                while ((line = br.readLine()) != null) {
                    body.append(line);
                }
                result = body.toString();
            } else {
                throw new Exception("Strategy response code != 200");
            }
        } catch (Throwable ex) {
            Logger.error(ex);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        return result;
    }

    /**
     * Builds services in the order listed in "dns_channels", e.g. "dnspod,localdns" yields the
     * DnsPod service first; unknown names and empty entries are skipped.
     */
    @Override
    public Fastdns.DnsService[] getDnsServices() {
        String channels = prefs.getString("dns_channels", "localdns,");
        if (TextUtils.isEmpty(channels)) {
            channels = "localdns,";
        }
        LinkedList<Fastdns.DnsService> services = new LinkedList<Fastdns.DnsService>();
        String[] split = channels.split(",");
        for (String key : split) {
            if ("localdns".equalsIgnoreCase(key)) {
                services.add(new LocalService());
            } else if ("dnspod".equalsIgnoreCase(key)) {
                services.add(buildDnspodService());
            }
        }
        // When hijacking is enabled in the debug config, its service is put ahead of all others.
        if (DnsDebugConfig.isHijackEnabled()) {
            Logger.warn("Hijack is opened! We will returned 1.1.1.1 for all hostname!!!");
            services.addFirst(new HijackDnsService());
        }
        return services.toArray(new Fastdns.DnsService[services.size()]);
    }

    /**
     * The app id is sent unchanged, even when empty.
     */
    protected String fetchParseList(boolean isTest) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("app", appId);
        return requestParseList(isTest, params);
    }

    /**
     * Returns the stored whitelist, or a new empty set when none has been saved.
     */
    @Override
    public Set<String> getDirectHosts() {
        return prefs.getStringSet("dns_white", new HashSet<String>());
    }

    /**
     * Returns the stored blacklist, or a new empty set when none has been saved.
     */
    @Override
    public Set<String> getExcludeHosts() {
        return prefs.getStringSet("dns_black", new HashSet<String>());
    }

    /**
     * Returns true only when a non-empty body was fetched and parsed; every other path stores the
     * enable flag as false.
     */
    protected boolean pullStrategy(boolean isTest) {
        // GDPR
        if (com.renvozo.library.gdpr.GdprUtils.isGdprRegion(AppContextHolder.getContext())) {
            Logger.debug("close fastdns because of GDPR!");
            // In a GDPR region no request is made and DNS is disabled.
            prefs.edit().putBoolean("dns_ab", false).apply();
            return false;
        }
        String result = "";
        Logger.debug("start pull strategy from net.");
        result = fetchStrategy(isTest);
        Logger.debug("Strategy response : %s", result);

        if (!TextUtils.isEmpty(result)) {
            if (saveStrategy(result)) {
                return true;
            }
        }

        Logger.debug("Strategy response error, we set ab = false!");
        // An empty body or a parse failure disables DNS rather than keeping an older enable flag.
        prefs.edit().putBoolean("dns_ab", false).apply();
        return false;
    }

    /**
     * Returns the stored preload list, or a new empty set.
     */
    @Override
    public Set<String> getPreInitHosts() {
        return prefs.getStringSet("dns_pre", new HashSet<String>());
    }

    /**
     * Returns false on an empty body or a parse failure; a missing array stores an empty set,
     * replacing the previous list.
     */
    protected boolean pullParseList(boolean isTest) {
        String result = fetchParseList(isTest);
        Logger.debug("Listed response: %s", result);

        if (TextUtils.isEmpty(result)) {
            return false;
        } else {
            listChanged = !result.equalsIgnoreCase(prefs.getString("dns_listed", ""));
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putString("dns_listed", result);
            try {
                JSONObject json = new JSONObject(result);
                JSONObject dataJson = json.getJSONObject("Data");
                JSONArray blacklist = dataJson.optJSONArray("Blacklist");
                HashSet<String> blackSet = new HashSet<String>();
                if (blacklist != null && blacklist.length() > 0) {
                    for (int i = 0; i < blacklist.length(); i++) {
                        // An element that is not a string throws here, ending parsing with false.
                        blackSet.add((String) blacklist.opt(i));
                    }
                }
                ed.putStringSet("dns_black", blackSet);

                JSONArray whitelist = dataJson.optJSONArray("Whitelist");
                HashSet<String> whiteSet = new HashSet<String>();
                if (whitelist != null && whitelist.length() > 0) {
                    for (int i = 0; i < whitelist.length(); i++) {
                        whiteSet.add((String) whitelist.opt(i));
                    }
                }
                ed.putStringSet("dns_white", whiteSet);

                JSONArray preloadList = dataJson.optJSONArray("Preloadlist");
                HashSet<String> preSet = new HashSet<String>();
                if (preloadList != null && preloadList.length() > 0) {
                    for (int i = 0; i < preloadList.length(); i++) {
                        preSet.add((String) preloadList.opt(i));
                    }
                }
                ed.putStringSet("dns_pre", preSet);
            } catch (Throwable e) {
                Logger.debug(e);
                return false;
            } finally {
                // Sets already put before a failure are still committed, along with the raw body.
                ed.apply();
            }
            return true;
        }
    }

    /**
     * Returns the "web_switch" flag from the last saved strategy, false by default.
     */
    @Override
    public boolean isOnlyLocalDns() {
        return prefs.getBoolean("dns_webswitch", false);
    }

    /**
     * False until a strategy pull or test JSON sets it, and forced false by GDPR or failed pulls.
     */
    @Override
    public boolean isEnabled() {
        return prefs.getBoolean("dns_ab", false);
    }

}
