/*
 * Asks native code to hook library loading; the outcome is only logged.
 */
package com.renvozo.fastdns.hook;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.log.Logger;

/**
 * 用于hook工程中主动调用 System.loadLibrary(".so")的方式；
 */
public class RuntimeInjector {

    private native boolean nativeHookLoadLibrary(Fastdns fastdns);

    /**
     * Any Throwable, including a missing native method, is logged and swallowed, so a caller
     * cannot tell success from failure.
     */
    public void hook(Fastdns fastdns) {
        try {
            boolean success = nativeHookLoadLibrary(fastdns);
            Logger.debug("Runtime loadLibrary hook result: %s", String.valueOf(success));
        } catch (Throwable exp) {
            Logger.warn(exp);
        }
    }
}
