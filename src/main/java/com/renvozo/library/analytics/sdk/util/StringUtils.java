/*
 * String helpers for URL query strings, joining with a separator, and comparison that tolerates
 * null. Both query methods use UTF-8 URL encoding, so parsing toQueryString's output gives back
 * the pairs it kept.
 */
package com.renvozo.library.analytics.sdk.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.renvozo.library.analytics.sdk.log.SdkLog;

/**
 * 字符串的处理操作
 *
 */
public final class StringUtils {

    /**
     * 将Map转化成字符串，类似于key1=value1&key2=value2的形式。这里默认都使用了UTF-8进行编码,这里默认编码存在，如果不存在是一个错误
     *
     * @param map Map
     * @return 返回Map的字符串类型，满足格式
     */
    public static String toQueryString(Map<String, String> map){
        StringBuilder sb = new StringBuilder();
        // Pairs follow the map's iteration order, and entries with an empty key or value are
        // dropped, so {a=1, b=""} gives "a=1".
        for (String key : map.keySet()) {
            if(TextUtils.isEmpty(key)){
                continue;
            }
            String value = map.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            // URLEncoder turns "&" into "%26" and "=" into "%3D", so the separators stay
            // unambiguous.
            try {
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                SdkLog.error("StringUtil","This method requires UTF-8 encoding support");
            }
        }

        return sb.toString();
    }

    /**
     * 简单的字符串拼接，规定一个分隔符连接每一个字符串
     *
     * @param args 字符串数组
     * @param ch   分隔符
     * @return 返回每一个字符串拼接在一起，不存在会返回""
     */
    public static String join(String[] args, char ch) {
        String s = "";
        if(args != null) {
            // The capacity is only a sizing hint. A null element is appended as "null", and a null
            // array gives "".
            StringBuilder builder = new StringBuilder(Math.max(16, args.length));
            for(int i = 0; i < args.length; ++i) {
                if(i != 0) {
                    builder.append(ch);
                }

                builder.append(args[i]);
            }
            s=builder.toString();
        }
        return s;
    }

    /**
     * 简单的字符串拼接，规定一个分隔符连接每一个字符串
     *
     * @param args 字符串数组
     * @param s1 分隔符
     * @return 返回每一个字符串拼接在一起，不存在会返回""
     */
    public static String join(String[] args, String s1){
        String s = "";
        if (args != null) {
            StringBuilder builder = new StringBuilder(Math.max(16, (s1.length() + 1) * args.length));
            // A one-character separator is appended as a char, and 0 marks the multi-character
            // case. For example, {"a","b"} with ", " gives "a, b".
            char ch = s1.length() == 1 ? s1.charAt(0) : 0;

            for(int i = 0; i < args.length; ++i) {
                if(i != 0) {
                    if(ch != 0) {
                        builder.append(ch);
                    } else {
                        builder.append(s1);
                    }
                }

                builder.append(args[i]);
            }
            s=builder.toString();
        }
        return s;
    }

    /**
     * 把一个字符串转化成Map的形式，格式满足key1=value1&key2=value2的形式。这里默认都使用了UTF-8进行编码
     *
     * @param qs 字符串
     * @return Map 返回Map，转化失败会返回一个空Map
     */
    public static Map<String, String> parseQueryString(String qs){
        Map<String, String> map = new HashMap<>();

        String[] arr = qs.split("&");
        for (String anArr : arr) {
            // Pieces such as "a=" or "a" split into one element and are skipped; a repeated key
            // keeps its last value.
            String[] ts = anArr.split("=");
            if (ts.length >= 2) {
                try {
                    map.put(URLDecoder.decode(ts[0], "UTF-8"), URLDecoder.decode(ts[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    SdkLog.error("StringUtil","This method requires UTF-8 encoding support");
                }
            }
        }
        return map;
    }

    /**
     * 判断两个字符串是否一致
     *
     * @param realValue   值1
     * @param expectValue 值2
     * @return true 一致
     */
    public static boolean isEqual(@Nullable String realValue, @Nullable String expectValue) {
        // Null and "" count as equal, so isEqual(null, "") is true; otherwise TextUtils.equals
        // compares contents.
        return (TextUtils.isEmpty(realValue) && TextUtils.isEmpty(expectValue))
                || TextUtils.equals(realValue, expectValue);
    }
}
