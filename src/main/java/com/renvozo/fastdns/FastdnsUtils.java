package com.renvozo.fastdns;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Fastdns 工具方法
 */
public class FastdnsUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]+$");

    /**
     * True for a literal IPv4 or IPv6 address, false for a domain name.
     */
    public static boolean isIpAddress(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        value = value.trim();
        if (IPV4.matcher(value).matches()) {
            return true;
        }
        return value.indexOf(':') != -1 && IPV6.matcher(value).matches();
    }
}
