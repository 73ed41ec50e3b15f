/*
 * Turns any string into a fixed-form key by hashing its UTF-8 bytes with MD5 and writing the
 * digest as 32 lowercase hex characters. A null input is hashed as "".
 */
package com.renvozo.library.util;

import java.security.MessageDigest;

/**
 * 由字符串（如 URL）生成可作文件名的键：MD5 的十六进制小写串。
 */
public class KeyUtils {

    public static String toKey(String value) {
        if (value == null) {
            value = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255,
                // which is written "ff".
                int v = b & 0xFF;
                // Values below 16 get a leading zero, so 10 becomes "0a" and every byte takes
                // exactly two characters.
                if (v < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the key is the decimal hashCode, which can be negative and is not
            // 32 characters long.
            return String.valueOf(value.hashCode());
        }
    }
}
