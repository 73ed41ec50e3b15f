/*
 * Decides whether the device counts as being in a GDPR region by checking a country code against a
 * fixed set. The code is taken from the SIM first, then the network, then the default locale. It
 * is upper-cased before the lookup.
 */
package com.renvozo.library.gdpr;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether the device is in a region under the GDPR (EU / EEA / UK / Switzerland), from the
 * SIM country, then the network country, then the locale.
 */
public class GdprUtils {

    /**
     * ISO two-letter codes in upper case, to match the upper-cased code built by getCountryCode.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    public static boolean isGdprRegion(Context context) {
        // When no country can be found the code is "", which is not in the set, so the result is
        // false.
        return GDPR_COUNTRIES.contains(getCountryCode(context));
    }

    private static String getCountryCode(Context context) {
        String country = null;
        if (context != null) {
            // Any Throwable from the telephony service, such as a SecurityException, is swallowed
            // and the locale fallback is used.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    country = tm.getSimCountryIso();
                    // The network country is used only when the SIM country is null or empty.
                    if (TextUtils.isEmpty(country)) {
                        country = tm.getNetworkCountryIso();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Upper-casing uses Locale.US, so locale-specific case rules (for example Turkish dotted
        // i) do not change the letters.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }
}
