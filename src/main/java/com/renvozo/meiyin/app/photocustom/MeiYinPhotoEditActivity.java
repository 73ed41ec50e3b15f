/*
 * Lets the user place and crop each selected photo inside a product template's window, one photo
 * at a time. startEdit downloads the template's base and mask images through Glide.
 * onBothImageDownloaded cuts the mask shape out of the base, sizes the mask view and the crop
 * area, and starts EditPhotoTask, which decodes and downscales the current photo off the main
 * thread before setPhotoToEdit hands it to the crop view. mIndex picks both the sku model and the
 * image in MeiYin's shared image config. The replace button opens the album with request code
 * 1000, and finish waits for the crop view's pending tasks before the screen closes.
 */
package com.renvozo.meiyin.app.photocustom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.listener.SkuImageLoadListener;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomSkuModel;
import com.renvozo.meiyin.app.photolomo.widget.CropImageView;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MeiYinPhotoEditActivity extends MeiYinBaseActivity implements View.OnClickListener, SkuImageLoadListener.Callback<Bitmap>, CropImageView.OnEditStateChangedListener, CropImageView.TipUserListener {
    /**
     * Used both as the launch extra that sets mIndex and as the result extra that reports the
     * index reached with the next button.
     */
    public static final String EXTRA_INDEX_AT_PREVIEW = "index_at_preview";
    private static final String EXTRA_PHOTO_CHECK_PERCENT = "photo_check_percent";
    private static final String EXTRA_PHOTO_SKU_MODELS = "photo_sku_models";
    private static final String EXTRA_TITLE = "photo_edit_title";
    /**
     * Full fade time in milliseconds; showReplaceBtn uses only the share of it that matches the
     * alpha still to recover.
     */
    private static final int SHOW_HIDE_DURATION = 400;
    /**
     * Idle time in milliseconds before the replace button fades out.
     */
    private static final int DELAY_MILLIS = 5000;


    private CropImageView mCropView;
    private int mIndex;
    private Bitmap mSkuBitmap;
    private EditPhotoTask mEditPhotoTask;

    private ImageBean mReplacedBean;//如果此参数不为null，即表示发生过替换图片，因而需要在后退时fallback此图
    private ArrayList<PhotoCustomSkuModel> mSkuModels;
    /**
     * Width-to-height ratio of the available area, compared with the template's ratio to choose
     * which side fills the screen.
     */
    private float mCropAreaScale;
    /**
     * Available width and height in pixels: the screen minus fixed dp margins, set in onCreate.
     */
    private float mMaxW;
    private float mMaxH;
    private View mCompleteBtn;
    private View mNextBtn;
    private ImageView mMaskIv;
    private View mCropLayout;
    private TextView mPixTipTv;
    /**
     * Makes finish run its shutdown only once, even if both the back key and the complete button
     * trigger it.
     */
    private boolean mWaitingToFinish;
    /**
     * Percentage of the template's shorter pixel side that a photo must reach; defaults to 50 when
     * the extra is absent.
     */
    private int mPhotoCheckPercent;
    private String mTitleStr;
    private TextView mTitleTv;
    private View mReplaceBtn;
    /**
     * Only the delayed hide task is posted here, so removeCallbacksAndMessages(null) cancels
     * exactly that pending fade.
     */
    private Handler mHandler = new Handler();
    private Animator mHideReplaceAnim;
    private Animator mShowReplaceAnim;
    private Runnable mHideReplaceBtnTask = () -> hideReplaceBtn();


    /**
     * The animator is created once and always runs from alpha 1 to 0, so a half-visible button
     * jumps to full before fading.
     */
    private void hideReplaceBtn() {
        if (mHideReplaceAnim == null) {
            mHideReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "alpha", 1f, 0f);
        }
        mHideReplaceAnim.setDuration(SHOW_HIDE_DURATION);
        mHideReplaceAnim.start();
    }

    private void initView() {
        initToolBar(R.id.meiyin_photo_edit_tool_bar, getString(R.string.meiyin_edit_photo_1));
        mMaskIv = (ImageView) findViewById(R.id.meiyin_photo_mask_iv);
        mPixTipTv = (TextView) findViewById(R.id.meiyin_photo_edit_pix_tip_tv);
        mTitleTv = (TextView) findViewById(R.id.meiyin_photo_edit_title_tv);
        mCropView = (CropImageView) findViewById(R.id.meiyin_photo_edit_civ);
        mNextBtn = findViewById(R.id.meiyin_photo_btn_edit_next);
        mCropLayout = findViewById(R.id.meiyin_photo_edit_crop_layout);
        mReplaceBtn = findViewById(R.id.meiyin_photo_edit_replace_iv);
        mCompleteBtn = findViewById(R.id.meiyin_photo_btn_complete);
        mCompleteBtn.setOnClickListener(this);
        mReplaceBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mCropView.setTipUserListener(this);
        mCropView.setOnEditStateChangedListener(this);
        // The next button is hidden on the last selected image because there is no later index to
        // advance to.
        if (mIndex == MeiYin.getImageConfig().getSelectedImageCount() - 1) {
            mNextBtn.setVisibility(View.GONE);
        }
        setCurrentTitle();
    }


    /**
     * positionAtAlbum becomes mIndex, and the caller gets the result through onActivityResult with
     * requestCode.
     */
    public static void launch(Activity context, ArrayList<PhotoCustomSkuModel> skuModels, String title, int photoCheckPercent, int positionAtAlbum, int requestCode) {
        Intent intent = new Intent(context, MeiYinPhotoEditActivity.class);
        intent.putExtra(EXTRA_PHOTO_SKU_MODELS, skuModels);
        intent.putExtra(EXTRA_PHOTO_CHECK_PERCENT, photoCheckPercent);
        intent.putExtra(EXTRA_INDEX_AT_PREVIEW, positionAtAlbum);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Joins the launch title and the sku subtitle, e.g. "A" plus "B" gives "AB"; either alone is
     * used as is, and when both are null or empty the title is cleared.
     */
    private void setCurrentTitle() {
        String title = mSkuModels.get(mIndex).subTitle;
        if (mTitleStr != null) {
            if (title == null) {
                title = mTitleStr;
            } else {
                title = mTitleStr + title;
            }
        }
        if (TextUtils.isEmpty(title)) {
            mTitleTv.setText("");
        } else {
            mTitleTv.setText(getString(R.string.meiyin_edit_photo_title, title));
        }
    }

    /**
     * The fade-in duration is scaled to the remaining alpha, e.g. alpha 0.5 gives 200 ms; a
     * running fade-in is left alone and any fade-out is cancelled.
     */
    private void showReplaceBtn() {
        float alpha = mReplaceBtn.getAlpha();
        if (alpha != 1f) {
            if (mShowReplaceAnim != null && mShowReplaceAnim.isRunning()) return;
            mShowReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "alpha", alpha, 1f);
            mShowReplaceAnim.setDuration((long) ((1f - alpha) * SHOW_HIDE_DURATION));
            if (mHideReplaceAnim != null) {
                mHideReplaceAnim.cancel();
            }
            mShowReplaceAnim.start();
        }
    }

    /**
     * Both downloads report to the same listener, which calls back onBothImageDownloaded or
     * onLoadingFailed on this activity; the buttons stay disabled until setPhotoToEdit or a failed
     * EditPhotoTask re-enables them.
     */
    private void startEdit() {
        PhotoCustomSkuModel skuModel = mSkuModels.get(mIndex);
        setLoadingState(true);

        SkuImageLoadListener listener = new SkuImageLoadListener<>(skuModel.baseUrl, skuModel.maskUrl, this, this, false, Bitmap.class);
        listener.setHandleLoadingDialog(false);
        Glide.with(this).downloadOnly().load(skuModel.baseUrl).listener(listener).submit();
        Glide.with(this).downloadOnly().load(skuModel.maskUrl).listener(listener).submit();

        setCurrentTitle();
    }

    /**
     * Controls are disabled first so no new crop task can start while the screen is closing.
     */
    @Override
    public void finish() {
        if (mWaitingToFinish) return;
        mWaitingToFinish = true;
        mCompleteBtn.setEnabled(false);
        mNextBtn.setEnabled(false);
        mCropView.setEnabled(false);

        if (mCropView.isAllCropTaskDone()) {
            super.finish();
            return;
        }

        //需要等待裁切完成以后才真正关闭此界面
        new Thread(() -> {
            for (Future future : mCropView.getCropTaskFutureList()) {
                if (!future.isDone()) {
                    try {
                        future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
            // super.finish is posted back to the main thread through the crop view once every
            // future has completed.
            mCropView.post(() -> {
                super.finish();
            });
        }, "MeiYinPhotoEditActivity cropImage").start();
    }

    @Override
    protected String getPageName() {
        return "calendar-edit";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 comes from the replace button's album launch; on success the image now stored
        // at mIndex is decoded again, reusing the template composed earlier.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            mEditPhotoTask = new EditPhotoTask(this, mSkuModels.get(mIndex));
            String path = MeiYin.getImageConfig().getImageByIndex(mIndex).getImagePath();
            mEditPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } else if (mReplacedBean == MeiYin.getImageConfig().getImageByIndex(mIndex)) {
            // A cancelled or failed album pick with no earlier replacement clears the saved bean,
            // as there is nothing to restore on back.
            mReplacedBean = null;
        }
    }

    /**
     * If a replacement happened, the image saved before the first album pick is put back at mIndex
     * so the config is left unchanged.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mReplacedBean != null) {//表示替换process
            MeiYin.getImageConfig().getImageList().remove(mIndex);
            MeiYin.getImageConfig().getImageList().add(mIndex, mReplacedBean);
        }
    }

    @Override
    public void onBothImageDownloaded(int width, int height, Bitmap baseUrlBitmap, Bitmap maskUrlBitmap, String baseUrl, String maskUrl, int requestCode) {
        PhotoCustomSkuModel skuModel = mSkuModels.get(mIndex);
        Bitmap result = Bitmap.createBitmap(baseUrlBitmap.getWidth(), baseUrlBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(baseUrlBitmap, 0, 0, paint);
        // DST_OUT erases base pixels wherever the mask is opaque, which leaves a transparent
        // window for the photo.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Rect dstRect = new Rect();
        // The window starts at a percentage of the base size and spans the mask scaled by
        // maskScale, e.g. base width 1000 and percentX 20 give left 200, and a 400-wide mask at
        // scale 1.5 gives right 800.
        dstRect.left = (int) (baseUrlBitmap.getWidth() * skuModel.getPercentX()) / 100;
        dstRect.top = (int) (baseUrlBitmap.getHeight() * skuModel.getPercentY()) / 100;
        dstRect.right = dstRect.left + (int) (maskUrlBitmap.getWidth() * skuModel.maskScale);
        dstRect.bottom = dstRect.top + (int) (maskUrlBitmap.getHeight() * skuModel.maskScale);
        canvas.drawBitmap(maskUrlBitmap, null, dstRect, paint);

        // Only the top-left corner of this rect is read: the base colour there becomes the crop
        // view background, and the bounds check keeps getPixel inside the bitmap.
        Rect dstRect2 = new Rect();
        dstRect2.left = (int) (baseUrlBitmap.getWidth() * skuModel.getPercentX() / 100d);
        dstRect2.right = (int) (dstRect2.left + baseUrlBitmap.getWidth() * skuModel.maskScale);
        dstRect2.top = (int) (baseUrlBitmap.getHeight() * skuModel.getPercentY() / 100d);
        dstRect2.bottom = (int) (dstRect2.top + baseUrlBitmap.getHeight() * skuModel.maskScale);
        if (dstRect2.left < baseUrlBitmap.getWidth() && dstRect2.top < baseUrlBitmap.getHeight()) {
            int pixel = baseUrlBitmap.getPixel(dstRect2.left, dstRect2.top);
            mCropView.setBackgroundColor(pixel);
        }

        mSkuBitmap = result;

        // Fits the template into the available area, e.g. area 1000x1500 (ratio 0.67) with a
        // square template (ratio 1) gives width 1000 and height 1000.
        float imageScale = (float) baseUrlBitmap.getWidth() / (float) baseUrlBitmap.getHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMaskIv.getLayoutParams();
        if (imageScale > mCropAreaScale) {
            lp.width = (int) mMaxW;
            lp.height = (int) (mMaxW / imageScale);
        } else {
            lp.height = (int) mMaxH;
            lp.width = (int) (mMaxH * imageScale);
        }
        mMaskIv.setLayoutParams(lp);

        // The crop area takes the same share of the displayed mask as the window takes of the
        // base, e.g. a 600-px window on a 1000-px base shown 900 wide gives 540; the margins use
        // the same percentages.
        FrameLayout.LayoutParams cropLayoutParams = (FrameLayout.LayoutParams) mCropLayout.getLayoutParams();
        FrameLayout.LayoutParams cropViewParams = (FrameLayout.LayoutParams) mCropView.getLayoutParams();
        float widthProportion = (float) dstRect.width() / (float) baseUrlBitmap.getWidth();
        float heightProportion = (float) dstRect.height() / (float) baseUrlBitmap.getHeight();
        cropLayoutParams.width = (int) (lp.width * widthProportion);
        cropViewParams.width = cropLayoutParams.width;
        cropLayoutParams.height = (int) (lp.height * heightProportion);
        cropViewParams.height = cropLayoutParams.height;
        cropLayoutParams.leftMargin = (int) (lp.width * skuModel.getPercentX() / 100.0);
        cropLayoutParams.topMargin = (int) (lp.height * skuModel.getPercentY() / 100.0);

        mCropLayout.setLayoutParams(cropLayoutParams);
        mCropView.setLayoutParams(cropViewParams);

        // Starts decoding the photo only after the layout is sized, because setPhotoToEdit needs
        // the composed mSkuBitmap.
        mEditPhotoTask = new EditPhotoTask(this, mSkuModels.get(mIndex));
        String path = MeiYin.getImageConfig().getImageByIndex(mIndex).getImagePath();
        mEditPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while isProcessing(500) is true.
        if (isProcessing(500)) return;
        if (v.getId() == R.id.meiyin_photo_btn_complete) {
            mCropView.saveImageToSdCard(mIndex, true);
            finish();
        } else if (v.getId() == R.id.meiyin_photo_btn_edit_next) {
            // The pending fade is cancelled and the current crop is saved before mIndex moves on.
            mHandler.removeCallbacksAndMessages(null);
            mCropView.saveImageToSdCard(mIndex, true);
            mIndex++;
            // The result carries the new index, so the caller learns how far the user got even if
            // they leave with back.
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_INDEX_AT_PREVIEW, mIndex));
            if (mIndex == MeiYin.getImageConfig().getSelectedImageCount() - 1) {
                mNextBtn.setVisibility(View.GONE);
            }
            // The replacement record belongs to the previous index and must not be restored into
            // the new one on back.
            mReplacedBean = null;
            startEdit();
        } else if (v.getId() == R.id.meiyin_photo_edit_replace_iv) {
            // A tap on the faded-out button only reveals it and does not open the album.
            if (v.getAlpha() == 0) {
                v.setAlpha(1f);
                return;
            } else if (v.getAlpha() < 1) {
                v.setAlpha(1f);
            }
            if (mReplacedBean == null) {
                // Only the first replacement is saved, so back always restores the image that was
                // there before any album pick.
                mReplacedBean = MeiYin.getImageConfig().getImageByIndex(mIndex);
            }
            PhotoCustomSkuModel skuModel = mSkuModels.get(mIndex);
            // pix is "width,height"; the minimum size is a share of the shorter side, e.g.
            // "1200,1800" with 50 percent gives 600.
            String[] split = skuModel.pix.split(",");
            int w = NumberFormatUtil.parseInt(split[0]);
            int h = NumberFormatUtil.parseInt(split[1]);
            int checkPixel;
            if (w < h) {
                checkPixel = w * mPhotoCheckPercent / 100;
            } else {
                checkPixel = h * mPhotoCheckPercent / 100;
            }
            MeiYinAlbumActivity.launch(this, mIndex, checkPixel, checkPixel, 1000);
        }
    }

    /**
     * Finishes through super.finish when there are no images or sku models, because the overridden
     * finish reads views that initView has not yet bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_photo_edit_activity);
        mIndex = getIntent().getIntExtra(EXTRA_INDEX_AT_PREVIEW, 0);
        mPhotoCheckPercent = getIntent().getIntExtra(EXTRA_PHOTO_CHECK_PERCENT, 50);
        mSkuModels = getIntent().getParcelableArrayListExtra(EXTRA_PHOTO_SKU_MODELS);
        mTitleStr = getIntent().getStringExtra(EXTRA_TITLE);
        if (MeiYin.getImageConfig().isImageListEmpty() || mSkuModels == null || mSkuModels.isEmpty()) {
            super.finish();
            return;
        }
        mMaxW = DeviceUtil.getScreenWidth() - DeviceUtil.dip2px(35);
        mMaxH = DeviceUtil.getScreenHeight() - DeviceUtil.dip2px(270);
        mCropAreaScale = mMaxW / mMaxH;
        initView();
        startEdit();
    }

    /**
     * Cancelling the animators, the decode task and the pending fade stops later callbacks from
     * touching views of a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHideReplaceAnim != null) {
            mHideReplaceAnim.cancel();
        }
        if (mShowReplaceAnim != null) {
            mShowReplaceAnim.cancel();
        }
        mSkuBitmap = null;

        if (mEditPhotoTask != null) {
            mEditPhotoTask.cancel(true);
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onEditStateChanged(boolean isEditing) {
        mReplaceBtn.setClickable(!isEditing);
        mHandler.removeCallbacksAndMessages(null);
        showReplaceBtn();
        if (!isEditing) {
            mHandler.postDelayed(mHideReplaceBtnTask, DELAY_MILLIS);
        }
    }

    @Override
    public void onEditStateEnded() {

    }

    @Override
    public void onLoadingFailed() {
        if (com.renvozo.library.util.network.NetworkUtils.isNetworkAvailable(this)) {
            startEdit();
        } else {
            setNetworkErrorVisible(true);
        }
    }

    @Override
    protected void pullData() {
        startEdit();
    }

    @Override
    public void setButtonEnable(boolean enable) {

    }

    @Override
    public void setClipTipVisibility(boolean isVisible) {

    }

    /**
     * Enables or disables the complete, next and replace buttons together with the progress bar.
     */
    public void setLoadingState(boolean loading) {
        if (loading) {
            setProgressBarVisible(true, true);
            mCompleteBtn.setEnabled(false);
            mNextBtn.setEnabled(false);
            mReplaceBtn.setEnabled(false);
        } else {
            setProgressBarVisible(false);
            mCompleteBtn.setEnabled(true);
            mNextBtn.setEnabled(true);
            mReplaceBtn.setEnabled(true);
        }
    }

    /**
     * Recomputes the same cover scale as EditPhotoTask from the full bitmap, e.g. a 3000x2000
     * photo against pix 1200x1800 has 3000*1800 > 2000*1200, so the scale is 1800/2000 = 0.9,
     * capped at 1.
     */
    public void setPhotoToEdit(Bitmap fitBitmap, Bitmap originBitmap) {
        ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(mIndex);
        PhotoCustomSkuModel skuModel = mSkuModels.get(mIndex);
        String[] split = skuModel.pix.split(",");
        int w = NumberFormatUtil.parseInt(split[0]);
        int h = NumberFormatUtil.parseInt(split[1]);

        float minScale;
        if (originBitmap.getWidth() * h > originBitmap.getHeight() * w) {
            minScale = (float) h / (float) originBitmap.getHeight();
        } else {
            minScale = (float) w / (float) originBitmap.getWidth();
        }
        if (minScale > 1) {
            minScale = 1;
        }
        int checkPixel;
        if (w < h) {
            checkPixel = w * mPhotoCheckPercent / 100;
        } else {
            checkPixel = h * mPhotoCheckPercent / 100;
        }

        mMaskIv.setImageBitmap(mSkuBitmap);
        // The minimum scale is divided by the bean's own scale before being passed, together with
        // the saved matrix and face data.
        mCropView.setImageBitmap(fitBitmap, imageBean.getMatrix(), checkPixel, checkPixel, imageBean.getFace(), imageBean.getFaceCount(), minScale / imageBean.getScale(), imageBean.isClipFace() || imageBean.isExtreme(), originBitmap);
        imageBean.setClicked(true);
        // The extreme flag is cleared after use, so it only affects the first time this image is
        // shown.
        imageBean.setExtreme(false);
        setLoadingState(false);
        if (mHideReplaceAnim != null) {
            mHideReplaceAnim.cancel();
        }
        mReplaceBtn.setAlpha(1f);
        // The button returns to full alpha and is scheduled to fade after DELAY_MILLIS, like the
        // end of an edit.
        mHandler.postDelayed(mHideReplaceBtnTask, DELAY_MILLIS);
    }

    @Override
    public void setPixTipVisibility(boolean isVisible) {
        if (isVisible) {
            FrameLayout.LayoutParams clipLp = (FrameLayout.LayoutParams) mCropLayout.getLayoutParams();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPixTipTv.getLayoutParams();
            // Places the tip so its horizontal position follows the crop area's centre, measured
            // against half of mMaxW; crop areas shorter than half of mMaxW use a 28 dp inset from
            // their bottom, taller ones 40 dp.
            lp.leftMargin = (int) (clipLp.leftMargin + clipLp.width / 2 - mMaxW / 2);
            if (clipLp.height < mMaxW / 2f) {
                lp.topMargin = clipLp.topMargin + clipLp.height - DimenUtil.dp2px(28);
            } else {
                lp.topMargin = clipLp.topMargin + clipLp.height - DimenUtil.dp2px(40);
            }
            mPixTipTv.setLayoutParams(lp);
            mPixTipTv.setText(R.string.meiyin_pix_tip);
            mPixTipTv.setVisibility(View.VISIBLE);
        } else {
            mPixTipTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static with a weak reference so a running decode does not keep a closed activity in memory;
     * onPostExecute does nothing once the activity is gone.
     */
    private static class EditPhotoTask extends AsyncTask<String, Void, Bitmap[]> {
        private WeakReference<MeiYinPhotoEditActivity> mActivity;
        private PhotoCustomSkuModel mSkuModel;

        EditPhotoTask(MeiYinPhotoEditActivity activity, PhotoCustomSkuModel skuModel) {
            super();
            mActivity = new WeakReference<>(activity);
            mSkuModel = skuModel;
        }

        @Override
        protected Bitmap[] doInBackground(String... params) {
            // Reads only the photo's dimensions, which set the decode size limit.
            int[] widthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(params[0]);
            Bitmap originBitmap;
            String[] split = mSkuModel.pix.split(",");
            int w = NumberFormatUtil.parseInt(split[0]);
            int h = NumberFormatUtil.parseInt(split[1]);
            // When the photo is larger than the template on both sides, the limit comes from the
            // whole-number ratio, e.g. 6000x4000 against 1000x1000 gives min 4, max 1500 and a
            // limit of 2999.
            if (widthAndHeight[0] > w && widthAndHeight[1] > h) {
                int min = Math.min(widthAndHeight[0] / w, widthAndHeight[1] / h);
                int max = Math.max(widthAndHeight[0] / min, widthAndHeight[1] / min);
                int maxSize = max * 2 - 1;
                originBitmap = BitmapUtil.loadBitmap(params[0], maxSize, maxSize);
            } else {
                originBitmap = BitmapUtil.loadBitmap(params[0]);
            }
            // A failed decode returns null, which onPostExecute reports as a failure.
            if (originBitmap == null) return null;

            Bitmap result;
            float minScale;
            // The scale makes the photo just cover the template: the relatively wider side is
            // fitted by height, e.g. 3000x2000 against 1200x1800 gives 0.9 and a 2700x1800 bitmap.
            if (originBitmap.getWidth() * h > originBitmap.getHeight() * w) {
                minScale = (float) h / (float) originBitmap.getHeight();
            } else {
                minScale = (float) w / (float) originBitmap.getWidth();
            }
            if (minScale > 1) {
                minScale = 1;
            }
            // At scale 1 the photo is never enlarged; a mutable ARGB_8888 copy is used instead.
            if (minScale == 1) {
                result = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                int scaledWidth = Math.round(originBitmap.getWidth() * minScale);
                int scaledHeight = Math.round(originBitmap.getHeight() * minScale);
                try {
                    result = Bitmap.createScaledBitmap(originBitmap, scaledWidth, scaledHeight, true);
                } catch (OutOfMemoryError o) {
                    // After running out of memory, the photo is reloaded at most 1500x1500 and
                    // scaled to the same size. A failed reload yields a null result, which
                    // onPostExecute reports as a failure.
                    originBitmap = BitmapUtil.loadBitmap(params[0], 1500, 1500);
                    if (originBitmap != null) {
                        result = Bitmap.createScaledBitmap(originBitmap, scaledWidth, scaledHeight, true);
                    } else {
                        result = null;
                    }
                }
            }
            // Returns the scaled bitmap for display and the decoded bitmap, which setPhotoToEdit
            // also needs.
            return new Bitmap[]{result, originBitmap};
        }

        @Override
        protected void onPostExecute(Bitmap... bitmaps) {
            MeiYinPhotoEditActivity activity = mActivity.get();
            if (activity == null) return;
            // Anything but two non-null bitmaps shows a failure toast and re-enables the buttons
            // without changing the photo.
            if (bitmaps == null || bitmaps.length != 2 || bitmaps[0] == null || bitmaps[1] == null) {
                CustomToast.getInstance().show(R.string.meiyin_process_failed);
                activity.setLoadingState(false);
            } else {
                activity.setPhotoToEdit(bitmaps[0], bitmaps[1]);
            }
        }
    }
}
