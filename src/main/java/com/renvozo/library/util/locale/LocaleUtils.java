/*
 * Maps the default Locale to the numeric language codes listed below by testing country and
 * language in a fixed order. It also keeps a static LocaleList and a Thai Locale for callers.
 */
package com.renvozo.library.util.locale;

import android.os.LocaleList;

import java.util.Locale;

public class LocaleUtils {

    /**
     * Static, so one list set through setLocaleList is shared by every caller.
     */
    private static LocaleList localeList;

    // 1 simplified Chinese, 2 traditional Chinese, 3 English (default), 4 Korean, 5 Japanese, 6 Thai
    public static int getLanguageType() {
        return getTypeByLocale(Locale.getDefault());
    }

    private static int getTypeByLocale(Locale locale) {
        if (locale == null || locale.getCountry() == null) {
            return 3;
        }
        // Both codes are upper-cased, so "zh" and "cn" match "ZH" and "CN". Order matters: zh_SG
        // matches no rule and falls to 3, and Thai is recognised only by country TH, so th with
        // any other country also gets 3.
        String country = locale.getCountry().toUpperCase(locale);
        String language = locale.getLanguage().toUpperCase(locale);

        if ("CN".equals(country) && "ZH".equals(language)) {
            return 1;
        }
        if (("TW".equals(country) || "HK".equals(country)) && "ZH".equals(language)) {
            return 2;
        }

        if ("EN".equals(country) || "EN".equals(language)) {
            return 3;
        }

        if ("KR".equals(country) || "KO".equals(language)) {
            return 4;
        }
        if ("JP".equals(country) || "JA".equals(language)) {
            return 5;
        }
        if ("TH".equals(country)) {
            return 6;
        }
        return 3;
    }

    public static final Locale thaiLocale = new Locale("th", "TH", "TH");

    public static void setLocaleList(LocaleList localeList) {
        LocaleUtils.localeList = localeList;
    }
}
