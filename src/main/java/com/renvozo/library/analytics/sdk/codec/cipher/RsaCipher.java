package com.renvozo.library.analytics.sdk.codec.cipher;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with a public key given as Base64 of its X.509 encoding (PEM armour lines allowed),
 * RSA/ECB/PKCS1Padding.
 */
public final class RsaCipher {
    private RsaCipher() {
    }

    public static byte[] encryptByPublicKey(String publicKey, byte[] data) throws Exception {
        String base64 = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
