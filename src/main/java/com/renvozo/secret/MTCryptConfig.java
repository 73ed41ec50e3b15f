package com.renvozo.secret;

import android.content.Context;

/**
 * Holds the application context used to load the mtcrypt library.
 */
public class MTCryptConfig {

    public static Context sContext;

    public static void init(Context context) {
        if (context != null && sContext == null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }
}
