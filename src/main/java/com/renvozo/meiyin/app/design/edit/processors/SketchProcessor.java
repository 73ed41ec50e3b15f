/*
 * Prepares a face photo for native sketch filtering and applies a named filter to it. resetPhoto
 * loads the picture, or takes a supplied NativeBitmap with its FaceData, and runs face detection.
 * initBitmap then crops and scales the image around the first face. Body, skin and hair masks are
 * computed at half size, and the image, face data and masks are handed to MteCloudFilterProcessor.
 * getSketchSelfie runs on one HandlerThread and keeps only the newest queued request; it reloads
 * the photo when the path differs and reports through Callback. Both paths lock the instance, so
 * the source bitmap, masks and mPicturePath are replaced together.
 */
package com.renvozo.meiyin.app.design.edit.processors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.facedetect.FaceDetector;
import com.renvozo.core.facedetect.MTFaceUtils;
import com.renvozo.core.photosegment.MTPhotoSegment;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.FaceDetectorHolder;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.makeup.MteCloudFilterProcessor;

import java.io.File;

public class SketchProcessor {

    private static final String TAG = "SketchProcessor";
    private static final boolean DEBUG = MeiYin.isDebug();

    /**
     * Target size of 960 by 1280, a 3:4 portrait.
     */
    private static final int TARGET_LARGE_WIDTH = 960;
    private static final int TARGET_LARGE_HEIGHT = 1280;

    /**
     * When the face is small, the crop keeps up to 1.3 face heights above the face and 1.7 below,
     * 4 face heights in total.
     */
    private static final float TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT = 1.3f;
    private static final float BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT = 1.7f;
    /**
     * Below this ratio of face height to image height, the image is first cropped around the face.
     */
    private static final float TARGET_FACE_HEIGHT_MIN_PERCENT = 1f / 4f;

    private MteCloudFilterProcessor mteCloudFilterProcessor;

    private boolean mIsSupportOpenGLES30;
    private NativeBitmap mSourceNative;
    private String mPicturePath;
    private NativeBitmap mHairDetectorResult;
    private NativeBitmap mBodyDetectorResult;
    private NativeBitmap mSkinDetectorResult;

    private FaceDetector mFaceDetector;
    private Handler mSketchHandler;

    /**
     * Creates the cache directory if needed and takes the face detector from FaceDetectorHolder.
     * GLES 3.0 is probed only on API 21+, and photoDetector reads the result later.
     */
    public SketchProcessor(Context context, String cacheDir) {
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        mteCloudFilterProcessor = new MteCloudFilterProcessor(context.getApplicationContext(), cacheDir);
        mFaceDetector = FaceDetectorHolder.getFaceDetectorInstance();
        mIsSupportOpenGLES30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && MTPhotoSegment.checkGL3Support();
    }

