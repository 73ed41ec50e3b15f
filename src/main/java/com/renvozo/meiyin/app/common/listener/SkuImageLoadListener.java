/*
 * Waits for two Glide loads, a colour image and its alpha-mask image, and hands them to a Callback
 * together. onResourceReady matches each result's model against the two URLs and stores it. Once
 * both are held, it posts onLoadingBothComplete to the main thread. That method either passes two
 * Bitmaps or two Files through as they are, or decodes the two Files into an ARGB_8888 and an
 * ALPHA_8 Bitmap, shrinking the size limit after errors. A load failure hides the optional
 * container's progress bar, may show a network toast, and calls onLoadingFailed.
 */
package com.renvozo.meiyin.app.common.listener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.mvp.contract.Contract;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * sku正色图与alpha图加载监听<br>
 * （加载完毕后才回调监听）
 */
@SuppressWarnings("unused")
public class SkuImageLoadListener<T, ResultType> implements RequestListener<T> {

    private static final String TAG = "SkuImageLoadingListener";
    private static final boolean DEG = MeiYin.isDebug();

    /**
     * 最大尺寸，下载文件时加载图片可能OOM，当最大尺寸大于0时，表示限制图片尺寸
     */
    private int mMaxSize;

    /**
     * Results of the colour and mask loads. Each stays null until its URL's load is ready, and
     * both being set is what leads to onLoadingBothComplete.
     */
    private T mSkuTarget, mSkuMaskTarget;

    /***
     * 正色图的URL
     */
    private final String mSkuUrl;
    /***
     * 正色图Alpha通道图的URL
     */
    private final String mSkuMaskUrl;

    /**
     * When this is File.class, two File results reach the callback undecoded, with their absolute
     * paths.
     */
    private final Class<ResultType> mResultClass;

    /**
     * Weak so a pending load does not hold the screen. A null reference (no container given) lets
     * results through, while a cleared one makes completion and failure do nothing.
     */
    private WeakReference<Contract.View> mWeakReference;

    private Callback mCallback;
    private boolean mShowNetErrorToast;
    /**
     * This value and mIndex are passed unchanged to onBothImageDownloaded so the callback knows
     * which side and slot the pair belongs to.
     */
    private int mSidePosition;

    private int mIndex;
    // 是否有加载失败
    private boolean mIsLoadingFailed;
    // 是否要处理加载loading Dialog
    private boolean isHandleLoadingDialog = true;

    /**
     * Same as the main constructor with the network toast on, then sets the decode limit; 0 means
     * full size.
     */
    public SkuImageLoadListener(String skuUrl,
                                String skuMaskUrl,
                                int maxSize,
                                Contract.View progressContainer,
                                SkuImageLoadListener.Callback callback,
                                Class<ResultType> resultTypeClass) {
        this(skuUrl, skuMaskUrl, progressContainer, callback, true, resultTypeClass);
        mMaxSize = maxSize;
    }

    /**
     * Goes through the limit-setting constructor, then records the side and index.
     */
    public SkuImageLoadListener(String skuUrl,
                                String skuMaskUrl,
                                Contract.View progressContainer,
                                int maxSize,
                                SkuImageLoadListener.Callback callback,
                                int sidePosition,
                                int index,
                                Class<ResultType> resultTypeClass) {
        this(skuUrl, skuMaskUrl, maxSize, progressContainer, callback, resultTypeClass);
        mSidePosition = sidePosition;
        mIndex = index;
    }

    /**
     * Leaves mMaxSize at 0, so two File results are decoded at full size.
     */
    public SkuImageLoadListener(String skuUrl,
                                String skuMaskUrl,
                                Contract.View progressContainer,
                                SkuImageLoadListener.Callback callback,
                                int sidePosition,
                                Class<ResultType> resultTypeClass) {
        this(skuUrl, skuMaskUrl, progressContainer, callback, true, resultTypeClass);
        mSidePosition = sidePosition;
    }

    /**
     * 构造
     */
    public SkuImageLoadListener(String skuUrl,
                                String skuMaskUrl,
                                Contract.View progressContainer,
                                Callback callback,
                                boolean showNetErrorToast,
                                Class<ResultType> resultTypeClass) {
        this.mSkuUrl = skuUrl;
        this.mSkuMaskUrl = skuMaskUrl;
        if (progressContainer != null) {
            mWeakReference = new WeakReference<>(progressContainer);
        }
        this.mCallback = callback;
        this.mShowNetErrorToast = showNetErrorToast;
        this.mResultClass = resultTypeClass;
    }

    /**
     * Does nothing after setHandleLoadingDialog(false), or when the container was never given or
     * has been collected.
     */
    private void dismissProgressBar() {
        if (isHandleLoadingDialog && mWeakReference != null) {
            Contract.View view = mWeakReference.get();
            if (view != null) {
                view.setProgressBarVisible(false);
            }
        }
    }

