/*
 * Downloads skin images through Glide, at most five at a time, caching each bitmap in SkinManager
 * and writing it as a PNG under the app cache directory. download starts the first five entries
 * and queues the rest in pendingUrls. Every finish, failed or not, goes through onDownloadSuccess,
 * which decrements activeCount and starts one queued entry. When the queue is empty and
 * activeCount reaches zero, a SkinReadyEvent is posted if SkinPreferences reports the skin ready.
 * The singleton's queue and counter are shared by every call.
 */
package com.renvozo.diy.app.skin;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * skin下载器
 */
public final class SkinDownloader {

    private static final boolean debug = Debug.DEG;
    /**
     * Glide keeps no disk copy of its own, so the PNG written by saveBitmap is what persists each
     * image.
     */
    private static final RequestOptions requestOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontAnimate();

    /**
     * Queue of key to URL for images waiting beyond the concurrent limit, refilled by each
     * download call.
     */
    private Map<String, String> pendingUrls = new HashMap<>();

    /**
     * Number of image downloads started and not yet finished.
     */
    private int activeCount;

    public static SkinDownloader getInstance() {
        return SkinDownloader.SingletonHolder.instance;
    }

    private SkinDownloader() {
    }

    /**
     * The holder class is initialised lazily, so the instance is built on the first getInstance
     * call.
     */
    private static class SingletonHolder {
        private static final SkinDownloader instance = new SkinDownloader();
    }

    private void saveBitmap(final Bitmap bitmap, final String url) {
        File file = new File(getLocalPath(url));

        FileOutputStream fout = null;
        // Exceptions are printed and the partial file is deleted, so the caller can tell that the
        // write failed.
        try {
            // A file left by an earlier download is overwritten, and if this write fails the
            // delete removes it, so a stale image cannot pass the existence check in
            // downloadImage.
            if (!file.exists()) {
                file.createNewFile();
            }
            fout = new FileOutputStream(file);
            // A false result from compress is turned into an exception so that it reaches the same
            // delete path; the quality of 100 has no effect for lossless PNG.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)) {
                throw new IOException("compress failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            StreamUtils.closeQuietly(fout);
        }
    }

    private void downloadImage(final String key, final String url) {
        if (debug) {
            TraceLog.d("SkinDownloader", "[SkinDownloader] downloadImage(): key = " + key + ", url = "
                    + url);
        }
        // Counted before the asynchronous load starts, so onDownloadSuccess can balance it
        // whichever callback fires.
        activeCount++;
        Glide.with(MeiYin.getApplication())
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource,
                            @Nullable final Transition<? super Bitmap> t) {

                        // The bitmap is cached in memory before the disk write, so SkinManager
                        // still has it even when saving fails.
                        SkinManager.getInstance().putCacheBitmap(url, resource);
                        saveBitmap(resource, url);
                        // Success is judged by the file on disk, since saveBitmap reports errors
                        // only by deleting it.
                        if (new File(getLocalPath(url)).exists()) {
                            onDownloadSuccess(key, url);
                        } else {
                            onDownloadFailure(key);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable final Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        onDownloadFailure(key);
                    }
                });
    }

    /**
     * A failure continues like a success, so queued items still start and the ready event can
     * still be posted.
     */
    private void onDownloadFailure(final String key) {
        if (debug) {
            TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadFailure(): key = " + key);
        }

        onDownloadSuccess(key, null);
    }

    private void onDownloadSuccess(final String key, final String url) {
        if (debug) {
            TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): key = " + key + ", url = "
                    + url);
        }

        // Balances the increment made in downloadImage.
        activeCount--;
        // Removes the finished key if it is still queued; keys taken from the queue were already
        // removed when they were dequeued.
        pendingUrls.remove(key);

        if (debug) {
            TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): pendingUrls = "
                    + pendingUrls);
        }

        // The ready event is posted once the queue is empty and no other download is still
        // running.
        if (pendingUrls.isEmpty()) {
            // With seven resources, five start and two are queued; the first two finishes each
            // start one queued entry, the next four return here as activeCount drops to 4, 3, 2
            // and 1, and the seventh finish reaches 0 and may post the event.
            if (activeCount > 0) {
                return;
            }
            if (debug) {
                TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): download over");
            }

            if (SkinPreferences.getInstance().isSkinReady()) {
                if (debug) {
                    TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): skin ready");
                }
                EventBus.getDefault().post(new SkinReadyEvent());
            }
        } else {
            if (debug) {
                TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): continue "
                        + "download");
            }

            // Takes the first key with text in HashMap iteration order; null or empty keys are
            // skipped, and if no key qualifies, nothing starts here.
            String newKey = "";
            Set<String> keys = pendingUrls.keySet();
            for (String k : keys) {
                if (!TextUtils.isEmpty(k)) {
                    newKey = k;
                    break;
                }
            }
            if (debug) {
                TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): newKey = " +
                        newKey);
            }

            if (debug) {
                TraceLog.d("SkinDownloader", "[SkinDownloader] onDownloadSuccess(): pendingUrls = "
                        + pendingUrls);
            }

            if (!TextUtils.isEmpty(newKey)) {
                // Removing before starting keeps the entry from being picked again by a later
                // finish.
                String newUrl = pendingUrls.remove(newKey);
                downloadImage(newKey, newUrl);
            }
        }
    }

    /**
     * downloadImage and saveBitmap both call this with the same URL, so they name the same file.
     */
    public String getLocalPath(String url) {
        String key = com.renvozo.library.util.KeyUtils.toKey(url);
        return MeiYin.getApplication().getCacheDir().getAbsolutePath()
                + File.separator + key + ".png";
    }

    /**
     * Each entry maps a key to an image URL.
     */
    public void download(Map<String, String> resources) {
        if (debug) {
            TraceLog.d("SkinDownloader", "[SkinDownloader] download(): resources = " + resources);
        }

        // With nothing to load, no download runs, and the ready event is posted at once if
        // SkinPreferences reports the skin ready.
        if (CollectionUtils.isEmpty(resources)) {
            if (SkinPreferences.getInstance().isSkinReady()) {
                if (debug) {
                    TraceLog.d("SkinDownloader", "[SkinDownloader] download(): isSkinReady = true");
                }
                EventBus.getDefault().post(new SkinReadyEvent());
            }
            return;
        }

        // 同时最多下载的数量，其余排队
        int onceMax = 5;
        int downloadNum = 0;

        // Drops any queue left from an earlier call; activeCount is not reset, so downloads from
        // that call still hold back the ready event until they finish.
        pendingUrls.clear();

        // Which entries start first follows the iteration order of the given map.
        for (Map.Entry<String, String> entry : resources.entrySet()) {
            if (downloadNum < onceMax) {
                downloadImage(entry.getKey(), entry.getValue());
                downloadNum++;
            } else {
                pendingUrls.put(entry.getKey(), entry.getValue());
            }
        }

        if (debug) {
            TraceLog.d("SkinDownloader", "[SkinDownloader] download(): mPendingUrls = " +
                    pendingUrls);
        }
    }

}