    /**
     * Works out one crop rectangle in source coordinates plus one scale factor, then cuts and
     * scales mSourceNative and faceData to match. It uses face 0 only, and resetPhoto restores the
     * previous photo if this throws a RuntimeException. Example: a 1000x2000 image with a face at
     * left 400, top 800, right 600, bottom 1000 (face ratio 0.1) crops 540 from the top, 660 from
     * the bottom and 200 from each side. The result is 600x800 with the face at top 260, which
     * needs no scaling and no 3:4 trim.
     */
    private void initBitmap(FaceData faceData) {

        float bitmapWidth = mSourceNative.getWidth();
        float bitmapHeight = mSourceNative.getHeight();

        Rect faceRect = faceData.getFaceRect(0);

        float facePercentage = faceRect.height() / bitmapHeight;
        float faceCenterX = faceRect.centerX();

        TraceLog.d(TAG, facePercentage + "  人脸比例");

        int cutTop = 0;
        int cutBottom = 0;
        int cutLeft = 0;
        int cutRight = 0;

        if (facePercentage < TARGET_FACE_HEIGHT_MIN_PERCENT) {
            //人脸占比过小时，按人脸位置裁剪
            int cutTop1 = 0;
            int cutBottom1 = 0;

            // In the first three branches the kept height comes to 4 face heights. Any shortfall
            // of margin on one side is taken from the crop on the other side. When neither margin
            // fits, there is no vertical crop.
            if (faceRect.top >= faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT && bitmapHeight - faceRect.bottom >= faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT) {
                //满足上下条件
                cutTop1 = (int) (faceRect.top - faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT);
                cutBottom1 = (int) (bitmapHeight - faceRect.bottom - faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT);
            } else if (faceRect.top >= faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT) {
                //只满足上
                float lackHeight = faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT - (bitmapHeight - faceRect.bottom);
                cutTop1 = (int) (faceRect.top - faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT - lackHeight);
                cutBottom1 = 0;
            } else if (bitmapHeight - faceRect.bottom >= faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT) {
                //只满足下
                float lackHeight = faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT - faceRect.top;
                cutTop1 = 0;
                cutBottom1 = (int) (bitmapHeight - faceRect.bottom - faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT - lackHeight);
            } else {
                //都不满足
            }

            cutTop += cutTop1;
            cutBottom += cutBottom1;
            bitmapHeight -= (cutTop1 + cutBottom1);

            int cutLeft1 = 0;
            int cutRight1 = 0;
            // The kept width is 3 face heights, capped at the image width. If that is no wider
            // than the face, the full width is kept.
            float faceTargetWidth = Math.min(mSourceNative.getWidth(), faceRect.height() * 3);
            if (faceTargetWidth <= faceRect.width()) {
                faceTargetWidth = bitmapWidth;
            }
            float rightFreeWidth = bitmapWidth - faceCenterX;

            // If only one side has room for half the target width, the crop is taken wholly from
            // that side. If neither does, there is no horizontal crop.
            if (rightFreeWidth >= faceTargetWidth / 2 && faceCenterX >= faceTargetWidth / 2) {
                //都满足 按脸居中裁剪
                cutLeft1 = (int) (faceCenterX - faceTargetWidth / 2);
                cutRight1 = (int) (rightFreeWidth - faceTargetWidth / 2);
            } else if (rightFreeWidth >= faceTargetWidth / 2) {
                cutLeft1 = 0;
                cutRight1 = (int) (bitmapWidth - faceTargetWidth);
            } else if (faceCenterX >= faceTargetWidth / 2) {
                cutLeft1 = (int) (bitmapWidth - faceTargetWidth);
                cutRight1 = 0;
            }

            cutLeft += cutLeft1;
            cutRight += cutRight1;
            bitmapWidth -= (cutLeft1 + cutRight1);

            // Moves the face rect into the cropped coordinates, which the scaling and trimming
            // below rely on.
            faceRect.set(faceRect.left - cutLeft1, faceRect.top - cutTop1, faceRect.right - cutLeft1, faceRect.bottom - cutTop1);
        }
        float scale;
        // For images within 5% of square whose sides are both at least 960, the larger of the two
        // ratios scales the shorter side to 960. For example, 2000x2040 gets scale 0.48 and
        // becomes 960x979. This branch does no further cropping.
        if (bitmapWidth >= TARGET_LARGE_WIDTH && bitmapHeight >= TARGET_LARGE_WIDTH && isRound(bitmapWidth, bitmapHeight)) {
            //接近正方形的事件，放到最早处理
            float scaleX = TARGET_LARGE_WIDTH / bitmapWidth;
            float scaleY = TARGET_LARGE_WIDTH / bitmapHeight;
            scale = 1f * (scaleX >= scaleY ? scaleX : scaleY);
            faceRect.set((int) (faceRect.left * scale), (int) (faceRect.top * scale), (int) (faceRect.right * scale), (int) (faceRect.bottom * scale));
        } else {
            // Taking the larger ratio brings one side exactly to target and leaves the other at or
            // above it, for the cuts below. For example, 1920x3000 gets scale 0.5, giving
            // 960x1500.
            if (bitmapWidth > TARGET_LARGE_WIDTH && bitmapHeight > TARGET_LARGE_HEIGHT) {
                float scaleX = TARGET_LARGE_WIDTH / bitmapWidth;
                float scaleY = TARGET_LARGE_HEIGHT / bitmapHeight;
                scale = 1f * (scaleX >= scaleY ? scaleX : scaleY);
                bitmapWidth = bitmapWidth * scale;
                bitmapHeight = bitmapHeight * scale;
                faceRect.set((int) (faceRect.left * scale), (int) (faceRect.top * scale), (int) (faceRect.right * scale), (int) (faceRect.bottom * scale));
            } else {
                scale = 1f;
            }

            if (bitmapWidth > TARGET_LARGE_WIDTH) {
                float shouldCutWidth = bitmapWidth - TARGET_LARGE_WIDTH;
                float leftFreeWidth = faceRect.left;
                float rightFreeWidth = bitmapWidth - faceRect.right;
                // The excess is split in proportion to the free space on each side of the face.
                // Dividing by scale converts the cut to source pixels, because cutRect is applied
                // before scaling. The compound += truncates the float result into the int field.
                int shouldCutLeftWidth = (int) (shouldCutWidth * leftFreeWidth / (leftFreeWidth + rightFreeWidth));
                float shouldCutRightWidth = (int) (shouldCutWidth - shouldCutLeftWidth);
                cutLeft += shouldCutLeftWidth / scale;
                cutRight += shouldCutRightWidth / scale;
                bitmapWidth = bitmapWidth - shouldCutLeftWidth - shouldCutRightWidth;
                faceRect.set(faceRect.left - shouldCutLeftWidth, faceRect.top, faceRect.right - shouldCutLeftWidth, faceRect.bottom);
            }
            if (bitmapHeight > TARGET_LARGE_HEIGHT) {
                float shouldCutHeight = bitmapHeight - TARGET_LARGE_HEIGHT;
                float topFreeHeight = faceRect.top;
                float bottomFreeHeight = bitmapHeight - faceRect.bottom;
                // For example, with 1500 high and the face at top 300, bottom 500, the 220 excess
                // is split into 50 from the top and 169 from the bottom, which is 100 and 338 in
                // source pixels. The truncation leaves 1281.
                float exactCutTopHeight = shouldCutHeight * topFreeHeight / (topFreeHeight + bottomFreeHeight);
                int shouldCutTopHeight = (int) exactCutTopHeight;
                float shouldCutBottomHeight = (int) (shouldCutHeight - exactCutTopHeight);
                cutTop += shouldCutTopHeight / scale;
                cutBottom += shouldCutBottomHeight / scale;
                bitmapHeight = bitmapHeight - shouldCutTopHeight - shouldCutBottomHeight;
                faceRect.set(faceRect.left, faceRect.top - shouldCutTopHeight, faceRect.right, faceRect.bottom - shouldCutTopHeight);
            }

            // Trims an image taller than 3:4 down to width*4/3, for example 600x1000 to 600x800,
            // again split by the free space above and below the face.
            if (bitmapHeight / 4f > bitmapWidth / 3f) {
                //大于 3：4
                float shouldCutHeight = bitmapHeight - bitmapWidth / 3f * 4f;
                // Skips the trim when the height left would not exceed the face height.
                if (bitmapHeight - shouldCutHeight <= faceRect.height()) {
                    //剩余高度如果还不能包括人脸高度，则不裁剪
                    shouldCutHeight = 0;
                }
                float topFreeHeight = faceRect.top;
                float bottomFreeHeight = bitmapHeight - faceRect.bottom;
                float exactCutTopHeight = shouldCutHeight * topFreeHeight / (topFreeHeight + bottomFreeHeight);
                int shouldCutTopHeight = (int) exactCutTopHeight;
                cutTop += shouldCutTopHeight / scale;
                cutBottom += (int) (shouldCutHeight - exactCutTopHeight) / scale;
                faceRect.set(faceRect.left, faceRect.top - shouldCutTopHeight, faceRect.right, faceRect.bottom - shouldCutTopHeight);
            }
        }

        // The cut happens first in source coordinates and the face data is shifted to match; the
        // cropped image and face data are then scaled together.
        if (cutTop != 0 || cutBottom != 0 || cutLeft != 0 || cutRight != 0 || scale != 1f) {
            TraceLog.d(TAG, "需要裁剪或缩放：" + mSourceNative.getWidth() + "*" + mSourceNative.getHeight());
            Rect cutRect = new Rect(cutLeft, cutTop, mSourceNative.getWidth() - cutRight, mSourceNative.getHeight() - cutBottom);
            ImageEditProcessor.cut(mSourceNative, cutRect);
            MTFaceUtils.cutFaceData(faceData, cutRect);
            if (scale != 1) {
                MTFaceUtils.scaleFaceData(faceData, scale);
                NativeBitmap nativeBitmap = mSourceNative.scale((int) (mSourceNative.getWidth() * scale), (int) (mSourceNative.getHeight() * scale));
                mSourceNative.recycle();
                mSourceNative = nativeBitmap;
            }
        }
        // Runs on the final cut and scaled image, so it must come after the block above.
        InterPoint point = new InterPoint();
        point.run(mSourceNative, faceData);
        mteCloudFilterProcessor.setImage(mSourceNative, faceData, point);
    }

