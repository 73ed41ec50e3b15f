/*
 * Prepares images for upload on a single background thread. Each bean passes through unchanged
 * when its stored md5 still matches the file at its upload path. Otherwise it is cropped if
 * needed, loaded, given a Lomo border for Lomo types, recompressed into the upload cache and
 * re-hashed. For the custom photo type, the worker then renders one preview image for each global
 * ImageBean that lacks a preview upload URL and reports it as an extra bean. All results reach the
 * listener through onComplete/onError on the worker thread, and the thread checks for interruption
 * only at a few points.
 */
package com.renvozo.meiyin.app.common.upload.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.mvp.MeiYinUploadBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.config.PreviewBitmapConfig;

import java.io.File;
import java.util.List;

final class ImageProcessor {

    private static final String TAG = "ImageProcessor:upload";

    private static final boolean DEBUG = MeiYin.isDebug();

    interface ImageProcessListener {
        /**
         * 图片处理完成回调
         *
         * @param bean 图片bean
         */
        void onImageProcessComplete(MeiYinUploadBean bean);

        /**
         * 图片处理错误回调
         *
         * @param bean 图片bean
         */
        void onImageProcessError(MeiYinUploadBean bean, int messageResId);
    }

    /**
     * The current worker thread, replaced on every process() call that gets past its early
     * returns.
     */
    private Thread mThread;
    /**
     * Volatile because cancel() writes it from the caller's thread while the worker reads it.
     */
    private volatile boolean isCancel;
    /**
     * Read on each callback, so a worker that is still finishing after a newer process() call
     * reports to the newer listener.
     */
    private ImageProcessListener mProcessListener;

    private void onComplete(MeiYinUploadBean bean) {
        if (mProcessListener != null) {
            mProcessListener.onImageProcessComplete(bean);
        }
    }

    private void onError(MeiYinUploadBean bean, int msgRes) {
        if (mProcessListener != null) {
            mProcessListener.onImageProcessError(bean, msgRes);
        }
    }

    /**
     * isCancel is set as well as the interrupt, and the preview loop checks both. Nothing
     * happens if no thread has started or it is already interrupted.
     */
    void cancel() {
        if (mThread != null && !mThread.isInterrupted()) {
            isCancel = true;
            mThread.interrupt();
        }
    }

