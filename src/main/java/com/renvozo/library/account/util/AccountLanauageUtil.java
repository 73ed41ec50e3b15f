/*
 * Maps the device's default locale to the language tag sent as client_language with account
 * requests.
 */
package com.renvozo.library.account.util;

import java.util.Locale;

/**
 * 账号页面使用的语言。
 */
public class AccountLanauageUtil {
    public static final String SIMPLIFIED_CHINESE = "zh-Hans";
    public static final String TRADITIONAL_CHINESE = "zh-Hant";
    public static final String ENGLISH = "en";

    /** 按系统语言取：简体中文、繁体中文（台湾、香港、澳门或 Hant 脚本），其余为英文 */
    public static String getCurrentLanguage() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) return ENGLISH;
        String country = locale.getCountry();
        // The script is checked first, so zh-Hant counts as traditional in any region. Without a
        // script, zh_TW gives zh-Hant, while zh_CN or bare zh gives zh-Hans.
        if ("Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
            return TRADITIONAL_CHINESE;
        }
        return SIMPLIFIED_CHINESE;
    }
}
