/*
 * Builds the header map sent with network requests: session identifiers, app and SDK versions,
 * device, network and locale details. Each call returns a fresh mutable HashMap, so callers can
 * add or override entries without affecting other requests.
 */
package com.renvozo.meiyin.network;

import android.os.Build;
import android.text.TextUtils;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.locale.DeviceUtils;
import com.renvozo.library.util.locale.LocaleUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

public class CommonHeader {
    private static final boolean DEG = MeiYin.isDebug();
    private static final String TAG = "CommonHeader";

    /**
     * A non-empty value here replaces AppUtils' version name in the Meiyin-Version header; null or
     * empty falls back to AppUtils.
     */
    public static String sHostAppVersionName;

    /**
     * 获取公共请求头
     *
     */
    public static Map<String, String> getCommonRequestHeader() {
        Map<String, String> requestHeader = new HashMap<>();
        requestHeader.put("Meiyin-Access-Token", MeiYin.getAccessToken());
        requestHeader.put("Meiyin-Client-Id", MeiYin.getClientId());
        requestHeader.put("Meiyin-Version", TextUtils.isEmpty(sHostAppVersionName) ? AppUtils.getVersionName() : sHostAppVersionName);
        requestHeader.put("Meiyin-Sdk-Version", MeiYin.SDK_VERSION);
        requestHeader.put("Meiyin-Os-Type", "android");
        requestHeader.put("Meiyin-Os-Version", Build.VERSION.RELEASE);
        requestHeader.put("Meiyin-Android-Id", DeviceUtils.getDeviceId());
        requestHeader.put("Meiyin-Model", Build.MODEL);
        requestHeader.put("Meiyin-Manufacturer", Build.MANUFACTURER);
        requestHeader.put("Meiyin-Network", NetUtil.getNetworkType());
        requestHeader.put("Meiyin-Carrier", NetUtil.getProvider());
        requestHeader.put("Meiyin-Channel", MeiYin.getChannel());

        // 添加RAM字段
        requestHeader.put("Meiyin-Ram",String.valueOf(DeviceUtil.getRam()));

        // 添加Imei字段
        String imei = DeviceUtils.getImeiValue();
        // Imei and Iccid are always present, with an empty value when unavailable. Gid below is
        // left out entirely when empty.
        if (!TextUtils.isEmpty(imei)) {
            requestHeader.put("Meiyin-Imei", imei);
        } else {
            requestHeader.put("Meiyin-Imei", "");
        }
        // 添加Iccid字段
        String iccid = DeviceUtil.getSimIccId();
        if (!TextUtils.isEmpty(iccid)) {
            requestHeader.put("Meiyin-Iccid", iccid);
        } else {
            requestHeader.put("Meiyin-Iccid", "");
        }

        // 添加Gid字段
        String gid = MeiYin.getGid();
        if (!TextUtils.isEmpty(gid)) {
            requestHeader.put("Meiyin-Gid", gid);
        }

        // 添加Language字段
        String lang = "en";
        int languageType = LocaleUtils.getLanguageType();
        // Only codes 1, 2, 4 and 5 map to tags; any other value, including 3, keeps the default
        // "en".
        switch (languageType) {
            case 1:
                lang = "zh-Hans";
                break;
            case 2:
                lang = "zh-Hant";
                break;
            case 4:
                lang = "ko";
                break;
            case 5:
                lang = "ja";
                break;
        }
        requestHeader.put("Meiyin-Language", lang);

        MeiYin.addEntranceParamIfNeeded(requestHeader,"Meiyin-Entrance");

        return requestHeader;
    }
}
