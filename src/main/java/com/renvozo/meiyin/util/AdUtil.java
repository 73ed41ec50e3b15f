/*
 * Checks a remote endpoint for the newest ad package version, downloads and unzips a newer zip,
 * saves its version and zip URL to preferences, and then tells waiting callbacks on the main
 * thread. pullNewAdIfNeeded sends the version request, and AdVersionCallback compares the answer
 * with the saved version. It either calls pullNewAd or reports the saved version directly.
 * pullNewAd tracks the single download in flight in sPullingAd and queues callbacks by version in
 * sCallbackWrfList. AdZipDownloadCallback drains the entries for its own version once unzipping
 * succeeds.
 */
package com.renvozo.meiyin.util;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.network.CommonHeader;
import com.renvozo.meiyin.network.HttpClientUtil;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdUtil {
    /**
     * Release endpoint of the version check; debug builds use the address below, which
     * getAdVersionApiUrl may rewrite.
     */
    private static final String COMMERCIAL_API_URL_RELEASE = "https://api.data.adhost.example/update/h5_zip/data";

    private static final String COMMERCIAL_API_URL_DEBUG = "http://preapi.data.adhost.example/update/h5_zip/data";

    public static final String COMMERCIAL_MODULE_NAME = "MtxxShare";

    /**
     * Read once when the class initializes, so logging does not follow later changes to the debug
     * flag, while getAdVersionApiUrl asks MeiYin on every call.
     */
    public static final boolean DEG = MeiYin.isDebug();
    public static final String TAG = "AdUtil";

    /**
     * Preferences table and keys that hold the last successfully unzipped version and the URL its
     * zip came from.
     */
    private static final String PREF_TABLE = "ad_config";
    private static final String PREF_KEY_AD_VERSION = "ad_version";
    private static final String PREF_KEY_AD_VERSION_ZIP_URL = "ad_version_zip_url";

    /**
     * Version and URL of the zip download in flight, or null when there is none; pullNewAd sets it
     * and both download callbacks clear it.
     */
    private static Pair<String, String> sPullingAd;
    /**
     * Callbacks waiting for a version, each paired with that version string. They are held weakly
     * so a waiting screen can still be collected; its entry is then dropped without a call. The
     * wrapper synchronizes single calls, but walking the list still needs a lock on the list
     * itself.
     */
    private static final List<Pair<String, WeakReference<AdReadyCallback>>> sCallbackWrfList =
            Collections.synchronizedList(new ArrayList<>(2));



    /**
     * Fields of the version check response: the newest version name and the zip URL to fetch it
     * from.
     */
    static class AdVersion {
        @SerializedName("version")
        String version;

        @SerializedName("url")
        String url;
    }

    /**
     * Compares dot-separated numeric versions part by part and returns -1, 0 or 1. For example,
     * "1.2.10" against "1.10" gives -1 at the second part because 2 < 10, and "1.0" against "1"
     * gives 1 because the shared parts match and the first has more parts. A part that is not a
     * number throws NumberFormatException.
     */
    private static int compareVersionNames(String version1, String version2){
        String[] version1s = version1.split("\\.");
        String[] version2s = version2.split("\\.");
        int[] version1i = new int[version1s.length];
        int[] version2i = new int[version2s.length];
        int index = 0;
        int result = 0;
        while (index < Math.min(version1i.length, version2i.length)) {
            version1i[index] = Integer.valueOf(version1s[index]);
            version2i[index] = Integer.valueOf(version2s[index]);
            if (version1i[index] < version2i[index]) {
                result = -1;
                break;
            }
            if (version1i[index] > version2i[index]) {
                result = 1;
                break;
            }
            index++;
        }
        // Result is still 0 here only when every shared part matched, so the number of parts
        // decides.
        if (result == 0 && version1i.length != version2i.length) {
            if (version1i.length > version2i.length) {
                result = 1;

            } else {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Release builds always get the release address. In debug builds, a null environment keeps the
     * debug address; otherwise its "preapi." prefix becomes the environment followed by "api.", so
     * "beta" yields "betaapi.".
     */
    private static String getAdVersionApiUrl() {
        if (MeiYin.isDebug()) {
            String env = MeiYin.getDebugEnvironment();
            return env == null ? COMMERCIAL_API_URL_DEBUG :
                    COMMERCIAL_API_URL_DEBUG.replace("preapi.", env + "api.");
        } else {
            return COMMERCIAL_API_URL_RELEASE;
        }
    }

    /**
     * Passes null as the default, so null means no package has been saved yet; AdVersionCallback
     * treats that as older than any remote version.
     */
    public static String getLatestVersion() {
        return SpUtils.getString(PREF_TABLE, PREF_KEY_AD_VERSION, null);
    }

    public static String getLatestVersionZipUrl() {
        return SpUtils.getString(PREF_TABLE, PREF_KEY_AD_VERSION_ZIP_URL, null);
    }

    /**
     * Download handler for one ad version. Its constructor queues the caller's callback before the
     * request is sent, so the callback is already waiting when the response arrives.
     */
    private static class AdZipDownloadCallback implements Callback {
        private final String mAdVersion;

        public AdZipDownloadCallback(String adVersion, AdReadyCallback callback) {
            mAdVersion = adVersion;
            if (callback != null) {
                AdUtil.sCallbackWrfList.add(new Pair<>(adVersion, new WeakReference<>(callback)));
            } else {
                TraceLog.d("AdUtil:ad_webview:version", "callback == null");
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Clearing the in-flight marker lets a later pullNewAd start a new download; queued
            // callbacks stay in the list and are never told of the failure.
            sPullingAd = null;
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            FileOutputStream fos = null;
            // Cleared before any file work, so a pullNewAd arriving meanwhile, even for this same
            // version, starts a fresh download instead of joining this one.
            sPullingAd = null;
            String zipPath = SDCardUtil.getWebAdZipPath(mAdVersion);
            File fileZip = new File(zipPath);
            // The parent folders of the zip path may not exist yet; if the file already exists,
            // createNewFile leaves it alone and the stream below overwrites it.
            fileZip.getParentFile().mkdirs();
            fileZip.createNewFile();

            ResponseBody responseBody = response.body();
            if (responseBody != null && response.isSuccessful()) {
                try {
                    fos = new FileOutputStream(zipPath);
                    // The whole body is read into memory and written in one call.
                    fos.write(responseBody.bytes());
                } catch (Exception e) {
                    // On a write error the partial zip is removed, and the callbacks stay queued
                    // without being called.
                    SDCardUtil.deleteDir(fileZip);
                    return;
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
                String rltPath = SDCardUtil.getWebAdUnzipFolder(mAdVersion);
                new File(rltPath).mkdirs();

                if (SDCardUtil.unzipFile(fileZip, rltPath)) {
                    if (DEG) {
                        TraceLog.d(TAG + ":ad_webview:version", "解压广告zip包成功(" + mAdVersion + "), webAdUnzipFolder=" + rltPath);
                    }
                    // Version and zip URL are saved only after unzipping succeeds.
                    SpUtils.putString(PREF_TABLE, PREF_KEY_AD_VERSION, mAdVersion);
                    SpUtils.putString(PREF_TABLE, PREF_KEY_AD_VERSION_ZIP_URL, call.request().url().toString());
                    // With nothing queued, there is no need to post to the main thread.
                    if (sCallbackWrfList == null || sCallbackWrfList.size() == 0) {
                        return;
                    }

                    // 在主线程通知所有等待该版本的回调
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Locking the list keeps other threads from adding or clearing entries
                        // while it is walked by index.
                        synchronized (sCallbackWrfList) {
                            for (int i = 0; i < sCallbackWrfList.size(); i++) {
                                Pair<String, WeakReference<AdReadyCallback>> pair = sCallbackWrfList.get(i);
                                // Only entries queued under this exact version string are notified
                                // and removed; the others stay for a later download of their own
                                // version.
                                if (mAdVersion.equals(pair.first)) {
                                    if (DEG) {
                                        TraceLog.d(TAG + ":ad_webview:version",
                                            "遍历回调命中 index = " + i + ", 拉取版本号 = " + mAdVersion);
                                    }
                                    AdReadyCallback callback = pair.second != null ? pair.second.get() : null;
                                    if (callback != null) {
                                        callback.onSuccess(mAdVersion);
                                    } else {
                                        TraceLog.e(TAG + ":ad_webview:version",  "callback == null");
                                    }
                                    sCallbackWrfList.remove(i);
                                    // Steps the index back because removal shifts the next entry
                                    // into slot i. For example, with matching entries at 0 and 1,
                                    // removing 0 moves the second entry to 0, and i-- makes the
                                    // loop revisit 0.
                                    i--;
                                } else {
                                    if (DEG) {
                                        TraceLog.e(TAG + ":ad_webview:version",
                                            "遍历回调失败 index = " + i + ", 拉取版本号 = " + mAdVersion +
                                                    ", 回调版本号  = " + pair.first);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    if (DEG) {
                        TraceLog.d(TAG + ":ad_webview:version",
                            "解压广告zip包失败(" + mAdVersion + ")，删除解压目录(" + rltPath + ")");
                    }
                    // A failed unzip deletes the unpack folder and leaves the saved version
                    // unchanged; the zip file and the queued callbacks remain.
                    SDCardUtil.deleteDir(new File(rltPath));
                }
            } else {
                // A failed status or missing body closes the response; the empty zip file created
                // above stays, and the callbacks remain queued.
                response.close();
            }
        }
    }

    /**
     * Handles the version check response, and also serves as the parser that maps the response
     * text to an AdVersion with the Gson it is given.
     */
    private static class AdVersionCallback implements ResponseUtil.Parser<AdVersion>, Callback {
        private AdReadyCallback adReadyCallback;

        public AdVersionCallback(AdReadyCallback callback) {
            adReadyCallback = callback;
        }

        /**
         * A failed version check is ignored, and the caller's callback is never called.
         */
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody responseBody = response.body();
            // Without a body there is nothing to compare, and the callback is not called.
            if (responseBody == null) {
                return;
            }

            String responseStr = responseBody.string();
            if (DEG) {
                TraceLog.d(TAG + ":ad_webview:version", "response = " + responseStr);
            }
            ResponseUtil.parseResponse(responseStr, this, new ResponseUtil.Callback<AdVersion>() {
                @Override
                public void onSuccess(AdVersion adVersion) {
                    if (adVersion != null) {
                        final String current = getLatestVersion();
                        // A remote version strictly greater than the saved one, or any remote
                        // version when none is saved, starts a download; an equal or older version
                        // keeps the saved package.
                        if (current == null ||
                                compareVersionNames(current, adVersion.version) < 0) {
                            if (DEG) {
                                TraceLog.d(TAG + ":ad_webview:version",
                                        "有新广告, 线上版本(" + adVersion.version + ") >当前版本(" + (current == null ? "0" : current)
                                                + "), url = " + adVersion.url);
                            }
                            pullNewAd(adVersion.url, adVersion.version, adReadyCallback);
                        } else {
                            if (DEG) {
                                TraceLog.d(TAG + ":ad_webview:version", "没有新包, version = " + current);
                            }
                            if (adReadyCallback != null) {
                                // With no download in flight, the saved version is ready and is
                                // reported at once on this thread.
                                if (sPullingAd == null) {
                                    if (DEG) {
                                        TraceLog.d(TAG + ":ad_webview:version",
                                                "当前没有排队的回调，直接调用回调, version = " + current);
                                    }
                                    adReadyCallback.onSuccess(current);
                                } else {
                                    // While some download is in flight, the callback is queued
                                    // under the saved version. Only a completed download whose
                                    // version equals that string will call it, and pullNewAd
                                    // clears it if it switches to a different download.
                                    sCallbackWrfList.add(
                                            new Pair<>(current, new WeakReference<>(adReadyCallback)));
                                    if (DEG) {
                                        TraceLog.d(TAG + ":ad_webview:version",
                                                "当前有排队的回调，加入队列, size = " + sCallbackWrfList.size()
                                                        + ", version = " + current);
                                    }
                                }
                            } else {
                                TraceLog.d(TAG + ":ad_webview:version", "callback == null");
                            }
                        }
                    }
                }

                // Parse failures are ignored, and the callback is left uncalled.
                @Override
                public void onFail(int code, String message) {

                }
            });
        }

        /**
         * Maps the raw JSON straight onto AdVersion; fields missing from the JSON stay null.
         */
        @Override
        public AdVersion parseResponse(String responseStr, Gson gson) {
            return gson.fromJson(responseStr, AdVersion.class);
        }
    }

    /**
     * Receives the version whose unpacked package is ready: either the saved one when nothing
     * newer exists, or a freshly unzipped one delivered on the main thread.
     */
    public interface AdReadyCallback {
        void onSuccess(String version);
    }

    /**
     * Sends an asynchronous version check and returns at once. The callback may be null; a needed
     * download still runs, but nothing is notified.
     */
    public static void pullNewAdIfNeeded(final AdReadyCallback callback) {
        String url = getAdVersionApiUrl();
        Map<String, String> params = new HashMap<>();
        params.put("platform", "2");
        params.put("key", COMMERCIAL_MODULE_NAME);
        // Sends the host app's version name when it is set, otherwise this app's own version name.
        params.put("appVersion",
                TextUtils.isEmpty(CommonHeader.sHostAppVersionName) ? AppUtils.getVersionName() : CommonHeader.sHostAppVersionName);

        int env = MeiYin.getWebEnvironment();
        // The istest parameter is sent only for a non-zero web environment.
        if (env != 0) {
            params.put("istest", "" + env);
        }
        params.put("sdk_version", MeiYin.SDK_VERSION);
        HttpClientUtil.getInstance().requestGetASync(url, params, new AdVersionCallback(callback));

        if (DEG) {
            TraceLog.v(TAG + ":ad_webview:version", "拉取广告版本，params=" + params);
        }
    }

    /**
     * Starts the zip download for a version, unless the same version and URL are already
     * downloading; in that case the callback just joins the waiting list.
     */
    public static void pullNewAd(String url, String adVersion, AdReadyCallback callback) {
        if (DEG) {
            TraceLog
                .d(TAG + ":ad_webview:version", "pullNewAd() called with: url = [" + url + "], adVersion = [" + adVersion + "], callback = [" + callback + "]");
        }
        // An empty version or URL returns without calling or queuing the callback.
        if (TextUtils.isEmpty(adVersion) || TextUtils.isEmpty(url)) {
            return;
        }

        Pair<String, String> stringPair = new Pair<>(adVersion, url);
        // Pair equality compares both version and URL, so the same version from a different URL
        // counts as a new download.
        if (stringPair.equals(sPullingAd)) {
            if (DEG) {
                TraceLog.d(TAG + ":ad_webview:version", "已经有正在拉取的同版本广告，直接填加到回调里面");
            }
            if (callback != null) {
                sCallbackWrfList.add(new Pair<>(adVersion, new WeakReference<>(callback)));
            }  else {
                TraceLog.d(TAG + ":ad_webview:version", "callback == null");
            }
            return;
        }

        // Switching to a different download drops every queued callback, including those for the
        // old version, and none of them is called.
        if (sPullingAd != null) {
            sCallbackWrfList.clear();
        }
        sPullingAd = stringPair;
        if (DEG) {
            TraceLog.i(TAG + ":ad_webview:version", "拉取广告Zip包 url = [" + url + "], adVersion = [" + adVersion + "]");
        }
        // The handler's constructor adds the callback after the clear above, so this caller's
        // callback is kept.
        HttpClientUtil.getInstance().requestGetASync(url, null, new AdZipDownloadCallback(adVersion, callback));
    }
}
