/*
 * Wraps native calls that install DNS hooks into named shared libraries, and remembers which names
 * succeeded so each is injected at most once per instance. injectLibrary is the single path to the
 * native call. injectAnyLibrary loops over it until the first success, injectLibraries tries every
 * name, and stop and restart pass straight to native code. Outside the supported API range, every
 * injection method returns false or an empty array.
 */
package com.renvozo.fastdns.hook;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.CollectionUtils;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * 用于hook native层的dns解析方法
 *
 */
public class NativeDnsInjector {

    private native boolean nativeInjectLibrary(Fastdns fastdns, String library);
    private native void nativeStopInject();
    private native void nativeRestartInject();

    /**
     * Names whose native injection succeeded; a repeated name returns true without calling native
     * code again.
     */
    private HashSet<String> injectedLibraries = new HashSet<>();

    private boolean isSupported() {
        return SdkVersionChecker.isDnsHookSupported();
    }

    public boolean injectLibrary(Fastdns fastdns, String library) {
        if(!isSupported()) {
            return false;
        }
        if(!injectedLibraries.contains(library)) {
            boolean success = nativeInjectLibrary(fastdns, library);
            if(success) {
                injectedLibraries.add(library);
                return true;
            }
        } else {
            Logger.debug("Library[%s] injected before~", library);
            return true;
        }
        return false;
    }

    /**
     * Returns on the first success; for {a, b, c} where b succeeds, c is never tried. Null or
     * empty input gives false.
     */
    public boolean injectAnyLibrary(Fastdns fastdns, String[] libraries) {
        if(!isSupported()) {
            return false;
        }
        if(!CollectionUtils.isArrayEmpty(libraries)) {
            for(String library : libraries) {
                boolean success = injectLibrary(fastdns, library);
                if(success) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries every name and returns those that succeeded, in input order. The array must be
     * non-null, and when nothing succeeds the result is an empty array rather than null.
     */
    public String[] injectLibraries(Fastdns fastdns, String[] libraries) {
        if(!isSupported()) {
            return new String[0];
        }
        LinkedList<String> successes = new LinkedList<String>();
        for(String library : libraries) {
            boolean success = injectLibrary(fastdns, library);
            if(success) {
                successes.add(library);
            }
        }
        if(successes.isEmpty()) {
            return new String[0];
        }
        return successes.toArray(new String[successes.size()]);
    }

    public void stop() {
        nativeStopInject();
    }

    public void restart() {
        nativeRestartInject();
    }
}
