/*
 * Intercepts DNS lookups at two levels, a Java-side hook and native hooks placed in loaded shared
 * libraries, and records what succeeded in a shared InjectResult. start runs performInjection
 * while nothing is injected. That installs the Java hook, can hook library loading, and injects
 * the WebView libraries and configured extra libraries, recording their names as allowed. Later,
 * injectLibrary takes a loaded library path and injects it only if its name is allowed. stop
 * disables the Java cache and stops native injection, and sets a flag so the next start re-applies
 * the hooks instead of injecting again.
 */
package com.renvozo.fastdns.hook;

import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsConfig;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.CollectionUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

/**
 * dns hook 控制者
 *
 */
public class DnsHookController {

    // 对 java 的 dns 注入
    private final DnsCacheHook javaInjector;

    // 对 native 的 java/c/c++ 的 dns 注入
    private final NativeDnsInjector nativeInjector;

    // 对 native 的 System.loadLibrary 注入
    private final RuntimeInjector runtimeInjector;

    /**
     * Library names that injectLibrary may inject. performInjection fills it from the WebView list
     * and the configured extra libraries, so any library not named there is refused.
     */
    private final HashSet<String> allowedLibraries;

    /**
     * Set once a WebView injection succeeds; injectWebView then returns true without injecting
     * again.
     */
    private volatile boolean webviewInjected = false;
    /**
     * Static so the loadLibrary hook is attempted at most once per process across controllers. It
     * is read and written under the class lock in performInjection.
     */
    private static volatile boolean runtimeHooked = false;

    /**
     * performInjection replaces this whole object, and the inject methods add to it afterwards. It
     * is volatile so getResult on another thread sees the latest object.
     */
    private volatile Fastdns.InjectResult result;

    /**
     * stop sets this to true and start clears it. With a non-empty result it makes start re-apply
     * the hooks instead of injecting afresh, and isReadyToStart requires it to be false.
     */
    private volatile boolean started = false;

    public DnsHookController() {
        javaInjector = new DnsCacheHook();
        nativeInjector = new NativeDnsInjector();
        runtimeInjector = new RuntimeInjector();

        allowedLibraries = new HashSet<>();
        result = new Fastdns.InjectResult();
    }

    /**
     * Returns the part after the last path separator when the text contains .so or apk, and null
     * otherwise. For example, /data/app/x/lib/arm/libfoo.so gives libfoo.so, and a bare libfoo.so
     * is returned as is.
     */
    private String extractLibraryName(String rawLibraryName) {
        if(rawLibraryName != null
                && (rawLibraryName.contains(".so") || rawLibraryName.contains("apk"))) {
            int start = rawLibraryName.lastIndexOf(File.separatorChar);
            if(start == -1) {
                return rawLibraryName;
            }
            return rawLibraryName.substring(start + 1);
        }
        return null;
    }

    /**
     * Takes the apk file name from a path that points into an archive. For example,
     * /system/app/WebView/WebView.apk!/lib/libwebviewchromium.so finds .apk!, walks back to the
     * separator before WebView.apk and returns WebView.apk. Here end + 4 keeps the .apk suffix but
     * drops the !. It returns null if there is no .apk! or no separator before it.
     */
    private String extractApkName(String apkPath) {
        int end = apkPath.lastIndexOf(".apk!");
        if(end != -1) {
            int start = -1;
            for (int i = end; i >= 0; i--) {
                if(apkPath.charAt(i) == File.separatorChar ) {
                    start = i;
                    break;
                }
            }
            if(start != -1) {
                return apkPath.substring(start + 1, end + 4);
            }
        }
        return null;
    }

    /**
     * Refuses names outside allowedLibraries, so only libraries registered by performInjection are
     * hooked. A success is recorded in result.injectedLibraries under the given name.
     */
    private boolean injectAllowedLibrary(Fastdns fastdns, String rawLibraryName) {
        if(!allowedLibraries.contains(rawLibraryName)) {
            Logger.debug("{0} inject is not allowed!!!", rawLibraryName);
            return false;
        }
        boolean inject = nativeInjector.injectLibrary(fastdns, rawLibraryName);
        if(inject) {
            if(result == null) {
                result = new Fastdns.InjectResult();
            }
            result.injectedLibraries.add(rawLibraryName);
        }
        return inject;
    }

