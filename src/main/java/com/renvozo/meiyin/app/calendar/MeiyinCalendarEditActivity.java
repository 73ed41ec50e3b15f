/*
 * Lets the user crop each selected photo into a calendar page template, one page at a time, with
 * mIndex pointing both into the SKU model list and into the shared image list from
 * MeiYin.getImageConfig(). startEdit downloads the page's base and mask images through Glide into
 * a SkuImageLoadListener that reports back to onBothImageDownloaded. That callback punches the
 * mask out of the base to build the template and sizes the mask and crop views. It then starts
 * EditPhotoTask, which decodes and shrinks the user photo off the main thread and hands it to
 * setPhotoToEdit and the CropImageView. Next saves the crop and reloads at mIndex + 1, and
 * Complete saves and finishes. Replace opens the album with request code 1000, and a back press
 * restores the image that was there before. finish waits for the crop view's pending save tasks
 * before closing.
 */
package com.renvozo.meiyin.app.calendar;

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
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomSkuModel;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.listener.SkuImageLoadListener;
import com.renvozo.meiyin.app.photolomo.widget.CropImageView;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MeiyinCalendarEditActivity extends MeiYinBaseActivity implements View.OnClickListener,
        SkuImageLoadListener.Callback<Bitmap>, CropImageView.OnEditStateChangedListener,
        CropImageView.TipUserListener {
    /**
     * Public key read as the starting page in onCreate and also put in the result intent, which
     * then carries the page the user has moved on to.
     */
    public static final String EXTRA_INDEX_AT_PREVIEW = "index_at_preview";

    private static final String EXTRA_CALENDAR_SKU_MODELS = "calendar_been";
    private static final String EXTRA_PHOTO_CHECK_PERCENT = "photo_check_percent";
    private static final String EXTRA_TITLE = "calendar_title";
    private static final String EXTRA_GOODS_ID = "goods_id";
    /**
     * Time in milliseconds the replace button stays opaque before it fades out.
     */
    private static final int DELAY_MILLIS = 5000;
    /**
     * Full fade length in milliseconds; showReplaceBtn uses only the share matching the alpha
     * still to recover.
     */
    private static final int SHOW_HIDE_DURATION = 400;

    private ImageView mMaskIv;
    private TextView mPixTipTv;
    private TextView mTitleTv;
    private CropImageView mCropView;
    private View mNextBtn;
    private View mCompleteBtn;
    private View mReplaceBtn;
    private View mCropLayout;
    /**
     * Shared index into mSkuModels and into the global image list, so both lists must have an
     * entry at every value it takes.
     */
    private int mIndex;
    /**
     * Percentage of the template's shorter pix side used as the minimum crop size passed to the
     * album and the crop view.
     */
    private int mPhotoCheckPercent;
    private ArrayList<PhotoCustomSkuModel> mSkuModels;
    private EditPhotoTask mEditPhotoTask;
    private Bitmap mSkuBitmap;
    private Animator mHideReplaceAnim;
    private Animator mShowReplaceAnim;
    private Handler mHandler = new Handler();
    private String mTitleStr;
    private String mGoodsId;
    /**
     * Largest width and height the template preview may take; mCropAreaScale is their ratio and
     * decides which side bounds the fit.
     */
    private float mMaxW;
    private float mMaxH;
    private float mCropAreaScale;
    /**
     * Set on the first finish call so later calls return at once while the crop saves are awaited.
     */
    private boolean mWaitingToFinish;
    /**
     * Image bean that held mIndex before any replacement, restored on back press; null when
     * nothing has been replaced on this page.
     */
    private ImageBean mReplacedBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_calendar_edit_activity);
        mIndex = getIntent().getIntExtra(EXTRA_INDEX_AT_PREVIEW, 0);
        // Falls back to 50 percent when the caller passed no value.
        mPhotoCheckPercent = getIntent().getIntExtra(EXTRA_PHOTO_CHECK_PERCENT, 50);
        mSkuModels = getIntent().getParcelableArrayListExtra(EXTRA_CALENDAR_SKU_MODELS);
        mTitleStr = getIntent().getStringExtra(EXTRA_TITLE);
        mGoodsId = getIntent().getStringExtra(EXTRA_GOODS_ID);
        // Calls super.finish directly because the overridden finish uses mCompleteBtn and
        // mCropView, which are only assigned in initView.
        if (MeiYin.getImageConfig().isImageListEmpty() || mSkuModels == null || mSkuModels.isEmpty()) {
            super.finish();
            return;
        }
        MeiYin.logEvent("meiyin_photopreview_edit_view", "商品ID", mGoodsId);
        // Space left for the template preview after fixed margins: 35 dp of width and 270 dp of
        // height are taken from the screen size.
        mMaxW = DeviceUtil.getScreenWidth() - DeviceUtil.dip2px(35);
        mMaxH = DeviceUtil.getScreenHeight() - DeviceUtil.dip2px(270);
        mCropAreaScale = mMaxW / mMaxH;
        initView();
        startEdit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animators, the photo task and every pending handler task so none of them touch
        // views after the activity is gone; a cancelled AsyncTask does not run onPostExecute.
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

    private void initView() {
        initToolBar(R.id.meiyin_calendar_edit_tool_bar, getString(R.string.meiyin_calendar_edit_photo));
        mMaskIv = (ImageView) findViewById(R.id.meiyin_calendar_mask_iv);
        mPixTipTv = (TextView) findViewById(R.id.meiyin_calendar_edit_pix_tip_tv);
        mTitleTv = (TextView) findViewById(R.id.meiyin_calendar_edit_title_tv);
        mCropView = (CropImageView) findViewById(R.id.meiyin_calendar_edit_civ);
        mNextBtn = findViewById(R.id.meiyin_calendar_btn_edit_next);
        mCropLayout = findViewById(R.id.meiyin_calendar_edit_crop_layout);
        mReplaceBtn = findViewById(R.id.meiyin_calendar_edit_replace_iv);
        mCompleteBtn = findViewById(R.id.meiyin_calendar_btn_complete);
        mCompleteBtn.setOnClickListener(this);
        mReplaceBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mCropView.setTipUserListener(this);
        mCropView.setOnEditStateChangedListener(this);
        // On the last selected image there is no next page, so Next is hidden from the start.
        if (mIndex == MeiYin.getImageConfig().getSelectedImageCount() - 1) {
            mNextBtn.setVisibility(View.GONE);
        }
        setCurrentTitle();
    }

    public static void launch(Activity activity, ArrayList<PhotoCustomSkuModel> skuModels, String title, String goodsId,
                              int photoCheckPercent, int indexAtPreview, int requestCode) {
        Intent intent = new Intent(activity, MeiyinCalendarEditActivity.class);
        intent.putExtra(EXTRA_CALENDAR_SKU_MODELS, skuModels);
        intent.putExtra(EXTRA_PHOTO_CHECK_PERCENT, photoCheckPercent);
        intent.putExtra(EXTRA_INDEX_AT_PREVIEW, indexAtPreview);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_GOODS_ID, goodsId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while isProcessing(500) reports true.
        if (isProcessing(500)) {
            return;
        }
        if (v.getId() == R.id.meiyin_calendar_btn_complete) {
            // The save may still be running when finish is called; finish waits for it.
            mCropView.saveImageToSdCard(mIndex, true);
            finish();
        } else if (v.getId() == R.id.meiyin_calendar_btn_edit_next) {
            // Drops the pending fade-out task; setPhotoToEdit posts a new one once the next page
            // is loaded.
            mHandler.removeCallbacksAndMessages(null);
            mCropView.saveImageToSdCard(mIndex, true);
            mIndex++;
            // Set at each step so the caller learns the furthest page reached even when the user
            // leaves with back.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_INDEX_AT_PREVIEW, mIndex));
            if (mIndex == MeiYin.getImageConfig().getSelectedImageCount() - 1) {
                mNextBtn.setVisibility(View.GONE);
            }
            // The remembered bean belonged to the previous page, so keeping it would make a back
            // press put it at the new index.
            mReplacedBean = null;
            startEdit();
        } else if (v.getId() == R.id.meiyin_calendar_edit_replace_iv) {
            // A tap on a fully faded button only brings it back; a tap on a half-faded one shows
            // it and still opens the album.
            if (v.getAlpha() == 0) {
                v.setAlpha(1f);
                return;
            } else if (v.getAlpha() < 1) {
                v.setAlpha(1f);
            }
            // Kept only the first time, so after several replacements the back press still
            // restores the bean this page started with.
            if (mReplacedBean == null) {
                mReplacedBean = MeiYin.getImageConfig().getImageByIndex(mIndex);
            }
            String[] pixStrs = mSkuModels.get(mIndex).pix.split(",");
            int w = NumberFormatUtil.parseInt(pixStrs[0]);
            int h = NumberFormatUtil.parseInt(pixStrs[1]);
            // Integer math on the shorter side, e.g. pix "1200,1800" with 50 percent gives 1200 *
            // 50 / 100 = 600.
            int checkSize = w < h ? w * mPhotoCheckPercent / 100 : h * mPhotoCheckPercent / 100;
            // Request code 1000 is the one onActivityResult checks.
            MeiYinAlbumActivity.launch(this, mIndex, checkSize, checkSize, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            // The template from the last download is reused; only the photo now stored at mIndex
            // is decoded again.
            mEditPhotoTask = new EditPhotoTask(this, mSkuModels.get(mIndex));
            String imagePath = MeiYin.getImageConfig().getImageByIndex(mIndex).getImagePath();
            mEditPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
        } else if (mReplacedBean == MeiYin.getImageConfig().getImageByIndex(mIndex)) {
            mReplacedBean = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mReplacedBean != null) {
            // Puts the original bean back at the same position, undoing the replacement made on
            // this page.
            MeiYin.getImageConfig().getImageList().remove(mIndex);
            MeiYin.getImageConfig().getImageList().add(mIndex, mReplacedBean);
        }
    }

    @Override
    public void onBothImageDownloaded(int width, int height, Bitmap baseBitmap, Bitmap maskBitmap, String baseUrl, String maskUrl, int currentViewId) {
        PhotoCustomSkuModel skuModel = mSkuModels.get(mIndex);

        // Draws the base image, then draws the mask with DST_OUT, which clears base pixels
        // wherever the mask is opaque and leaves a transparent hole for the photo.
        Bitmap bitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(baseBitmap, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Rect destRect = new Rect();
        // The hole's corner is a percentage of the base size and its size is the mask scaled by
        // maskScale, e.g. base width 1000 and percentX 10 give left 100, and a mask 800 wide at
        // maskScale 0.5 gives right 100 + 400 = 500.
        destRect.left = (int) (baseBitmap.getWidth() * skuModel.getPercentX()) / 100;
        destRect.top = (int) (baseBitmap.getHeight() * skuModel.getPercentY()) / 100;
        destRect.right = destRect.left + (int) (maskBitmap.getWidth() * skuModel.maskScale);
        destRect.bottom = destRect.top + (int) (maskBitmap.getHeight() * skuModel.maskScale);
        canvas.drawBitmap(maskBitmap, null, destRect, paint);

        // Only the top-left corner of this rectangle is read; it samples the base colour there as
        // the crop view's background.
        Rect tipRect = new Rect();
        tipRect.left = (int) (baseBitmap.getWidth() * skuModel.getPercentX() / 100.0);
        tipRect.right = (int) (tipRect.left + baseBitmap.getWidth() * skuModel.maskScale);
        tipRect.top = (int) (baseBitmap.getHeight() * skuModel.getPercentY() / 100.0);
        tipRect.bottom = (int) (tipRect.top + baseBitmap.getHeight() * skuModel.maskScale);
        // getPixel throws for coordinates outside the bitmap, so a corner at or past the right or
        // bottom edge is skipped.
        if (tipRect.left < baseBitmap.getWidth() && tipRect.top < baseBitmap.getHeight()) {
            int pixel = baseBitmap.getPixel(tipRect.left, tipRect.top);
            mCropView.setBackgroundColor(pixel);
        }

        mSkuBitmap = bitmap;

        // Fits the template into the max area, e.g. base 1200x900 (ratio 1.33) against a 1000x1500
        // area (0.67) is bounded by width: 1000x750.
        float ratio = (float) baseBitmap.getWidth() / baseBitmap.getHeight();
        FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams) mMaskIv.getLayoutParams();
        if (ratio > mCropAreaScale) {
            maskParams.width = (int) mMaxW;
            maskParams.height = (int) (mMaxW / ratio);
        } else {
            maskParams.height = (int) mMaxH;
            maskParams.width = (int) (mMaxH * ratio);
        }
        mMaskIv.setLayoutParams(maskParams);
        FrameLayout.LayoutParams cropParams = (FrameLayout.LayoutParams) mCropLayout.getLayoutParams();
        FrameLayout.LayoutParams cropViewParams = (FrameLayout.LayoutParams) mCropView.getLayoutParams();
        // The crop view takes the hole's share of the displayed template, e.g. a 400-wide hole in
        // a 1200-wide base gives 1000 * 0.333 = 333 px.
        float ratioW = (float) destRect.width() / baseBitmap.getWidth();
        float ratioH = (float) destRect.height() / baseBitmap.getHeight();
        cropParams.width = (int) (maskParams.width * ratioW);
        cropViewParams.width = cropParams.width;
        cropParams.height = (int) (maskParams.height * ratioH);
        cropViewParams.height = cropParams.height;
        cropParams.leftMargin = (int) (maskParams.width * skuModel.getPercentX() / 100.0);
        cropParams.topMargin = (int) (maskParams.height * skuModel.getPercentY() / 100.0);
        mCropLayout.setLayoutParams(cropParams);
        mCropView.setLayoutParams(cropViewParams);

        // Started after mSkuBitmap is set and the views are sized, because setPhotoToEdit shows
        // mSkuBitmap.
        mEditPhotoTask = new EditPhotoTask(this, mSkuModels.get(mIndex));
        String imagePath = MeiYin.getImageConfig().getImageByIndex(mIndex).getImagePath();
        mEditPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
    }

    @Override
    public void onLoadingFailed() {
        // Retry while the network is reachable, otherwise show the network error view
        if (com.renvozo.library.util.network.NetworkUtils.isNetworkAvailable(this)) {
            startEdit();
        } else {
            setNetworkErrorVisible(true);
        }
    }

    /**
     * Both downloads go to the same listener instance, which reports once both images are present;
     * buttons stay disabled until setPhotoToEdit or a failed decode clears the loading state.
     */
    private void startEdit() {
        PhotoCustomSkuModel currentModel = mSkuModels.get(mIndex);
        setLoadingState(true);
        SkuImageLoadListener listener = new SkuImageLoadListener<>(currentModel.baseUrl,
                currentModel.maskUrl, MeiyinCalendarEditActivity.this, this, false, Bitmap.class);
        listener.setHandleLoadingDialog(false);
        Glide.with(this).downloadOnly().load(currentModel.baseUrl).listener(listener).submit();
        Glide.with(this).downloadOnly().load(currentModel.maskUrl).listener(listener).submit();
        setCurrentTitle();
    }

    private void setCurrentTitle() {
        // The page's subtitle is appended to the shared title when both exist; either one alone is
        // used as is.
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
            mTitleTv.setText(getString(R.string.meiyin_calendar_title, title));
        }
    }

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
     * onPostExecute passes the scaled bitmap first and the decoded one second. The ratio shrinks
     * the decoded bitmap to cover the template's pix, e.g. 3000x2000 against "1200,1800" gives
     * 1800 / 2000 = 0.9, and it is clamped so small photos are not enlarged.
     */
    public void setPhotoToEdit(Bitmap originalBitmap, Bitmap bitmap) {
        ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(mIndex);
        String[] pixStrs = mSkuModels.get(mIndex).pix.split(",");
        int w = NumberFormatUtil.parseInt(pixStrs[0]);
        int h = NumberFormatUtil.parseInt(pixStrs[1]);
        float ratio;
        if (bitmap.getWidth() * h > bitmap.getHeight() * w) {
            ratio = h / (float) bitmap.getHeight();
        } else {
            ratio = w / (float) bitmap.getWidth();
        }
        if (ratio > 1) {
            ratio = 1;
        }
        int checkSize = w < h ? w * mPhotoCheckPercent / 100 : h * mPhotoCheckPercent / 100;

        mMaskIv.setImageBitmap(mSkuBitmap);
        // The ratio is divided by the bean's stored scale, and the clip-face and extreme flags are
        // read here before setExtreme(false) clears the extreme flag below.
        mCropView.setImageBitmap(originalBitmap, imageBean.getMatrix(), checkSize, checkSize,
                imageBean.getFace(), imageBean.getFaceCount(), ratio / imageBean.getScale(),
                imageBean.isClipFace() || imageBean.isExtreme(), bitmap);

        imageBean.setClicked(true);
        imageBean.setExtreme(false);

        setLoadingState(false);

        // Stops a running fade, makes the button opaque and schedules the next fade-out.
        if (mHideReplaceAnim != null) {
            mHideReplaceAnim.cancel();
        }
        mReplaceBtn.setAlpha(1f);
        mHandler.postDelayed(mHideReplaceBtnTask, DELAY_MILLIS);
    }

    @Override
    public void finish() {
        if (mWaitingToFinish) {
            return;
        }
        mWaitingToFinish = true;
        // Controls are disabled so no further saves can start while the pending ones are awaited.
        mCompleteBtn.setEnabled(false);
        mNextBtn.setEnabled(false);
        mCropView.setEnabled(false);
        if (mCropView.isAllCropTaskDone()) {
            super.finish();
        } else {
            // Wait for the pending crop tasks off the main thread before finishing
            new Thread(() -> {
                // Blocks a worker thread, not the main thread, on each unfinished save; failures
                // are only printed so the activity still closes.
                for (Future future : mCropView.getCropTaskFutureList()) {
                    if (!future.isDone()) {
                        try {
                            future.get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posted back to the main thread and calls the parent's finish directly, because
                // the override would now return early on mWaitingToFinish.
                mCropView.post(() -> MeiyinCalendarEditActivity.super.finish());
            }, "MeiyinCalendarEditActivity cropImage").start();
        }
    }

    @Override
    protected String getPageName() {
        return "calendar-edit";
    }

    @Override
    protected void pullData() {
        // A reload restarts from the template download.
        startEdit();
    }

    @Override
    public void onEditStateChanged(boolean edit) {
        // While the user is editing, the button stays visible and cannot be clicked; the fade-out
        // is scheduled only when editing ends.
        mReplaceBtn.setClickable(!edit);
        // The fade-out task is the only task this activity posts on mHandler, so clearing all of
        // them cancels it.
        mHandler.removeCallbacksAndMessages(null);
        showReplaceBtn();
        if (!edit) {
            mHandler.postDelayed(mHideReplaceBtnTask, DELAY_MILLIS);
        }
    }

    @Override
    public void onEditStateEnded() {
    }

    @Override
    public void setButtonEnable(boolean enable) {
    }

    @Override
    public void setPixTipVisibility(boolean visible) {
        if (visible) {
            mPixTipTv.setText(R.string.meiyin_pix_tip);
            mPixTipTv.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the tip's layout space, so nothing shifts when it appears.
            mPixTipTv.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setClipTipVisibility(boolean visible) {
    }

    private Runnable mHideReplaceBtnTask = this::hideReplaceBtn;

    private void showReplaceBtn() {
        float from = mReplaceBtn.getAlpha();
        // Skips when already opaque or already fading in, so repeated calls do not restart the
        // animation.
        if (from == 1) {
            return;
        }
        if (mShowReplaceAnim != null && mShowReplaceAnim.isRunning()) {
            return;
        }
        mShowReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "alpha", from, 1);
        // Duration scales with the remaining distance, e.g. from alpha 0.25 it runs 400 * 0.75 =
        // 300 ms.
        mShowReplaceAnim.setDuration((long) (SHOW_HIDE_DURATION * (1 - from)));
        if (mHideReplaceAnim != null) {
            mHideReplaceAnim.cancel();
        }
        mShowReplaceAnim.start();
    }

    private void hideReplaceBtn() {
        // Built once with fixed values 1 to 0, so each start begins from full opacity whatever the
        // current alpha.
        if (mHideReplaceAnim == null) {
            mHideReplaceAnim = ObjectAnimator.ofFloat(mReplaceBtn, "alpha", 1, 0);
        }
        mHideReplaceAnim.setDuration(SHOW_HIDE_DURATION);
        mHideReplaceAnim.start();
    }

    /**
     * Holds the activity through a WeakReference so a running decode does not keep a closed
     * activity alive.
     */
    private static class EditPhotoTask extends AsyncTask<String, Void, Bitmap[]> {
        private WeakReference<MeiyinCalendarEditActivity> mActivity;
        private PhotoCustomSkuModel mSkuModel;

        EditPhotoTask(MeiyinCalendarEditActivity activity, PhotoCustomSkuModel skuModel) {
            mActivity = new WeakReference<>(activity);
            mSkuModel = skuModel;
        }

        @Override
        protected Bitmap[] doInBackground(String... strings) {
            Bitmap bitmap;
            int[] size = BitmapUtil.getBitmapWidthAndHeightByUri(strings[0]);
            String[] pixStrs = mSkuModel.pix.split(",");
            int width = NumberFormatUtil.parseInt(pixStrs[0]);
            int height = NumberFormatUtil.parseInt(pixStrs[1]);
            // Decodes at reduced size when the photo exceeds the template on both sides, e.g.
            // 6000x4000 against "1000,1000" gives factor min(6, 4) = 4 and a bound of max(1500,
            // 1000) * 2 - 1 = 2999.
            if (size[0] > width && size[1] > height) {
                int wInSample = Math.min(size[0] / width, size[1] / height);
                int maxSize = Math.max(size[0] / wInSample, size[1] / wInSample) * 2;
                maxSize--;
                bitmap = BitmapUtil.loadBitmap(strings[0], maxSize, maxSize);
            } else {
                bitmap = BitmapUtil.loadBitmap(strings[0]);
            }
            if (bitmap == null) {
                // A failed decode yields null, which onPostExecute reports with a toast.
                return null;
            }
            float ratio;
            // Cross-multiplying compares the aspect ratios without division and picks the scale
            // that makes the photo cover the pix size.
            if (bitmap.getWidth() * height > bitmap.getHeight() * width) {
                ratio = height / (float) bitmap.getHeight();
            } else {
                ratio = width / (float) bitmap.getWidth();
            }
            if (ratio > 1) {
                ratio = 1;
            }
            Bitmap newBitmap;
            if (ratio == 1) {
                // At ratio 1 a mutable ARGB_8888 copy is returned instead of a scaled one.
                newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                int w = Math.round(bitmap.getWidth() * ratio);
                int h = Math.round(bitmap.getHeight() * ratio);
                try {
                    newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                } catch (OutOfMemoryError error) {
                    // On out-of-memory it decodes again within 1500x1500 and scales to the same w
                    // and h taken from the first decode; the second array slot then holds this
                    // smaller decode.
                    bitmap = BitmapUtil.loadBitmap(strings[0], 1500, 1500);
                    if (bitmap != null) {
                        newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    } else {
                        newBitmap = null;
                    }
                }
            }

            // Scaled bitmap first and decoded bitmap second, the order setPhotoToEdit receives
            // them in.
            return new Bitmap[]{newBitmap, bitmap};
        }

        @Override
        protected void onPostExecute(Bitmap... bitmaps) {
            MeiyinCalendarEditActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Both bitmaps must be present; otherwise the user sees a failure toast and the
            // buttons are enabled again.
            if (bitmaps == null || bitmaps.length != 2 || bitmaps[0] == null || bitmaps[1] == null) {
                CustomToast.getInstance().show(R.string.meiyin_process_failed);
                activity.setLoadingState(false);
            } else {
                activity.setPhotoToEdit(bitmaps[0], bitmaps[1]);
            }
        }
    }
}
