/*
 * Runs a native style transfer on a bitmap in a background thread pool and reports the styled
 * bitmap through an ArtPictureCallback. Each processArtPicture call takes a new number from
 * mRunSequence and stores it in mApplyStyleStartTime. The worker compares against that field
 * before creating a detector and again before delivering, so a newer call or
 * cancelArtPictureProcess (which zeroes it) silently drops the older result. mMteStyleDetector is
 * replaced by each run, and a new run first polls the previous detector until its memory is
 * reported freed, giving up after MAX_MEMORY_FREE_DURATION. isArtSupport is a separate static
 * device check.
 */
package com.renvozo.meiyin.app.design.edit.processors;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.callback.ArtPictureCallback;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import test.meitu.com.mtstyle.MteStyleDetector;

public class ArtProcessor {

    private static final boolean DEBUG = MeiYin.isDebug();
    private static final String TAG = "ArtProcessor";
    /**
     * Used as both the width and the height bound passed to BitmapUtil.shrinkBitmapIfNeeded before
     * styling.
     */
    public static final int SHRINK_ART_BITMAP_SIZE = 1500;
    /**
     * Milliseconds a new run waits for the previous detector's memory to be freed; polled every
     * 200 ms, so about 25 checks at most.
     */
    private static final int MAX_MEMORY_FREE_DURATION = 5000;

    /**
     * Sequence number of the latest request, or 0 after a cancel; volatile because the caller
     * thread writes it while pool threads read it. Since incrementAndGet starts at 1, 0 never
     * matches a live run.
     */
    private volatile long mApplyStyleStartTime;
    /**
     * A plain counter, not a clock: the first request gets 1, the next 2, and so on.
     */
    private final AtomicLong mRunSequence = new AtomicLong();
    private ExecutorService mExecutorService;
    private Future mArcPicFuture;
    private MteStyleDetector mMteStyleDetector;

    /**
     * Each flag includes the previous one, so the native libraries are loaded only if API 16+, at
     * least 1536 from DeviceUtil.getRam and a non-x86 ABI all pass; an empty ABI string counts as
     * supported. Any Error thrown along the way, for example during native loading, yields false.
     */
    public static boolean isArtSupport() {
        try {
            String cpuAbi = DeviceUtil.getCpuAbi(MeiYin.getApplication());
            boolean isSDKAvalible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
            boolean isRamAvalible = isSDKAvalible && DeviceUtil.getRam() >= 1.5 * 1024;
            boolean isCpuSupport = isRamAvalible && (TextUtils.isEmpty(cpuAbi) || !cpuAbi.contains("x86"));
            return isCpuSupport && new MteStyleDetector().loadNativeLibraries();
        } catch (Error n) {
            n.printStackTrace();
            return false;
        }
    }

    /**
     * Acts only on the most recent future, since each processArtPicture overwrites mArcPicFuture.
     * Zeroing the sequence stops a run that ignores the interrupt from delivering, and the stop
     * flag is set on the current detector.
     */
    public void cancelArtPictureProcess() {
        if (DEBUG) {
            TraceLog.i(TAG, "cancelArtPictureProcess()");
        }
        if (mArcPicFuture != null && !mArcPicFuture.isCancelled()) {
            mArcPicFuture.cancel(true);
            mApplyStyleStartTime = 0;
            if (mMteStyleDetector != null) {
                mMteStyleDetector.setRunStopFlag(true);
                if (DEBUG) {
                    TraceLog.i(TAG, "cancelArtPictureProcess() :  memFreeOk = " + mMteStyleDetector.isMemFreeOk());
                }
            }
        }
    }

    /**
     * The cached pool is created lazily on the first call and reused afterwards. The callback is
     * invoked on a pool thread.
     */
    public void processArtPicture(final Bitmap bitmap, final String modelPath, final ArtPictureCallback callback) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }

        final long startTime = mRunSequence.incrementAndGet();
        mApplyStyleStartTime = startTime;
        mArcPicFuture = mExecutorService.submit(() -> {

            if (DEBUG) {
                TraceLog.d(TAG + ":art", "processArtPicture() memFreeOk = " + (mMteStyleDetector == null || mMteStyleDetector.isMemFreeOk()));
            }

            //等待上一次处理的内存释放
            long startCheckTime = System.currentTimeMillis();
            // An interrupt from cancel(true) is caught and printed, so the loop keeps polling
            // until the memory is freed or the timeout passes; the sequence check that follows
            // then ends the cancelled run.
            while (System.currentTimeMillis() - startCheckTime < MAX_MEMORY_FREE_DURATION && mMteStyleDetector != null && !mMteStyleDetector.isMemFreeOk()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Bails out before allocating a detector if a newer request or a cancel arrived while
            // waiting.
            if (startTime != mApplyStyleStartTime) {
                return;
            }

            // Published to the field so cancelArtPictureProcess can stop it and the next run can
            // wait for its memory to be freed.
            final MteStyleDetector detector = new MteStyleDetector(modelPath, true);
            mMteStyleDetector = detector;
            // If the libraries fail to load, the run ends without calling the callback. A null
            // shrink result, by contrast, does report onFinish(null).
            if (!detector.loadNativeLibraries()) {
                return;
            }

            Bitmap origin = BitmapUtil.shrinkBitmapIfNeeded(bitmap, SHRINK_ART_BITMAP_SIZE, SHRINK_ART_BITMAP_SIZE);

            if (origin == null) {
                callback.onFinish(null);
                return;
            }
            // The output buffer has the shrunk input's size and the ARGB_8888 format.
            Bitmap toUse = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
            detector.setParam(1600, 1000);
            detector.styleRun(origin, toUse, 0, 0, 0, 0);

            if (DEBUG) {
                TraceLog.d(TAG + ":art", "processArtPicture() end : startTime = " + startTime + ", mApplyStyleStartTime = " + mApplyStyleStartTime);
                TraceLog.d(TAG + ":art", "origin size:" + origin.getWidth() + "*" + origin.getHeight());
                TraceLog.d(TAG + ":art", "output size:" + toUse.getWidth() + "*" + toUse.getHeight());
            }

            if (toUse.getHeight() > origin.getHeight() || toUse.getWidth() > origin.getWidth()) {
                toUse = BitmapUtil.shrinkBitmapIfNeeded(toUse, origin.getWidth(), origin.getHeight());
            }

            // Only the latest, uncancelled request reaches the callback.
            if (startTime == mApplyStyleStartTime) {
                callback.onFinish(toUse);
            }
        });
    }
}
