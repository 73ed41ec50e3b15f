package com.renvozo.library.analytics.sdk.codec.cipher;

import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.util.HexUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 for the upload body: AES/ECB/PKCS5Padding with a random key per upload run; the key
 * travels RSA-encrypted in the packet header.
 */
public final class AesCipher {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AesCipher() {
    }

    /**
     * A new random 128-bit key as 32 hex digits.
     */
    public static String generateKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return HexUtils.encode(key);
    }

    /**
     * Returns null when the key or data is unusable.
     */
    @Nullable
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            SdkLog.error("AesCipher", "Failed encrypt:" + e.getMessage());
            return null;
        }
    }
}