    /**
     * The listener is stored even when the method returns early, and the list is iterated on the
     * worker thread after this method returns.
     */
    void process(final List<MeiYinUploadBean> imageList, ImageProcessListener processListener, final int type) {
        this.mProcessListener = processListener;
        if (imageList == null) {
            return;
        }
        // An empty list still runs for the custom type, because its previews come from the global
        // image config and not from imageList.
        if (imageList.size() == 0 && type != ImageUploader.TYPE_PHOTO_CUSTOM) {
            return;
        }
        // The old worker is interrupted but not joined, so it can still finish and report the bean
        // it is working on.
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
        isCancel = false;
        mThread = new Thread("ImageProcessor processImage") {
            @Override
            public void run() {
                for (MeiYinUploadBean bean : imageList) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Beans of type 4 are skipped with no callback at all.
                    if (bean.getType() == 4) {
                        continue;
                    }
                    // A bean is reprocessed when it is flagged, when its upload path or md5 is
                    // empty, or when the upload file's current md5 no longer matches the stored
                    // one.
                    if (bean.isNeedProcess() || TextUtils.isEmpty(bean.getUploadPath())
                            || TextUtils.isEmpty(bean.getMd5())
                            || !bean.getMd5().equals(BitmapUtil.getFileMD5(new File(bean.getUploadPath())))) {
                        if (DEBUG) {
                            TraceLog.d(TAG, "process(): 处理照片，path=" + bean.getImagePath());
                        }
                        // 新图片需要进行压缩和处理
                        bean.setNeedProcess(true);
                        processImage(bean, type);
                    } else {
                        // 旧图片直接保持原样
                        if (DEBUG) {
                            TraceLog.i(TAG, "process(): 处理过的照片，path=" + bean.getImagePath());
                        }
                        // Already-processed beans are reported without touching any files.
                        onComplete(bean);
                    }
                }

                if (type == ImageUploader.TYPE_PHOTO_CUSTOM) {
                    // 合成预览图
                    List<ImageBean> infoList = MeiYin.getImageConfig().getImageList();
                    ImageBean info;
                    // The loop index becomes the preview bean's index, which ties the preview to
                    // its position in the global image list.
                    for (int i = 0; i < infoList.size(); i++) {
                        info = infoList.get(i);
                        if (TextUtils.isEmpty(info.getPreviewUploadUrl())) {
                            PreviewBitmapConfig previewBitmapConfig = new PreviewBitmapConfig.Builder(info.getCropPath(),
                                    info.mOutputConfig.skuModel.baseUrl,
                                    info.mOutputConfig.skuModel.maskUrl,
                                    info.mOutputConfig.skuModel.maskScale, info.mOutputConfig.skuModel.getPercentX(), info.mOutputConfig.skuModel.getPercentY(),
                                    info.mOutputConfig.previewWidth, info.mOutputConfig.previewHeight, false).build();
                            Bitmap previewBitmap = DragLayout.getPreviewBitmap(previewBitmapConfig);
                            String name = SDCardUtil.addSuffixToFileName(new File(info.getCropPath()).getName(), "_preview");
                            String path = SDCardUtil.CACHE_PATH_IMAGE_UPLOAD + name;
                            boolean result = BitmapUtil.saveImage(previewBitmap, path, true, 90);
                            // 构造预览图实体
                            ImageBean newImageBean = new ImageBean();
                            MeiYinUploadBean previewImageBean = new MeiYinUploadBean(newImageBean);
                            previewImageBean.isPreview = true;
                            previewImageBean.index = i;
                            // Cancellation is checked only after the preview has been rendered and
                            // saved, so the preview file can exist on disk even when nothing is
                            // reported.
                            if (isCancel || Thread.currentThread().isInterrupted()) {
                                return;
                            }
                            if (result) {
                                previewImageBean.setMd5(BitmapUtil.getFileMD5(new File(path)));
                                previewImageBean.setNeedProcess(false);
                                previewImageBean.setUploadPath(path);
                                onComplete(previewImageBean);
                            } else {
                                // A failed save is reported with the insufficient-memory message.
                                onError(previewImageBean, R.string.meiyin_process_failed_by_insufficient_memory);
                            }
                        }
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * 进行图片压缩处理
     *
     * @param bean 图片实体
     * @param type 图片编辑类型
     */
    private void processImage(MeiYinUploadBean bean, int type) {
        long timeStart = System.currentTimeMillis();
        if (DEBUG) {
            TraceLog.d(TAG, "processImage() start, path=" + bean.getImagePath());
        }
        // 裁剪图片
        if (!bean.isCroppedByUser() && TextUtils.isEmpty(bean.getCropPath())) {
            long timeStartCrop = System.currentTimeMillis();

            if (!BitmapUtil.cropImageToSdCard(bean, type)) {
                // 裁剪失败
                onError(bean, -1);
                return;
            } else {
                if (DEBUG) {
                    TraceLog.v(TAG, "processImage() cropImageToSdCard(), path=" + bean.getImagePath() + ", time=" + (System.currentTimeMillis() - timeStartCrop) + "ms");
                }
            }
        }

        // 处理图片
        String uploadPath = null;
        switch (type) {
            case ImageUploader.TYPE_PHOTO_6:
            case ImageUploader.TYPE_LOMO_4:
            case ImageUploader.TYPE_PHOTO_5:
            case ImageUploader.TYPE_LOMO_5:
            case ImageUploader.TYPE_PHOTO_CUSTOM:
                Bitmap bitmap = BitmapUtil.loadBitmap(bean.getCropPath());
                // Lomo types need a decoded bitmap to draw the border on. The other listed types
                // fall back to uploading the crop file itself when decoding returns null.
                if (type == ImageUploader.TYPE_LOMO_4 || type == ImageUploader.TYPE_LOMO_5) {
                    if (bitmap == null) {
                        onError(bean, R.string.meiyin_process_failed_by_insufficient_memory);
                        return;
                    }
                    // Lomo 类型需要添加边框
                    bitmap = BitmapUtil.addLomoBorder(bitmap, type);
                }

                if (bitmap != null) {
                    long timeStartSave = System.currentTimeMillis();
                    // 压缩图片, 存放于 SDCardUtil.CACHE_PATH_IMAGE_UPLOAD
                    String fileName = new File(bean.getCropPath()).getName();
                    String uploadName = SDCardUtil.addSuffixToFileName(fileName, "_compressed");
                    uploadPath = SDCardUtil.CACHE_PATH_IMAGE_UPLOAD + uploadName;
                    // Quality 90 is used for both compressed uploads and the custom-type previews.
                    if (!BitmapUtil.saveImage(bitmap, uploadPath, true, 90)) {
                        onError(bean, R.string.meiyin_process_failed);
                        return;
                    }
                    if (DEBUG) {
                        TraceLog.d("upload", "processImage() uploadPath=" + uploadPath);
                    }

                    // Debug builds also write a full-quality copy next to the compressed file.
                    // That copy is never used as the upload path.
                    if (DEBUG) {
                        String noQuality = SDCardUtil.addSuffixToFileName(fileName, "_full_quality");
                        BitmapUtil.saveImage(bitmap, SDCardUtil.CACHE_PATH_IMAGE_UPLOAD + noQuality, true);
                        TraceLog.d("upload", "processImage() full quality path=" + uploadPath);
                    }
                    if (DEBUG) {
                        TraceLog.v(TAG, "processImage() saveImage(), path=" + bean.getImagePath() + ", time=" + (System.currentTimeMillis() - timeStartSave) + "ms");
                    }
                } else {
                    uploadPath = bean.getCropPath();
                }
                // This can only be empty through the fallback branch, when the crop path itself is
                // empty.
                if (TextUtils.isEmpty(uploadPath)) {
                    // 处理失败
                    onError(bean, R.string.meiyin_process_failed);
                    return;
                }
                break;
            // Types not listed above upload the crop file as-is, without the empty-path check.
            default:
                // 其他类型无需进行处理
                uploadPath = bean.getCropPath();
                break;
        }

        bean.setUploadPath(uploadPath);
        // The md5 of the file actually uploaded is stored, so that the next process() call can
        // recognise this bean as unchanged through the md5 comparison in the loop.
        bean.setMd5(BitmapUtil.getFileMD5(new File(bean.getUploadPath())));
        bean.setNeedProcess(false);
        onComplete(bean);
        if (DEBUG) {
            TraceLog.d(TAG, "processImage() end, path=" + bean.getImagePath() + ", uploadPath=" + bean.getUploadPath() + ", md5=" + bean.getMd5() + ", time=" + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }
}
