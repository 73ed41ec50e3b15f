/*
 * Fetches values from the native mtdns library, loading it through ReLinker on first use.
 */
package com.renvozo.dns;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

public class MTDNSPodUtil {
    private static int STATE_ENABLED = 1;

    private static int STATE_UNKNOWN = -1;

    private static int STATE_DISABLED = 0;

    /**
     * The load is attempted once: success or failure is cached, so a failed load is never retried
     * and getDnsPodValues then returns null.
     */
    private static int loadState = STATE_UNKNOWN;

    private native static String[] nativeGetDNSPodValue();

    public static String[] getDnsPodValues(Context context) {
        if (ensureLibraryLoaded(context)) {
            return nativeGetDNSPodValue();
        }
        return null;
    }


    private static boolean ensureLibraryLoaded(Context context) {
        if (loadState == STATE_UNKNOWN) {
            try {
                ReLinker.loadLibrary(context,"mtdns");
                loadState = STATE_ENABLED;
            } catch (Throwable ignore) {
                loadState = STATE_DISABLED;
            }
        }
        return loadState == STATE_ENABLED;
    }
}