    /**
     * True when the height is within 5% of the width, e.g. 950 to 1050 for a width of 1000.
     */
    private boolean isRound(float width, float height) {
        return 0.95f * width <= height && height <= 1.05f * width;
    }

    /**
     * True only if all three model files exist; checking stops at the first one missing.
     */
    public static boolean isValidModels() {
        File file = new File(SDCardUtil.getSketchMPBPath());
        boolean isValid = file.exists();
        if (isValid) {
            file = new File(SDCardUtil.getSketchMPSPath());
            isValid = file.exists();
            if (isValid) {
                file = new File(SDCardUtil.getSketchMPHPath());
                isValid = file.exists();
            }
        }
        return isValid;
    }

    /**
     * Returns null for a null or empty input or a null model path. The segmenter runs in mode 1
     * only when GLES 3.0 is supported and EGL initialisation succeeds, otherwise in mode 0. EGL is
     * torn down only if it was set up. A new segmenter is created and released on each call.
     */
    private NativeBitmap photoDetector(NativeBitmap inputBitmap, String modelPath) {
        NativeBitmap ssrc = null;
        if (inputBitmap != null && inputBitmap.getWidth() > 0 && inputBitmap.getHeight() > 0 && modelPath != null) {
            boolean flag = false;
            boolean eglFlag = false;

            if (mIsSupportOpenGLES30) {
                eglFlag = MTPhotoSegment.EglInit();
            }

            if (eglFlag) {
                flag = true;
            }

            MTPhotoSegment mtPhotoSegment = new MTPhotoSegment(modelPath, flag ? 1 : 0);
            ssrc = NativeBitmap.createBitmap();
            int channel = 0;//取第一通道
            mtPhotoSegment.Run(inputBitmap, ssrc, channel, true);
            mtPhotoSegment.release();
            if (eglFlag) {
                MTPhotoSegment.EglUninit();
            }

        }
        return ssrc;
    }