    /**
     * Re-applies hooks after a stop, using the recorded outcome. The Java hook is installed again,
     * and the native side is restarted only if some native injection had succeeded. The parameter
     * shadows the field.
     */
    private void applyInjection(Fastdns fastdns, Fastdns.InjectResult result) {
        if(result.javaInjected) {
            javaInjector.installHook(fastdns);
        }
        if(result.webviewInjected || !CollectionUtils.isCollectionEmpty(result.injectedLibraries)) {
            nativeInjector.restart();
        }
    }

    /**
     * True when any of the three channels succeeded; a null result counts as nothing injected.
     */
    private boolean isInjected(Fastdns.InjectResult result) {
        return result != null
                && (result.javaInjected || result.webviewInjected
                || !CollectionUtils.isCollectionEmpty(result.injectedLibraries));
    }

    /**
     * Builds a fresh result instead of touching the field, so start decides when to publish it.
     * Each channel is gated by its config switch and by an API range from SdkVersionChecker. The
     * Java hook counts only if a test lookup afterwards returns the expected address.
     */
    private Fastdns.InjectResult performInjection(Fastdns fastdns, FastdnsConfig config) {

        Logger.info("Dns switch: java[%s] native[%s] webview[%s] libraries[%s]"
                , config.javaEnable
                , config.nativeEnable
                , config.webviewEnable
                , config.extraLibraries);

        Fastdns.InjectResult result = new Fastdns.InjectResult();

        if(config.javaEnable && SdkVersionChecker.isJavaHookSupported()) {

            // installHook runs first, and checkDnsResolution runs only if it returned true, so the
            // lookup test is made after the hook is in place.
            result.javaInjected = javaInjector.installHook(fastdns) && checkDnsResolution();

        } else {
            Logger.warn("Fastdns Java \u529f\u80fd\u53d7\u63a7\u5173\u95ed\u6216\u662f\u4e0d\u652f\u6301\u5f53\u524d Android \u7248\u672c!");
        }

        if(config.nativeEnable && SdkVersionChecker.isDnsHookSupported()) {

            // runtime hook的失败无妨
            if(config.enableLoadLibraryListener) {
                // A failure here is tolerated. The flag is set before hooking, so a failed hook is
                // not retried by later calls or other controllers.
                synchronized (DnsHookController.class) {
                    if (!runtimeHooked && SdkVersionChecker.isLoadLibraryHookSupported()) {
                        runtimeHooked = true;
                        runtimeInjector.hook(fastdns);
                    } else {
                        Logger.debug("There is runtime injected before or current device not allowed!");
                    }
                }
            }

            if(config.webviewEnable) {
                String[] webviewLibraries = WebViewLibraries.getLibraries();
                // The names are added to the allowed set before injecting, so a WebView library
                // loaded later can still be accepted by injectLibrary.
                CollectionUtils.addAll(allowedLibraries, webviewLibraries);
                boolean inject = injectWebView(fastdns);
                result.webviewInjected = inject;
            }
            if(!CollectionUtils.isCollectionEmpty(config.extraLibraries)) {
                // Removes libdns.so from the caller's own configuration set, so that name is never
                // injected or allowed.
                config.extraLibraries.remove("libdns.so");
                String[] strings = config.extraLibraries.toArray(new String[config.extraLibraries.size()]);
                CollectionUtils.addAll(allowedLibraries, strings);

                Logger.debug("Inject extra libraries: %s", Arrays.toString(strings));
                String[] libraries = nativeInjector.injectLibraries(fastdns, strings);

                // Only the names that injectLibraries reports as successful are recorded.
                CollectionUtils.addAll(result.injectedLibraries, libraries);
            }
        } else {
            Logger.warn("Fastdns native \u529f\u80fd\u53d7\u63a7\u5173\u95ed\u6216\u662f\u4e0d\u652f\u6301\u5f53\u524d Android \u7248\u672c!");
        }

        Logger.info("Inject result: %s", String.valueOf(result));

        return result;
    }

