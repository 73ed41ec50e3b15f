/*
 * Runs an art style detector on a bitmap in the background and hands the result to a callback.
 * processArtPicture submits work to a lazily created cached thread pool. Each task stamps itself
 * with a unique start time in mApplyStyleStartTime, and only the task whose stamp is still current
 * may start the detector or deliver a result. A newer request or a cancel therefore drops older
 * work without calling back. cancelArtPictureProcess cancels the last future, clears the stamp and
 * tells the current detector to stop.
 */
package com.renvozo.meiyin.app.design.ui.edit.model;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.renvozo.core.segment.MteStyleDetector;
import com.renvozo.meiyin.app.common.callback.ArtPictureCallback;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.TraceLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ArtProcessor {
    /**
     * Passed as both the width and the height limit to BitmapUtil.shrinkBitmapIfNeeded before
     * processing.
     */
    public static final int SHRINK_ART_BITMAP_SIZE = 1500;
    private static final String TAG = "ArtProcessor";
    private static final boolean DEG = MeiYinConfig.isDebug();
    private Future mArcPicFuture;
    private ExecutorService mExecutorService;
    private MteStyleDetector mMteStyleDetector;
    /**
     * Stamp of the newest request, volatile so that worker threads and cancelArtPictureProcess see
     * each other's writes; a cancel sets it to zero.
     */
    private volatile long mApplyStyleStartTime;
    private static final int MAX_MEMORY_FREE_DURATION = 5000;

    /**
     * Returns true only when the SDK is at least Jelly Bean, getRam reports at least 1536, the ABI
     * is unknown or not x86, and a probe detector reports support; any Error thrown yields false.
     */
    public static boolean isArtSupport() {
        boolean supported = false;
        try {
            String cpuAbi = DeviceUtil.getCpuAbi(MeiYinConfig.getApplication());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && DeviceUtil.getRam() >= 1536.0
                    && ((TextUtils.isEmpty(cpuAbi)) || !cpuAbi.contains("x86"))) {
                supported = new MteStyleDetector().isSupport();
            }
        } catch (Error error) {
            error.printStackTrace();
        }
        return supported;
    }

    public void processArtPicture(final Bitmap bitmap,
                                  final String packingPath,
                                  final ArtPictureCallback callback) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mArcPicFuture = mExecutorService.submit(() -> {
            final long startTime;
            // Locking makes each stamp strictly larger than the last, so two tasks starting in the
            // same millisecond get, for example, 1000 and then 1001.
            synchronized (this) {
                startTime = Math.max(System.currentTimeMillis(), mApplyStyleStartTime + 1);
                mApplyStyleStartTime = startTime;
            }
            if (DEG) {
                TraceLog.d("ArtProcessor:art", "processArtPicture() memFreeOk = "
                        + (mMteStyleDetector == null || mMteStyleDetector.memFreeOk()));
            }
            // 等待上一次处理释放内存，最多等待MAX_MEMORY_FREE_DURATION毫秒
            final long startCheckTime = System.currentTimeMillis();
            // Polls every 200 ms while the previous detector has not freed its memory, giving up
            // after 5000 ms; an interrupt is only logged.
            while (System.currentTimeMillis() - startCheckTime < MAX_MEMORY_FREE_DURATION
                    && mMteStyleDetector != null && !mMteStyleDetector.memFreeOk()) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A newer request or a cancel, which sets the stamp to 0, has superseded this one, so
            // it exits without calling back.
            if (startTime != mApplyStyleStartTime) {
                return;
            }
            final MteStyleDetector detector = new MteStyleDetector(packingPath, true);
            mMteStyleDetector = detector;
            // An unsupported detector returns without calling the callback; only a failed shrink
            // reports null.
            if (!detector.isSupport()) {
                return;
            }
            final Bitmap shrinkBitmap = BitmapUtil.shrinkBitmapIfNeeded(bitmap, SHRINK_ART_BITMAP_SIZE, SHRINK_ART_BITMAP_SIZE);
            if (shrinkBitmap == null) {
                callback.onFinish(null);
                return;
            }

            final Bitmap outBitmap = Bitmap.createBitmap(shrinkBitmap.getWidth(), shrinkBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            detector.setParam(1600L, 1000L);
            detector.run(shrinkBitmap, outBitmap, 0L, 0L, 0L, 0.0);

            if (DEG) {
                TraceLog.d("ArtProcessor:art", "processArtPicture() end : startTime = "
                        + startTime + ", mApplyStyleStartTime = " + mApplyStyleStartTime);
            }

            // Checks the stamp again because the run can be long, and drops the result of a
            // superseded request.
            if (startTime == mApplyStyleStartTime) {
                callback.onFinish(outBitmap);
            }
        });
    }

    /**
     * Does nothing when no task was submitted or the last one is already cancelled; otherwise it
     * interrupts the task and zeroes the stamp so that a running task drops its result.
     */
    public void cancelArtPictureProcess() {
        if (DEG) {
            TraceLog.i(TAG, "cancelArtPictureProcess()");
        }
        if (mArcPicFuture != null && !mArcPicFuture.isCancelled()) {
            mArcPicFuture.cancel(true);
            mApplyStyleStartTime = 0;
            if (mMteStyleDetector != null) {
                mMteStyleDetector.setRunStopFlag(true);
                if (DEG) {
                    TraceLog.i(TAG, "cancelArtPictureProcess() :  memFreeOk = "
                            + mMteStyleDetector.memFreeOk());
                }
            }
        }
    }

}