    /**
     * 释放过期的内存
     */
    private void releaseExpiredBitmap(NativeBitmap... bitmaps) {
        for (NativeBitmap bitmap : bitmaps) {
            releaseNativeBitmap(bitmap);
        }
    }

    private void releaseNativeBitmap(NativeBitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private void resetPhoto(String picturePath) {
        resetPhoto(picturePath, null, null, true);
    }

    private void setHairBodySkinData() {
        int shrinkRatio = 2;
        // Integer division halves each side, e.g. 1001x1333 becomes 500x666.
        NativeBitmap lowSrcBitmap = NativeBitmap.createBitmap(mSourceNative.getWidth() / shrinkRatio, mSourceNative.getHeight() / shrinkRatio);
        NativeBitmap.drawBitmap(mSourceNative, lowSrcBitmap);
        // If any detector throws, all three masks are released and nulled. getSketchSelfie treats
        // a null skin mask as failure. The half-size copy is recycled either way.
        try {
            mBodyDetectorResult = photoDetector(lowSrcBitmap, SDCardUtil.getSketchMPBPath());
            mSkinDetectorResult = photoDetector(lowSrcBitmap, SDCardUtil.getSketchMPSPath());
            mHairDetectorResult = photoDetector(lowSrcBitmap, SDCardUtil.getSketchMPHPath());
            mteCloudFilterProcessor.setBodyHairSkinMask(mBodyDetectorResult, mHairDetectorResult, mSkinDetectorResult);
        } catch (Exception e) {
            if (DEBUG) {
                TraceLog.e(TAG, "检测头发、身体、皮肤数据失败");
            }
            releaseExpiredBitmap(mHairDetectorResult, mBodyDetectorResult, mSkinDetectorResult);
            mBodyDetectorResult = mSkinDetectorResult = mHairDetectorResult = null;
        }
        lowSrcBitmap.recycle();
    }

    /**
     * Releases the source bitmap and the filter processor's memory. A later getSketchSelfie
     * creates a new thread.
     */
    public void destroy() {
        releaseNativeBitmap(mSourceNative);
        mteCloudFilterProcessor.releaseMemory();
        if (mSketchHandler != null) {
            // Drops queued sketch requests and ends the worker thread.
            mSketchHandler.removeCallbacksAndMessages(null);
            mSketchHandler.getLooper().quit();
            mSketchHandler = null;
        }
    }

    /**
     * An empty path fails at once on the caller's thread. All other work and callbacks come from
     * the sketch thread or the filter processor.
     */
    public void getSketchSelfie(final String picPath, final String filterName, final Callback callback) {
        if (TextUtils.isEmpty(picPath)) {
            callback.onFail(0);
            return;
        }

        Runnable sketch = () -> {
            try {
                // resetPhoto(path) runs synchronously here while this thread already holds the
                // instance lock, which Java monitors allow. If the path is still unchanged
                // afterwards, loading or setup failed.
                if (!picPath.equals(mPicturePath)) {
                    resetPhoto(picPath);
                    if (!picPath.equals(mPicturePath)) {
                        callback.onFail(0);
                        return;
                    }
                }

                // After a reset with missing models, the mask fields still point at the old masks,
                // which are now recycled. The isRecycled check catches that and recomputes them.
                if (mSkinDetectorResult == null || mSkinDetectorResult.isRecycled()) {
                    setHairBodySkinData();
                }

                // Only the skin mask is checked; the failure path above nulls all three together.
                if (mSkinDetectorResult == null) {
                    callback.onFail(0);
                    return;
                }

                // The timing callback only logs in debug builds, labelling types 0 to 4.
                mteCloudFilterProcessor.switchFilter(filterName, true, true, true, true, new MteCloudFilterProcessor.SwitchCloudFilterCallback() {
                    @Override
                    public boolean processUseTime(long useTime, int type) {
                        if (DEBUG) {
                            String title = "";
                            switch (type) {
                                case 0:
                                    title = "头发";
                                    break;
                                case 1:
                                    title = "美妆";
                                    break;
                                case 2:
                                    title = "特效";
                                    break;
                                case 3:
                                    title = "背景";
                                    break;
                                case 4:
                                    title = "描边";
                                    break;
                                default:
                                    title = "其他" + String.valueOf(type);
                            }
                            TraceLog.v(TAG, title + "时间：" + useTime + "ms");
                        }
                        return false;
                    }

                    @Override
                    public void switchEffectFailed(int errorCode) {
                        callback.onFail(errorCode);
                    }

                    @Override
                    public void switchEffectSuccess(NativeBitmap nativeBitmap) {
                        // An OutOfMemoryError while converting to a Bitmap is reported as
                        // onFail(0). The native result is released in both cases.
                        try {
                            callback.onSuccess(picPath, nativeBitmap.getImage());
                        } catch (OutOfMemoryError error) {
                            callback.onFail(0);
                        }
                        releaseNativeBitmap(nativeBitmap);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFail(0);
            }
        };
        // Holds the lock resetPhoto takes, so a photo reset cannot swap the bitmaps mid-sketch.
        Runnable runnable = () -> {
            synchronized (SketchProcessor.this) {
                sketch.run();
            }
        };

        // The first call starts the worker thread. Later calls drop any request still queued, so
        // only the newest waits to run; a request already running is not interrupted.
        if (mSketchHandler == null) {
            HandlerThread sketchThread = new HandlerThread(TAG + " processSketchSelfie");
            sketchThread.start();
            mSketchHandler = new Handler(sketchThread.getLooper());
            mSketchHandler.post(runnable);
        } else {
            mSketchHandler.removeCallbacksAndMessages(null);
            mSketchHandler.post(runnable);
        }
    }

    /**
     * A null path or the current path does nothing. If both a bitmap and face data are passed,
     * they are used as they are and the bitmap becomes mSourceNative, to be recycled by destroy or
     * the next reset. Otherwise the picture is loaded from the path and faces are detected. When
     * sync is true this runs on the calling thread; otherwise it runs on a new thread.
     */
    public void resetPhoto(final String picturePath, final NativeBitmap bitmap, final FaceData faceData, boolean sync) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (SketchProcessor.this) {
                    if (picturePath == null || picturePath.equals(mPicturePath)) {
                        //已经设置，不需要重新设置
                        return;
                    }

                    // The old bitmaps are kept so they can be released only after the new photo is
                    // fully set up. If setup fails, the old source is put back.
                    NativeBitmap oldSourceNative = mSourceNative;
                    NativeBitmap oldHairDetectorResult = mHairDetectorResult;
                    NativeBitmap oldBodyDetectorResult = mBodyDetectorResult;
                    NativeBitmap oldSkinDetectorResult = mSkinDetectorResult;
                    long start = System.currentTimeMillis();
                    FaceData detectedFaceData;
                    if (bitmap != null && faceData != null) {
                        mSourceNative = bitmap;
                        detectedFaceData = faceData;
                    } else {
                        Bitmap result = BitmapUtil.loadBitmap(picturePath);
                        if (result == null) {
                            // A failed load returns before any field changes.
                            return;
                        }
                        mSourceNative = NativeBitmap.createBitmap(result.getWidth(), result.getHeight());
                        NativeBitmap.drawBitmap(result, mSourceNative);
                        result.recycle();
                        // The face limit is set to 2 on the detector from FaceDetectorHolder and
                        // flushed before detection.
                        mFaceDetector.getConfig().faceLimit = 2;
                        mFaceDetector.flushConfig();
                        detectedFaceData = mFaceDetector.faceDetect_NativeBitmap(mSourceNative);
                    }

                    try {
                        initBitmap(detectedFaceData);
                    } catch (RuntimeException e) {
                        // A photo that cannot be set up leaves the current photo and path untouched.
                        if (mSourceNative != oldSourceNative) {
                            releaseNativeBitmap(mSourceNative);
                        }
                        mSourceNative = oldSourceNative;
                        return;
                    }
                    // Without all three models, no new masks are computed, but the old ones are
                    // still released below.
                    if (isValidModels()) {
                        setHairBodySkinData();
                    }
                    // The path is recorded only on success, so a failed reset makes
                    // getSketchSelfie's path recheck fail.
                    mPicturePath = picturePath;
                    if (DEBUG) {
                        TraceLog.v(TAG, "人脸检测时间：" + (System.currentTimeMillis() - start) + "ms");
                    }
                    releaseExpiredBitmap(oldSourceNative, oldHairDetectorResult, oldBodyDetectorResult, oldSkinDetectorResult);
                }
            }
        };
        if (sync) {
            runnable.run();
        } else {
            new Thread(runnable, TAG + " resetPhoto").start();
        }
    }

    /**
     * Code 0 is used for failures raised in this class. Other codes come from the filter
     * processor's switchEffectFailed.
     */
    public interface Callback {

        void onSuccess(String path, Bitmap bitmap);

        void onFail(int code);

    }
}
