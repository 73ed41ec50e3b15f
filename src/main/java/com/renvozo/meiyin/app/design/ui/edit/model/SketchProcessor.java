/*
 * Turns a photo into a stylized selfie. It loads the photo into a native bitmap, detects faces,
 * and crops and scales the image around the first face toward a 960x1280 frame. It then computes
 * hair, body and skin masks with three segmentation models, and hands the image, face data and
 * masks to a cloud filter processor that renders the named filter. The loaded photo, its masks and
 * its path are cached in fields, so a repeated request for the same path skips reloading. Callers
 * construct the object, call init with the model directories, optionally preload with resetPhoto,
 * request results through getSketchSelfie, and finally call destroy; loading and rendering both
 * run inside blocks synchronized on this object.
 */
package com.renvozo.meiyin.app.design.ui.edit.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.facedetect.FaceDetector;
import com.renvozo.core.facedetect.MTFaceUtils;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.core.segment.MtePhotoSegmentCPU;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.makeup.MteCloudFilterProcessor;

import java.io.File;

public class SketchProcessor {

    private static final String TAG = "SketchProcessor";
    /**
     * Gates only the timing logs and the mask-failure log; the TraceLog.d calls in initBitmap run
     * regardless.
     */
    private static final boolean DEG = MeiYinConfig.isDebug();

    private static final float BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT = 1.7f;// 人脸的下巴与图片底部的最大距离是人脸高的XX倍
    private static final float TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT = 1.3f;// 人脸的脑门与图片顶部的最大距离是人脸高的XX倍
    /**
     * When the first face is shorter than this fraction of the image height, initBitmap first
     * crops the image down around the face.
     */
    private static final float TARGET_FACE_HEIGHT_MIN_PERCENT = 0.25f;

    /**
     * Together with TARGET_LARGE_HEIGHT this is the 3:4 frame the image is fitted to; 960 is also
     * the target side for near-square images.
     */
    private static final int TARGET_LARGE_WIDTH = 960;
    private static final int TARGET_LARGE_HEIGHT = 1280;
    private FaceDetector mFaceDetector;
    private NativeBitmap mSourceNative;
    private Handler mSketchHandler;
    private MtePhotoSegmentCPU mteHairDetector;
    private MtePhotoSegmentCPU mteWholeBodyDetector;
    private MtePhotoSegmentCPU mteSkinDetector;

    /**
     * Mask results, computed from a half-size copy of the source; they belong to this object and
     * are recycled when a new photo replaces them.
     */
    private NativeBitmap mHairDetectorResult;
    private NativeBitmap mBodyDetectorResult;
    private NativeBitmap mSkinDetectorResult;

    private MteCloudFilterProcessor mteCloudFilterProcessor;

    /**
     * Path of the photo currently held in mSourceNative; it changes only after a load fully
     * succeeds, so it doubles as the cache key and the success check.
     */
    private String mPicturePath;

    /**
     * The filter processor is given the application context rather than the passed one; the cache
     * directory and its parents are created if missing.
     */
    public SketchProcessor(Context context, String sketchCachePath) {
        File sketchCacheDir = new File(sketchCachePath);
        if (!sketchCacheDir.exists()) {
            sketchCacheDir.mkdirs();
        }
        this.mteCloudFilterProcessor = new MteCloudFilterProcessor(context.getApplicationContext(), sketchCachePath);
        mFaceDetector = FaceDetector.instance();
    }

    /**
     * Loads the three segmentation models on the calling thread; masks can only be computed after
     * this, otherwise mask detection throws and is reported as failure.
     */
    public void init(String hairModelDir, String wholeBodyModelDir, String skinModelDir) {

        mteHairDetector = new MtePhotoSegmentCPU();
        mteHairDetector.loadModel(hairModelDir);

        mteWholeBodyDetector = new MtePhotoSegmentCPU();
        mteWholeBodyDetector.loadModel(wholeBodyModelDir);

        mteSkinDetector = new MtePhotoSegmentCPU();
        mteSkinDetector.loadModel(skinModelDir);
    }

