/*
 * Loads the mtcrypt native library when the class is initialized, and exposes the loader so that
 * subclasses can reload it after a link error.
 */
package com.renvozo.secret;

import com.getkeepsafe.relinker.ReLinker;

public class NativeBaseClass {
    static {
        NativeBaseClass.loadSecretLibrary();
    }

    /**
     * Uses ReLinker once MTCryptConfig.sContext is set, otherwise System.loadLibrary.
     */
    public static void loadSecretLibrary() {
        if (MTCryptConfig.sContext != null) {
            ReLinker.loadLibrary(MTCryptConfig.sContext, "mtcrypt");
        } else {
            System.loadLibrary("mtcrypt");
        }
    }
}
