package com.renvozo.webview.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.webview.R;
import com.renvozo.webview.core.CommonWebView;

import java.io.File;
import java.io.InputStream;

/**
 * Helpers of the web view layer. The log methods write only while CommonWebView.isWriteLog().
 */
public class WebUtils {

    private static String sLanguage;

    /* ------------------------------- log ------------------------------- */

    public static void log(String tag, String msg) {
        logD(tag, msg);
    }

    public static void logD(String tag, String msg) {
        if (CommonWebView.isWriteLog()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logE(String tag, String msg) {
        if (CommonWebView.isWriteLog()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void logW(String tag, String msg) {
        if (CommonWebView.isWriteLog()) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void logI(String tag, String msg) {
        if (CommonWebView.isWriteLog()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (CommonWebView.isWriteLog()) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void logDebug(String tag, String msg) {
        logD(tag, msg);
    }

    public static void logError(String tag, String msg) {
        logE(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        logW(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        logI(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logD(tag, msg);
    }

    public static void error(String tag, String msg) {
        logE(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logW(tag, msg);
    }

    public static void info(String tag, String msg) {
        logI(tag, msg);
    }

    /* ------------------------------- app ------------------------------- */

    public static boolean isDebuggable() {
        return (BaseApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * ISO 639-1 code of the current UI language, read from the localized raw resource.
     */
    public static String getLanguage() {
        if (sLanguage == null) {
            String language = null;
            InputStream is = null;
            try {
                is = BaseApplication.getInstance().getResources().openRawResource(R.raw.lang_639_1);
                language = StreamUtils.readToString(is).trim();
            } catch (Exception e) {
                logW("WebUtils", "read language failed: " + e);
            } finally {
                StreamUtils.closeQuietly(is);
            }
            sLanguage = TextUtils.isEmpty(language) ? "en" : language;
        }
        return sLanguage;
    }

    /**
     * Appended to the web core's own agent: app package, version and page language.
     */
    public static String getUserAgentSuffix(Context context, String language) {
        return context.getPackageName() + "/" + AppUtils.getVersionName()
                + " (" + AppUtils.getVersionCode() + ") Language/" + language;
    }

    public static void showToast(final String msg) {
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* ------------------------------- files ------------------------------- */

    /**
     * True when the URL's path ends with ".apk", ignoring query and case.
     */
    public static boolean isApkUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }

    /**
     * Size of a file, or the summed size of every file under a directory.
     */
    public static long getFileLength(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long length = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                length += getFileLength(child);
            }
        }
        return length;
    }

    /**
     * Asks the media scanner to add the file to the gallery.
     */
    public static void scanMediaFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * A photo taken for a file chooser is made visible in the gallery.
     */
    public static void handleCapturedFile(String path) {
        scanMediaFile(path);
    }

    /**
     * A prompt answer carries the script result as text; an undefined or null result comes back
     * empty.
     */
    public static String convertJsResult(String value) {
        if (value == null || "undefined".equals(value) || "null".equals(value)) {
            return "";
        }
        return value;
    }
}