    /**
     * Checks only the hair detector, which init creates first.
     */
    public boolean hansInit() {
        return mteHairDetector != null;
    }

    /**
     * 生成手绘自拍照
     */
    public void getSketchSelfie(final String photoPath, final String filterName, final Callback mSketchTask) {

        // An empty or null path fails at once with code 0 on the caller's thread; every other
        // outcome is reported from the sketch thread or from the filter processor's callback.
        if (TextUtils.isEmpty(photoPath)) {
            mSketchTask.onFail(0);
        } else {

            final Runnable mFilterRunnable = new Runnable() {
                @Override
                public void run() {
                    // Shares the monitor with resetPhoto's task, so a background preload cannot
                    // swap the source image or masks while this render reads them.
                    synchronized (SketchProcessor.this) {
                    try {

                        // A failed load leaves mPicturePath unchanged, so checking it again after
                        // resetPhoto is how a load failure is detected.
                        if (!photoPath.equals(mPicturePath)) {
                            resetPhoto(photoPath);
                            if (!photoPath.equals(mPicturePath)) {
                                mSketchTask.onFail(0);
                                return;
                            }
                        }

                        // Masks can be absent or already recycled when the photo was loaded before
                        // init ran: resetPhoto then skips mask detection and recycles the old
                        // masks, which the fields still reference.
                        if (mSkinDetectorResult == null || mSkinDetectorResult.isRecycled()) {
                            setHairBodySkinData();
                        }

                        // setHairBodySkinData sets every mask field to null on any exception, so
                        // null here means detection failed.
                        if (null == mSkinDetectorResult) {
                            mSketchTask.onFail(0);
                        } else {

                            mteCloudFilterProcessor.switchFilter(filterName, true, true, true, true, new MteCloudFilterProcessor.SwitchCloudFilterCallback() {
                                @Override
                                public void switchEffectSuccess(NativeBitmap mOutNativeBitmap) {
                                    try {
                                        // The callback receives only the Java bitmap; an
                                        // OutOfMemoryError while producing it is reported as code
                                        // 0.
                                        mSketchTask.onSuccess(photoPath, mOutNativeBitmap.getImage());
                                    } catch (OutOfMemoryError e) {
                                        mSketchTask.onFail(0);
                                    }
                                    // The native output is recycled once the callback returns,
                                    // whether or not it succeeded.
                                    releaseNativeBitmap(mOutNativeBitmap);
                                }

                                @Override
                                public void switchEffectFailed(int error) {
                                    mSketchTask.onFail(error);
                                }

                                @Override
                                public boolean processUseTime(long usetime, int model) {
                                    // Logs per-stage timing in debug builds, naming stages by
                                    // their index; it returns false in every case.
                                    if (DEG) {
                                        String modelName = "";
                                        switch (model) {
                                            case 0:
                                                modelName = "头发";
                                                break;
                                            case 1:
                                                modelName = "美妆";
                                                break;
                                            case 2:
                                                modelName = "特效";
                                                break;
                                            case 3:
                                                modelName = "背景";
                                                break;
                                            case 4:
                                                modelName = "描边";
                                                break;
                                            default:
                                                modelName = "其他" + String.valueOf(model);
                                                break;
                                        }

                                        TraceLog.v(TAG, modelName + "时间：" + usetime + "ms");
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mSketchTask.onFail(0);
                    }
                    }
                }
            };

            // The first call starts a looper thread and creates a handler for its looper, so every sketch
            // request runs on that one thread, one at a time.
            if (mSketchHandler == null) {
                HandlerThread sketchThread = new HandlerThread("SketchProcessor processSketchSelfie");
                sketchThread.start();
                mSketchHandler = new Handler(sketchThread.getLooper());
                mSketchHandler.post(mFilterRunnable);
            } else {
                // Drops any queued request that has not started yet, so only the latest one runs
                // after the current one; dropped requests never get a callback.
                mSketchHandler.removeCallbacksAndMessages(null);
                mSketchHandler.post(mFilterRunnable);
            }
        }
    }

    /**
     * 设置图片
     */
    private void resetPhoto(final String photoPath) {
        resetPhoto(photoPath, null, null, true);
    }

    /**
     * Loads a photo and prepares it for filtering. When both nativeBitmap and faceData are given
     * they are used directly and the bitmap becomes owned here; otherwise the photo is read from
     * photoPath and faces are detected. With synchron false the work runs on a new thread and the
     * method returns immediately.
     */
    public void resetPhoto(final String photoPath, final NativeBitmap nativeBitmap, final FaceData faceData, boolean synchron) {

        Runnable mResetTask = new Runnable() {
            @Override
            public void run() {
                synchronized (SketchProcessor.this) {
                    // A null path, or the path already loaded, does nothing, so the same photo is
                    // never processed twice.
                    if ((null != photoPath) && !photoPath.equals(mPicturePath)) { // 防止重复加载同一张

                        // 记录旧数据，新图片处理完成后再释放
                        NativeBitmap oldSourceNative = mSourceNative;
                        NativeBitmap oldHairDetectorResult = mHairDetectorResult;
                        NativeBitmap oldBodyDetectorResult = mBodyDetectorResult;
                        NativeBitmap oldSkinDetectorResult = mSkinDetectorResult;

                        long currentTimeMillis = System.currentTimeMillis();

                        FaceData loadPhotoFaceData;
                        // Both values must be supplied to skip loading; if either is null the file
                        // is decoded and the other supplied value is ignored.
                        if (null == nativeBitmap || faceData == null) {

                            Bitmap loadBitmap = BitmapUtil.loadBitmap(photoPath);
                            // Returning here keeps the old photo and path in place, which
                            // getSketchSelfie reads as failure.
                            if (loadBitmap == null) {
                                return;
                            }

                            mSourceNative = NativeBitmap.createBitmap(loadBitmap.getWidth(), loadBitmap.getHeight());
                            NativeBitmap.drawBitmap(loadBitmap, mSourceNative);

                            // The pixels now live in mSourceNative, so the Java bitmap is recycled
                            // right away.
                            loadBitmap.recycle();
                            mFaceDetector.faceDetect_init(BaseApplication.a());
                            // Up to two faces are detected, but initBitmap uses only the first
                            // face rectangle.
                            mFaceDetector.faceDetect_setMaxFaceCount(2);
                            loadPhotoFaceData = mFaceDetector.faceDetect_NativeBitmap(mSourceNative);


                        } else {
                            // A supplied bitmap is cut, scaled, recycled and released by this
                            // object like a loaded one, so the caller should not keep using it.
                            mSourceNative = nativeBitmap;
                            loadPhotoFaceData = faceData;
                        }

                        try {
                            initBitmap(loadPhotoFaceData);
                        } catch (RuntimeException e) {
                            // Rolls back to the previous source so a failed load leaves the old
                            // photo usable; the exception still reaches the caller.
                            releaseNativeBitmap(mSourceNative);
                            mSourceNative = oldSourceNative;
                            throw e;
                        }

                        // Without loaded models the mask fields keep the old masks, which are
                        // recycled below; getSketchSelfie sees them as recycled and recomputes
                        // them.
                        if (hansInit()) {
                            setHairBodySkinData();
                        }

                        // Set only after cropping and masks are done, so a partially loaded photo
                        // is never treated as cached.
                        mPicturePath = photoPath;

                        if (DEG) {
                            long resaultTime = (System.currentTimeMillis() - currentTimeMillis);
                            TraceLog.v(TAG, "人脸检测时间：" + resaultTime  + "ms");
                        }

                        // The old bitmaps are freed only after the new ones are ready, so a
                        // rollback above can still restore the old source.
                        releaseExpiredBitmap(oldSourceNative, oldHairDetectorResult, oldBodyDetectorResult, oldSkinDetectorResult);

                    }
                }
            }
        };

        if (synchron) {
            mResetTask.run();
        } else {
            new Thread(mResetTask, "SketchProcessor resetPhoto").start();
        }
    }

    private void setHairBodySkinData() {
        // Masks are computed at half resolution with integer division: a 1001x1335 source gives a
        // 500x667 copy.
        NativeBitmap scaleNativeBitmap = NativeBitmap.createBitmap(mSourceNative.getWidth() / 2, mSourceNative.getHeight() / 2);
        NativeBitmap.drawBitmap(mSourceNative, scaleNativeBitmap);
        try {
            Bitmap mHairDetectorBitmap = mteHairDetector.detect_nativeBitmap(scaleNativeBitmap);
            // Each model returns a Java bitmap, which is copied into a native bitmap and then
            // recycled.
            mHairDetectorResult = NativeBitmap.createBitmap(mHairDetectorBitmap.getWidth(), mHairDetectorBitmap.getHeight());
            NativeBitmap.drawBitmap(mHairDetectorBitmap, mHairDetectorResult);
            mHairDetectorBitmap.recycle();

            Bitmap mBodyDetectorBitmap = mteWholeBodyDetector.detect_nativeBitmap(scaleNativeBitmap);
            mBodyDetectorResult = NativeBitmap.createBitmap(mBodyDetectorBitmap.getWidth(), mBodyDetectorBitmap.getHeight());
            NativeBitmap.drawBitmap(mBodyDetectorBitmap, mBodyDetectorResult);
            mBodyDetectorBitmap.recycle();

            Bitmap mSkinDetectorBitmap = mteSkinDetector.detect_nativeBitmap(scaleNativeBitmap);
            mSkinDetectorResult = NativeBitmap.createBitmap(mSkinDetectorBitmap.getWidth(), mSkinDetectorBitmap.getHeight());
            NativeBitmap.drawBitmap(mSkinDetectorBitmap, mSkinDetectorResult);
            mSkinDetectorBitmap.recycle();

            // The filter processor takes the masks in the order body, hair, skin.
            mteCloudFilterProcessor.setBodyHairSkinMask(mBodyDetectorResult, mHairDetectorResult, mSkinDetectorResult);

        } catch (Exception e) {
            if (DEG) {
                TraceLog.e(TAG, "检测头发、身体、皮肤数据失败");
            }
            // Any mask field still pointing at an earlier result is released too; null or already
            // recycled ones are skipped.
            releaseExpiredBitmap(mHairDetectorResult, mBodyDetectorResult, mSkinDetectorResult);

            mHairDetectorResult = null;
            mBodyDetectorResult = null;
            mSkinDetectorResult = null;
        }

        // The half-size copy is recycled on both the success and the failure path.
        scaleNativeBitmap.recycle();

    }

    /**
     * 设置裁剪，图片，人脸
     */

    private void initBitmap(FaceData mLoadFaceData) {

        // These floats track the working size through each crop and scale, while mSourceNative
        // itself is changed only at the end.
        float mSourceBitmapWidth = mSourceNative.getWidth();
        float mSourceBitmapHeight = mSourceNative.getHeight();

        Rect faceRect = mLoadFaceData.getFaceRect(0);

        float faceHeightRatio_o = faceRect.height() / mSourceBitmapHeight;
        float faceCenterX = faceRect.centerX(); // 人脸中心X

        TraceLog.d(TAG, faceHeightRatio_o + "  人脸比例");

        // Cut sizes are always in source pixels; amounts found after scaling are divided by scale
        // before being added.
        int cut_left_size = 0;
        int cut_top_size = 0;
        int cut_right_size = 0;
        int cut_bottom_size = 0;

        // 人脸占图片高的比例小于0.25时，按人脸位置先裁剪
        if (faceHeightRatio_o < TARGET_FACE_HEIGHT_MIN_PERCENT) {

            // Keeps 1.3 face heights above and 1.7 below. Example: a 4000-high image with face top
            // 1500 and bottom 1900 (height 400) gives cut_top 980 and cut_bottom 1420, leaving
            // 1600 = 4 face heights.
            if (faceRect.top >= faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT
                    && mSourceBitmapHeight - faceRect.bottom >= faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT) { // 人脸上下空间足够，居中裁剪
                cut_top_size = (int) (faceRect.top - faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT);
                cut_bottom_size = (int) (mSourceBitmapHeight - faceRect.bottom - faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT);

            } else if (faceRect.top >= faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT) { // 下面不够，把不够的补到上边
                // Example: image 4000, face 3400 to 3800; only 200 of the needed 680 is below, so
                // the 480 shortfall also stays above: cut_top = 3400 - 520 - 480 = 2400.
                float bottomlastHeight = faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT - (mSourceBitmapHeight - faceRect.bottom);
                cut_top_size = (int) (faceRect.top - faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT - bottomlastHeight);
            } else if (mSourceBitmapHeight - faceRect.bottom >= faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT) { // 上面不够，把不够的补到下边
                // Example: image 4000, face 200 to 600; 320 of the needed 520 is missing above, so
                // cut_bottom = 3400 - 680 - 320 = 2400.
                float topLastHeight = faceRect.height() * TOP_LEFT_MAX_TIMES_OF_FACE_HEIGHT - faceRect.top;
                cut_bottom_size = (int) ((mSourceBitmapHeight - faceRect.bottom - faceRect.height() * BOTTOM_LEFT_MAX_TIMES_OF_FACE_HEIGHT) - topLastHeight);
            }

            mSourceBitmapHeight = mSourceBitmapHeight - cut_top_size - cut_bottom_size;

            // 宽度保留人脸高的3倍，以人脸为中心左右裁剪
            float keepWidth = Math.min(mSourceNative.getWidth(), faceRect.height() * 3);
            // If three face heights would not even cover the face width, the full width is kept.
            if (keepWidth <= faceRect.width()) {
                keepWidth = mSourceBitmapWidth;
            }

            // Example: width 3000, face height 400, face centre 1500 gives keepWidth 1200, cutting
            // 900 from each side.
            if (mSourceBitmapWidth - faceCenterX >= keepWidth / 2 && faceCenterX >= keepWidth / 2) {
                cut_left_size = (int) (faceCenterX - keepWidth / 2);
                cut_right_size = (int) (mSourceBitmapWidth - faceCenterX - keepWidth / 2);
            } else if (mSourceBitmapWidth - faceCenterX >= keepWidth / 2) {
                // Face close to the left edge: the kept strip starts at 0 and only the right is
                // cut, e.g. width 3000 and keep 1200 cut 1800.
                cut_right_size = (int) (mSourceBitmapWidth - keepWidth);
            } else if (faceCenterX >= keepWidth / 2) {
                cut_left_size = (int) (mSourceBitmapWidth - keepWidth);
            }

            mSourceBitmapWidth = mSourceBitmapWidth - cut_left_size - cut_right_size;

            // Moves the face rectangle into the coordinates of the cropped area, which the later
            // steps work in.
            faceRect.set(faceRect.left - cut_left_size, faceRect.top - cut_top_size, faceRect.right - cut_left_size, faceRect.bottom - cut_top_size);
        }

        float scale;
        // Example: 2000x2050 is within 5%, scaleX 0.48 beats scaleY 0.468, so the image becomes
        // 960x984; this branch does no further trimming.
        if (mSourceBitmapWidth >= TARGET_LARGE_WIDTH && mSourceBitmapHeight >= TARGET_LARGE_WIDTH
                && RoundCheck(mSourceBitmapWidth, mSourceBitmapHeight)) { // 接近正方形的大图，按960缩放

            float scaleX = TARGET_LARGE_WIDTH / mSourceBitmapWidth;

            float scaleY = TARGET_LARGE_WIDTH / mSourceBitmapHeight;
            if (scaleX >= scaleY) {
                scale = scaleX;
            } else {
                scale = scaleY;
            }

            faceRect.set((int) (faceRect.left * scale), (int) (faceRect.top * scale), (int) (faceRect.right * scale), (int) (faceRect.bottom * scale));

        } else {

            // The larger factor is used, so one side lands exactly on target and the other stays
            // above it. Example: 2400x2000 gives scale 0.64 and 1536x1280.
            if (mSourceBitmapWidth > TARGET_LARGE_WIDTH && mSourceBitmapHeight > TARGET_LARGE_HEIGHT) { // 长高都大于960、1280
                float scaleX = TARGET_LARGE_WIDTH / mSourceBitmapWidth;
                float scaleY = TARGET_LARGE_HEIGHT / mSourceBitmapHeight;
                if (scaleX >= scaleY) {
                    scale = scaleX;
                } else {
                    scale = scaleY;
                }
                mSourceBitmapWidth = mSourceBitmapWidth * scale;
                mSourceBitmapHeight = mSourceBitmapHeight * scale;
                faceRect.set((int) (faceRect.left * scale), (int) (faceRect.top * scale), (int) (faceRect.right * scale), (int) (faceRect.bottom * scale));
            } else {
                scale = 1;
            }

            // Excess width is split in proportion to the space left and right of the face, so the
            // face keeps its relative position. Dividing by scale turns scaled pixels back into
            // source pixels, because the cut is applied before scaling.
            if (mSourceBitmapWidth > TARGET_LARGE_WIDTH) {
                // Example: width 1536 has 576 extra; face left 500 and right 800 leave 500 and 736
                // of space, so 233 is cut left and 343 right, which is 364 and 535 source pixels
                // at scale 0.64.
                float L2 = mSourceBitmapWidth - TARGET_LARGE_WIDTH;
                float cude_faceSizeR = (faceRect.left);
                float cude_faceSizeL = mSourceBitmapWidth - (faceRect.right);
                int L_CL = (int) (L2 * cude_faceSizeR / (cude_faceSizeR + cude_faceSizeL));

                int L_CR = (int) (L2 - L_CL);

                cut_left_size = (int) (cut_left_size + L_CL / scale);
                cut_right_size = (int) (cut_right_size + L_CR / scale);

                faceRect.set(faceRect.left - L_CL, faceRect.top, faceRect.right - L_CL, faceRect.bottom);

                mSourceBitmapWidth = mSourceBitmapWidth - L_CL - L_CR;

            }

            // Extra height is split the same way, by the space above versus below the face.
            if (mSourceBitmapHeight > TARGET_LARGE_HEIGHT) {
                float H2 = mSourceBitmapHeight - TARGET_LARGE_HEIGHT;

                float L2X = (faceRect.top);
                float cude_faceSizeTop2X = mSourceBitmapHeight - (faceRect.bottom);
                float L2_CL = H2 * L2X / (L2X + cude_faceSizeTop2X);

                int L2_CL2 = (int) L2_CL;
                int L2_CR = (int) (H2 - L2_CL);

                cut_bottom_size = (int) (cut_bottom_size + L2_CR / scale);

                faceRect.set(faceRect.left, faceRect.top - L2_CL2, faceRect.right, faceRect.bottom - L2_CL2);

                cut_top_size = (int) (cut_top_size + L2_CL2 / scale);

                mSourceBitmapHeight = mSourceBitmapHeight - L2_CL2 - L2_CR;

            }

            // Trims images taller than 3:4. Example: 900x1280 keeps 1200 and cuts 80; face 400 to
            // 700 gives 32 from the top and 47 from the bottom.
            if ((mSourceBitmapHeight / 4) > (mSourceBitmapWidth / 3)) { // 减短高，注意不要切掉脸

                float keep_SH = (mSourceBitmapWidth / 3) * 4;
                float cut_SH = mSourceBitmapHeight - keep_SH;
                // If the kept height would not exceed the face height, the cut is set to zero so
                // the face is never cut.
                if ((mSourceBitmapHeight - cut_SH) <= faceRect.height()) { // 裁减太小，或脸被切了
                    cut_SH = 0;
                }

                float L2X = (faceRect.top);
                float cude_faceSizeTop2X = mSourceBitmapHeight - (faceRect.bottom) + L2X;
                float faceRatioSH = (cut_SH * L2X / (cude_faceSizeTop2X));
                int faceRatioSHInt = (int) faceRatioSH;

                cut_top_size = (int) (cut_top_size + faceRatioSHInt / scale);

                cut_bottom_size = (int) ((int) (cut_SH - faceRatioSH) / scale + cut_bottom_size);

                faceRect.set(faceRect.left, faceRect.top - faceRatioSHInt, faceRect.right, faceRect.bottom - faceRatioSHInt);
            }

        }

        // All cuts and the scale are applied in one pass to the native bitmap and the face data,
        // only when something changed.
        if (cut_left_size != 0 || cut_top_size != 0 || cut_right_size != 0 || cut_bottom_size != 0 || scale != 1) {

            TraceLog.d(TAG, "需要裁剪或缩放：" + mSourceNative.getWidth() + "*" + mSourceNative.getHeight());

            // The rectangle is in source pixel coordinates, since every cut was converted back to
            // source pixels.
            Rect rect = new Rect(cut_left_size, cut_top_size, mSourceNative.getWidth() - cut_right_size,
                    mSourceNative.getHeight() - cut_bottom_size);
            ImageEditProcessor.cut(mSourceNative, rect);
            MTFaceUtils.cutFaceData(mLoadFaceData, rect);
            // Scaling follows the cut, so the face data and the bitmap are scaled from the cropped
            // size.
            if(scale != 1) {
                MTFaceUtils.scaleFaceData(mLoadFaceData, scale);
                NativeBitmap nativeNewBitmap = mSourceNative.scale((int) (mSourceNative.getWidth() * scale),
                        (int) (mSourceNative.getHeight() * scale));
                mSourceNative.recycle();
                mSourceNative = nativeNewBitmap;
            }
        }

        // InterPoint is run on the final cropped, scaled image and face data, and all three go to
        // the filter processor together.
        InterPoint interPoint = new InterPoint();
        interPoint.run(mSourceNative, mLoadFaceData);

        mteCloudFilterProcessor.setImage(mSourceNative, mLoadFaceData, interPoint);
    }


    /**
     * Near square means height within 5% of width, inclusive: width 1000 accepts heights 950 to
     * 1050.
     */
    private boolean RoundCheck(float width, float height) { // 是否接近正方形
        if (height >= width * 0.95f && height <= width * 1.05f) {
            return true;
        }
        return false;
    }

    /**
     * Releases each given bitmap; null or already recycled entries are skipped.
     */
    private void releaseExpiredBitmap(NativeBitmap...nativeBitmaps) {
        for (NativeBitmap give: nativeBitmaps) {
            releaseNativeBitmap(give);
        }
    }

    /**
     * Quits the sketch thread's looper after dropping its queued requests; a later getSketchSelfie
     * would start a new thread because the handler is set to null.
     */
    public void destroy() {
        releaseNativeBitmap(mSourceNative);
        mteCloudFilterProcessor.releaseMemory();
        if (mSketchHandler != null) {
            mSketchHandler.removeCallbacksAndMessages(null);
            mSketchHandler.getLooper().quit();
            mSketchHandler = null;
        }
    }

    /**
     * Safe to call repeatedly on the same bitmap because recycled ones are skipped.
     */
    private  void releaseNativeBitmap(NativeBitmap nativeBitmap) {
        if (nativeBitmap != null && !nativeBitmap.isRecycled()) {
            nativeBitmap.recycle();
        }
    }


    public interface Callback {
        /**
         * Receives the photoPath that was requested, not a new file, together with the rendered
         * bitmap.
         */
        void onSuccess(String sketchPicPath, Bitmap bitmap);

        void onFail(int error);
    }
}
