/*
 * Singleton holding two in-memory bitmap maps keyed by URL: one filled by SkinDownloader as images
 * load, and one filled from SkinPreferences.loadCache. init hands the skin JSON to
 * SkinPreferences.parseJson. clearAll and clearLocal empty the two maps separately, and clearLocal
 * also clears the local state in SkinPreferences.
 */
package com.renvozo.diy.app.skin;

import android.graphics.Bitmap;
import android.support.annotation.MainThread;

import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

import java.util.HashMap;
import java.util.Map;

/**
 * skin管理器
 */
public final class SkinManager {

    private static final boolean debug = Debug.DEG;

    /**
     * Maps a URL to the bitmap SkinDownloader delivered for it; it is emptied only by clearAll.
     */
    private Map<String, Bitmap> cacheBitmaps = new HashMap<>();
    /**
     * Filled only through SkinPreferences.loadCache and emptied by clearLocal.
     */
    private Map<String, Bitmap> localBitmaps = new HashMap<>();

    public static SkinManager getInstance() {
        return SkinManager.SingletonHolder.instance;
    }

    private SkinManager() {
    }

    private static class SingletonHolder {
        private static final SkinManager instance = new SkinManager();
    }

    /**
     * Only delegates parsing to SkinPreferences; this class keeps nothing from the JSON itself.
     */
    @MainThread
    public void init(final String jsonStr) {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] init(): jsonStr = " + jsonStr);
        }

        SkinPreferences.getInstance().parseJson(jsonStr);
    }

    /**
     * Replaces any bitmap already stored for the same URL.
     */
    public void putCacheBitmap(final String url, final Bitmap cacheBitmap) {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] saveCacheBitmap(): key = " + url + ", bitmap" +
                    " = " + cacheBitmap);
        }

        cacheBitmaps.put(url, cacheBitmap);
    }

    /**
     * Returns null until initLocalCache has loaded a bitmap for this URL, or after clearLocal.
     */
    public Bitmap getLocalBitmap(final String url) {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] getLocalBitmap(): url = " + url);
        }
        return localBitmaps.get(url);
    }

    /**
     * Clears both the in-memory map and the local state in SkinPreferences, so the two stay in
     * step.
     */
    public void clearLocal() {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] clearLocal()");
        }
        localBitmaps.clear();
        SkinPreferences.getInstance().clearLocal();
    }

    /**
     * Returns null for a URL not yet delivered by SkinDownloader or emptied by clearAll.
     */
    public Bitmap getCacheBitmap(final String url) {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] getCacheBitmap(): key = " + url);
        }
        return cacheBitmaps.get(url);
    }

    /**
     * Passes the live map so that SkinPreferences fills it in place.
     */
    public void initLocalCache() {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] initLocalCache()");
        }

        SkinPreferences.getInstance().loadCache(localBitmaps);
    }

    /**
     * Empties only the downloaded cache; local bitmaps stay until clearLocal.
     */
    public void clearAll() {
        if (debug) {
            TraceLog.d("SkinManager", "[SkinManager] clearAll(): ");
        }
        cacheBitmaps.clear();
    }

}
