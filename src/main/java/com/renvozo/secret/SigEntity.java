/*
 * Builds a signature stamped with the current time in milliseconds as sigTime and the fixed
 * version. sig comes from the native method over the path, the parameter values, the app id and
 * that same sigTime, so the sigTime sent with a request must be this one. If the native method is
 * not linked yet, the library is loaded through the base class and the call is tried once more. A
 * second UnsatisfiedLinkError propagates to the caller.
 */
package com.renvozo.secret;

import android.content.Context;

/**
 * Request signature: {@code sig} over the request path, its parameter values, the app id and
 * {@code sigTime}, computed by the mtcrypt library.
 */
public class SigEntity extends NativeBaseClass {

    public static final String SIG_VERSION = "1.3";

    public String sig;
    public String sigTime;
    public String sigVersion;

    private static native String nativeGeneratorSig(String path, String[] params, String appId, String sigTime);

    public static SigEntity generatorSig(String path, String[] params, String appId, Context context) {
        // Only the first non-null context is recorded; later ones are ignored.
        MTCryptConfig.init(context);
        return generatorSig(path, params, appId);
    }

    public static SigEntity generatorSig(String path, String[] params, String appId) {
        SigEntity entity = new SigEntity();
        entity.sigTime = String.valueOf(System.currentTimeMillis());
        entity.sigVersion = SIG_VERSION;
        // Null params are passed to native code as an empty array.
        String[] values = params == null ? new String[0] : params;
        try {
            entity.sig = nativeGeneratorSig(path, values, appId, entity.sigTime);
        } catch (UnsatisfiedLinkError e) {
            loadSecretLibrary();
            entity.sig = nativeGeneratorSig(path, values, appId, entity.sigTime);
        }
        return entity;
    }
}