    private void onLoadingBothComplete() {
        if (mCallback == null) {
            return;
        }
        // Proceeds when no container was given or it is still alive. A collected container drops
        // the pair without any callback.
        if (mWeakReference == null || mWeakReference.get() != null) {
            if (mSkuTarget instanceof Bitmap && mSkuMaskTarget instanceof Bitmap) {
                dismissProgressBar();
                mCallback.onBothImageDownloaded(mSidePosition, mIndex, mSkuTarget, mSkuMaskTarget, "", "", 1);
                return;
            } else if (mSkuTarget instanceof File && mSkuMaskTarget instanceof File) {
                // Paths are passed with a sampleSize of 1, since nothing was decoded.
                if (mResultClass == File.class) {
                    dismissProgressBar();
                    mCallback.onBothImageDownloaded(mSidePosition, mIndex, mSkuTarget, mSkuMaskTarget, ((File) mSkuTarget).getAbsolutePath(), ((File) mSkuMaskTarget).getAbsolutePath(), 1);
                    return;
                }
                try {
                    int sampleSize = 0;
                    Bitmap skuBitmap = null;
                    Bitmap skuMaskBitmap = null;
                    BitmapFactory.Options[] skuOptionsArr = new BitmapFactory.Options[1];
                    BitmapFactory.Options[] skuMaskOptionsArr = new BitmapFactory.Options[1];
                    String skuPath = ((File) mSkuTarget).getAbsolutePath();
                    String skuMaskPath = ((File) mSkuMaskTarget).getAbsolutePath();
                    if (TextUtils.isEmpty(skuPath) || TextUtils.isEmpty(skuMaskPath)) {
                        return;
                    }
                    dismissProgressBar();
                    // A limit of 0 decodes both files at full size. Otherwise both are bounded by
                    // mMaxSize in width and height.
                    if (mMaxSize == 0) {
                        skuBitmap = BitmapUtil.loadBitmapWithDefaultQuality(skuPath, Bitmap.Config.ARGB_8888);
                        skuMaskBitmap = BitmapUtil.loadBitmapWithDefaultQuality(skuMaskPath, Bitmap.Config.ALPHA_8);
                        sampleSize = 1;  //设置为1，不为0，0认为是采样失败
                    } else {
                        skuBitmap = BitmapUtil.loadBitmapWithDefaultQuality(skuPath, mMaxSize, mMaxSize, Bitmap.Config.ARGB_8888, skuOptionsArr);
                        skuMaskBitmap = BitmapUtil.loadBitmapWithDefaultQuality(skuMaskPath, mMaxSize, mMaxSize, Bitmap.Config.ALPHA_8, skuMaskOptionsArr);
                        // After the loads, the code reads inSampleSize from each one-element
                        // options array. Integer ratio of mask to colour sampling: 4/2 gives 2,
                        // 2/2 gives 1, and 2/4 gives 0, which the next line turns into 1.
                        sampleSize = skuMaskOptionsArr[0].inSampleSize / skuOptionsArr[0].inSampleSize;
                        sampleSize = sampleSize == 0 ? 1 : sampleSize;
                    }

                    // A null decode of either image reports failure instead of a half pair.
                    if (skuBitmap == null || skuMaskBitmap == null) {
                        mCallback.onLoadingFailed();
                    } else {
                        mCallback.onBothImageDownloaded(mSidePosition, mIndex, skuBitmap, skuMaskBitmap, skuPath, skuMaskPath, sampleSize);
                    }
                } catch (Throwable throwable) {
                    // Any Throwable, OutOfMemoryError included, halves the limit and retries:
                    // 2048, 1024, 512 and so on. When the limit reaches 0, the next try decodes at
                    // full size, and a further failure stops the retries and reports
                    // onLoadingFailed to the callback.
                    TraceLog.e(TAG, throwable.getMessage());
                    throwable.printStackTrace();
                    if (mMaxSize > 0) {
                        mMaxSize = mMaxSize / 2;
                        onLoadingBothComplete();
                    } else {
                        mCallback.onLoadingFailed();
                    }
                }
            }
        }
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<T> target, boolean isFirstResource) {
        // The flag is never reset, so after the first handled failure later ones return without
        // doing anything.
        if (!mIsLoadingFailed && (mWeakReference == null || mWeakReference.get() != null)) {
            mIsLoadingFailed = true;
            // Posted to the main thread because it touches views and shows a toast.
            new Handler(Looper.getMainLooper()).post(() -> {
                dismissProgressBar();
                if (mShowNetErrorToast) {
                    CustomToast.getInstance().show(com.renvozo.meiyin.R.string.meiyin_error_network_toast);
                }
                if (mCallback != null) {
                    mCallback.onLoadingFailed();
                }
            });
        }
        // Returning true tells Glide the failure is handled, so the target's own failure handling
        // is skipped.
        return true;
    }

    @Override
    public synchronized boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
        if (model.equals(mSkuUrl)) {
            mSkuTarget = resource;
            if (mSkuMaskTarget == null) {
                return true;
            }
        } else if (model.equals(mSkuMaskUrl)) {
            mSkuMaskTarget = resource;
            if (mSkuTarget == null) {
                return true;
            }
        } else {
            // A model matching neither URL is ignored.
            return true;
        }
        // Glide 4.9 calls a submit()'s listener on its worker thread; the callbacks touch views.
        new Handler(Looper.getMainLooper()).post(this::onLoadingBothComplete);
        // Returning true keeps Glide from delivering the resource to the target itself; the pair
        // is only used through the callback.
        return true;
    }

    /**
     * 是否需要处理加载的进度dialog
     */
    public void setHandleLoadingDialog(boolean handleLoadingDialog) {
        isHandleLoadingDialog = handleLoadingDialog;
    }

    /**
     * Both images come in one call; sampleSize is the mask-to-colour sampling ratio, at least 1.
     */
    public interface Callback<ResultType> {
        void onBothImageDownloaded(int sidePosition, int index, ResultType sku, ResultType skuMask, String skuPath, String skuMaskPath, int sampleSize);

        void onLoadingFailed();
    }

}