    /**
     * Resolves a fixed test hostname and reports success only if the first address returned equals
     * the fixed expected literal. On the main thread no lookup is made and true is returned, since
     * Android forbids network work there. Any exception, or an empty answer, counts as failure.
     */
    private boolean checkDnsResolution() {
        try {
            String hostname = "fastdns.fastdns.fastdns";

            if (Looper.myLooper() == Looper.getMainLooper()) {
                Logger.warn("\u5f53\u524d\u5904\u4e8e\u4e3b\u7ebf\u7a0b\uff0c\u4e0d\u8fdb\u884c InetAddress \u6d4b\u8bd5, \u9ed8\u8ba4\u6210\u529f\u3002");
                return true;
            }

            InetAddress[] addresses = InetAddress.getAllByName(hostname);

            if(addresses != null && addresses.length > 0) {
                return "1.2.3.4".equals(addresses[0].getHostAddress());
            }
        } catch (Throwable exp) {
            Logger.debug(exp);
        }
        Logger.warn("InetAddress lookup test hostname failed\uff01\uff01\uff01");
        return false;
    }

    /**
     * 获取真实的注入结果
     */
    public Fastdns.InjectResult getResult() {
        return result;
    }

    /**
     * 将 fastdns 注入1/2 java途径，2/2 native层的 dns 相关函数中
     *
     */
    public Fastdns.InjectResult start(Fastdns fastdns, FastdnsConfig config) {
        // step 1: 是否已经注入了
        if(isInjected(result) && started) {
            // Injected and stopped earlier: clear the flag and re-apply the recorded hooks rather
            // than injecting again.
            Logger.debug("Inject already started,we restart it.");
            started = false;
            applyInjection(fastdns, result);
            return result;
        }
        // Injection runs only while nothing has been injected; an injected controller that was not
        // stopped returns its current result unchanged.
        if(!isInjected(result) && !started) {
            result = performInjection(fastdns, config);
        }
        return result;
    }

    /**
     * 注入对 {@link android.webkit.WebView} 的复写，注入成功后不再重复执行
     *
     * @param fastdns   store global to dns service components
     * @return          result of inject operation
     */
    public boolean injectWebView(Fastdns fastdns) {
        // Gated by the narrower native range (KitKat to N_MR1), not only the DNS range. Once a
        // WebView library has been injected, the call returns true without retrying.
        if (SdkVersionChecker.isNativeHookSupported() && !webviewInjected) {
                String[] libraries = WebViewLibraries.getLibraries();
                Logger.debug("Inject webview libraries: %s", Arrays.toString(libraries));
                // Stops at the first WebView library name that injects successfully.
                boolean injectResult = nativeInjector.injectAnyLibrary(fastdns, libraries);
                webviewInjected = injectResult;
                if(webviewInjected) {
                    if(result == null) {
                        result = new Fastdns.InjectResult();
                    }
                    result.webviewInjected = webviewInjected;
                }
        }
        return webviewInjected;
    }

    /**
     * Takes the raw path of a loaded library, reduces it to a file name and injects it if allowed.
     * If libwebviewchromium.so fails, the enclosing apk name is tried as a second candidate. On
     * success the raw path is also added to the result, so the set can hold both the short name
     * and the full path.
     */
    public boolean injectLibrary(Fastdns fastdns, String rawLibraryPath) {

        // 1. 提取库名称
        String libraryName = extractLibraryName(rawLibraryPath);

        if(TextUtils.isEmpty(libraryName)) {
            return false;
        }

        // 2. 注入库
        boolean injectResult = injectAllowedLibrary(fastdns, libraryName);

        // 3. 若是webview 的so库，则再次注入外围apk
        if(!injectResult && "libwebviewchromium.so".equalsIgnoreCase(libraryName)) {
            String apkName = extractApkName(rawLibraryPath);
            injectResult = injectAllowedLibrary(fastdns, apkName);
        }

        // 4. 若是注入成功，则送到注入库结果集中
        if(injectResult && result != null) {
            result.injectedLibraries.add(rawLibraryPath);
        }

        return injectResult;
    }

    /**
     * 表示 dns 注入是否已经准备好。
     */
    public boolean isReadyToStart() {
        // Ready means something was injected and stop has not run since the last start.
        return !started && isInjected(result);
    }

    /**
     * Does nothing unless isReadyToStart is true. Otherwise it sets started so the next start
     * re-applies, then disables the Java cache and stops native injection, each only for the
     * channels that succeeded.
     */
    public void stop() {
        if(!isReadyToStart()) {
            Logger.warn("Inject do not start before!!");
            return;
        }
        started = true;
        if(result.javaInjected) {
            javaInjector.disableCache();
        }
        if(result.webviewInjected || !CollectionUtils.isCollectionEmpty(result.injectedLibraries)) {
            nativeInjector.stop();
        }
    }
}
