/*
 * Builds the list of WebView library or package names: a fixed set of known names, with the name
 * the running WebView reports moved to the front. That name comes from WebViewFactory's native
 * library paths via reflection, using the PackageInfo variant on API 24 and 25 and the no-argument
 * variant on API 21 to 23; other levels report nothing. getLibraries computes the array on first
 * call and caches it in a static field.
 */
package com.renvozo.fastdns.hook;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.Reflector;

import java.util.Collection;
import java.util.LinkedList;

class WebViewLibraries {

    private static final String[] knownLibraries = {
            "libmttwebview.so",
            "WebViewGoogle.apk",
            "libwebviewchromium.so",
            "libchromium_net.so",
    };

    /**
     * Scans backwards from limit-1 to 0. Returns -1 for null, for a string no longer than limit,
     * or when ch is absent. For "/data/app/x.apk!/lib" with limit 11, the index of ".apk!", it
     * returns 9.
     */
    private static int lastIndexOfChar(String string, char ch, int limit) {
        if (string == null) {
            return -1;
        }
        if (string.length() <= limit) {
            return -1;
        }
        for (int p = limit; --p >= 0; ) {
            if (string.charAt(p) == ch) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Only the first path is used. Inside an apk, the name runs from after the last slash before
     * ".apk!" through ".apk", so "/data/app/x.apk!/lib" gives "x.apk"; otherwise it is the text
     * after the last slash, and a path with no slash gives the empty string.
     */
    private static String extractLibraryName(String[] nativeLibraryPaths) {
        if (nativeLibraryPaths == null || nativeLibraryPaths.length == 0) {
            return "";
        }
        String apkPath = nativeLibraryPaths[0];

        int indexOfApk = apkPath.indexOf(".apk!");
        String libName;
        if (indexOfApk == -1) {
            int lastSeparator = apkPath.lastIndexOf('/');
            if (lastSeparator == -1) {
                return "";
            }
            libName = apkPath.substring(lastSeparator + 1);
        } else {
            int lastSeparator = lastIndexOfChar(apkPath, '/', indexOfApk);
            libName = apkPath.substring(lastSeparator + 1, indexOfApk + 4);
        }
        return libName.trim();
    }

    private static void addLibraries(Collection<String> list, String[] additionalLibraries) {
        if (additionalLibraries == null || list == null)
            return;
        for (String library : additionalLibraries) {
            list.add(library);
        }
    }

    /**
     * Volatile so an array filled on one thread is seen by others calling getLibraries.
     */
    private static volatile String[] cachedLibraries = null;

    public static String[] getLibraries() {
        if (cachedLibraries == null) {
            cachedLibraries = computeLibraries();
        }
        return cachedLibraries;
    }

    /**
     * Removing the found name before addFirst avoids a duplicate: "libwebviewchromium.so" ends up
     * first, followed by the other three known names in their listed order. An unknown name gives
     * five entries.
     */
    public static String[] computeLibraries() {
        LinkedList<String> list = new LinkedList<String>();
        addLibraries(list, knownLibraries);
        final String webviewLibrary = findWebViewLibrary();
        if (webviewLibrary != null && !webviewLibrary.isEmpty()) {
            list.remove(webviewLibrary);
            list.addFirst(webviewLibrary);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Below Lollipop the null array, and above API 25 the empty array, both make
     * extractLibraryName return the empty string, so no name is moved.
     */
    private static String searchNativeLibraryPaths() {
        String[] nativeLibraryPaths;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //API 24
                nativeLibraryPaths = queryNativeLibraryPathsFromPackage();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nativeLibraryPaths = queryNativeLibraryPaths();
                } else {
                    nativeLibraryPaths = null;
                }
            }
        } else {
            nativeLibraryPaths = new String[0];
        }
        String libraryName = extractLibraryName(nativeLibraryPaths);
        Logger.debug("Webview library in memory: %s", String.valueOf(libraryName));
        return libraryName;
    }


    /**
     * Any reflective error is logged and becomes an empty array, which yields an empty name.
     */
    private static String[] queryNativeLibraryPaths() {
        try {
            return (String[])
                    Reflector.forClass("android.webkit.WebViewFactory")
                            .methodFinder("getWebViewNativeLibraryPaths")
                            .withParameterTypes(null).invoke();
        } catch (Throwable th) {
            Logger.error(th);
            return new String[0];
        }
    }

    private static String findWebViewLibrary() {
        return searchNativeLibraryPaths();
    }

    /**
     * Reads the static sPackageInfo from WebViewFactory and passes it to the PackageInfo overload;
     * a null value or any error gives an empty array.
     */
    private static String[] queryNativeLibraryPathsFromPackage() {
        PackageInfo webViewPackage;
        try {
            webViewPackage = (PackageInfo) Reflector.forClass("android.webkit.WebViewFactory")
                    .field("sPackageInfo").getValue();

            if (webViewPackage == null) {
                Logger.debug("Could not find PackageInfo!");
                return new String[0];
            }

            return (String[]) Reflector.forClass("android.webkit.WebViewFactory")
                    .method("getWebViewNativeLibraryPaths", new Class<?>[]{PackageInfo.class})
                    .invoke(webViewPackage);

        } catch (Throwable th) {
            Logger.debug(th);
            return new String[0];
        }
    }
}
