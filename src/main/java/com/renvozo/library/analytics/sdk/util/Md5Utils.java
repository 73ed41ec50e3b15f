/*
 * Computes MD5 digests of byte arrays, as raw bytes or as text through HexUtils.
 */
package com.renvozo.library.analytics.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * 获取字节的MD5，并转换成字符串表示
     */
    public static String md5Hex(byte[] bytes) {
        final byte[] md5 = md5(bytes);
        // When MD5 is unavailable, md5 returns null and this returns "", which callers such as
        // getAppSignature treat as failure.
        return md5 != null ? HexUtils.encode(md5) : "";
    }

    //---- Low level api

    /**
     * 获取字节的MD5
     */
    public static byte[] md5(byte[] bytes) {
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(bytes);
            return md5Digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
