/*
 * Builds random strings, picking each character independently and uniformly from a fixed character
 * table.
 */
package com.renvozo.library.analytics.sdk.util;

import java.util.Random;

public final class RandomStrings {

    /**
     * "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes()
     */
    private static final byte[] ALPHABET = {
            0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37,
            0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66,
            0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E,
            0x6F, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76,
            0x77, 0x78, 0x79, 0x7A, 0x41, 0x42, 0x43, 0x44,
            0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C,
            0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0x53, 0x54,
            0x55, 0x56, 0x57, 0x58, 0x59, 0x5A
    };

    /**
     * 随机字符串
     *
     * @param length 字符串长度
     * @return 随机字符串
     */
    public static String randomString(int length) {
        // Zero or negative lengths give an empty string rather than an exception.
        if (length <= 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        // A new self-seeded Random is made per call, and nextInt(len) always gives an index from 0
        // to len-1.
        final Random random = new Random();
        final int len = ALPHABET.length;
        for (int i = 0; i < length; i++) {
            // Each table byte is cast straight to char, which gives the character listed in the
            // table's comment.
            builder.append((char) ALPHABET[random.nextInt(len)]);
        }
        return builder.toString();
    }

}
