package com.renvozo.secret;

import com.library.loader.LibraryLoader;

public class NativeBaseClass {
    static {
        // Runs once, when this class or a subclass is first initialized.
        NativeBaseClass.loadSecretLibrary();
    }

    /**
     * Uses LibraryLoader once MTCryptConfig.sContext is set, otherwise System.loadLibrary.
     */
    public static void loadSecretLibrary() {
        if (MTCryptConfig.sContext != null) {
            LibraryLoader.loadLibrary(MTCryptConfig.sContext, "mtcrypt");
        } else {
            System.loadLibrary("mtcrypt");
        }
    }
}
