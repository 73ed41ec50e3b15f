/*
 * Shows one photo from the shared selected-image list inside a paper-shaped frame so the user can
 * crop it. It saves the crop, then either moves to the next photo or closes. setPhotoToEdit loads
 * the image at mIndex, caps its decode size and scales it down to the product's inner print size.
 * It then sizes the paper frame and the crop view from the screen limits and gives CropImageView
 * the bitmap with the bean's saved matrix, face data and scale. CropImageView reports back through
 * the listener methods, which toggle the buttons and a shared tip line. finish delays the real
 * close until every pending crop task future has finished.
 */
package com.renvozo.meiyin.app.photolomo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.photolomo.widget.CropImageView;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapMaxSizeUtil;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.PhotoLomoConfig;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MeiYinEditViewActivity extends MeiYinBaseActivity
        implements CropImageView.OnEditStateChangedListener, CropImageView.TipUserListener {

    public static final String EDIT_TYPE = "edit_type";

    /**
     * Bundle keys read in onCreate. launch stores the caller's width under the short key and its
     * height under the long key.
     */
    public static final String EXTRA_INDEX_AT_PREVIEW = "index_at_preview";
    public static final String EXTRA_PHOTO_LONG = "photo_long";
    public static final String EXTRA_PHOTO_SHORT = "photo_short";


    private static final String TAG = "EditViewActivity";
    private int mEditType;
    private CropImageView mCropView;
    private int mIndex;
    /**
     * -1 means nothing has loaded yet. setPhotoToEdit sets this to mIndex only after a successful
     * load, and the next button compares the two to detect a failed load.
     */
    private int mLoadedIndex = -1;
    private View mFinishBtn;
    private View mEditNextBtn;
    private TextView mPixTipTv;
    /**
     * Last tip flags reported by CropImageView. Each tip setter uses its own flag to skip repeated
     * calls and reads the other flag to pick a combined message.
     */
    private boolean mCurrentIsNeedFaceTip;
    private boolean mCurrentIsNeedPixTip;
    /**
     * Space available for the paper frame, set once in initWindowParams before any photo is laid
     * out.
     */
    private int MAX_PAPER_HEIGHT;
    private int MAX_PAPER_WIDTH;
    private View mPhotoPaper;
    private int mShort;
    private int mLong;
    /**
     * Set by the first finish call, so later calls return at once instead of starting a second
     * wait thread.
     */
    private boolean mWaitingToFinish;

    private void initView() {
        initToolBar(R.id.meiyin_edit_tool_bar, getString(R.string.meiyin_edit_photo));

        mPhotoPaper = findViewById(R.id.meiyin_vg_photo_paper);
        mCropView = (CropImageView) findViewById(R.id.meiyin_civ_photo);
        mPixTipTv = (TextView) findViewById(R.id.meiyin_edit_pix_tip_tv);
        mCropView.setTipUserListener(this);
        mCropView.setOnEditStateChangedListener(this);
        mFinishBtn = findViewById(R.id.meiyin_btn_complete);
        // Saves the current crop before closing. finish then waits for that crop task if it is
        // still running.
        mFinishBtn.setOnClickListener(view -> {
            mCropView.saveImageToSdCard(mIndex, false);
            finish();
        });
        mEditNextBtn = findViewById(R.id.meiyin_btn_edit_next);
        mEditNextBtn.setOnClickListener(view -> {
            mCropView.saveImageToSdCard(mIndex, false);
            // mIndex is advanced before setPhotoToEdit because that method reads it. If the load
            // fails, mLoadedIndex keeps the old value, so the index and the next button are
            // restored. Example: with 3 photos at index 1, moving to 2 hides the button because 2
            // == 3 - 1.
            int previousIndex = mIndex;
            mIndex++;
            if (mIndex == MeiYin.getImageConfig().getSelectedImageCount() - 1) {
                mEditNextBtn.setVisibility(View.GONE);
            }
            setPhotoToEdit();
            if (mLoadedIndex != mIndex) {
                mIndex = previousIndex;
                mEditNextBtn.setVisibility(View.VISIBLE);
            }
        });
        // Hides the next button when the editor opens on the last selected photo.
        if (mIndex == MeiYin.getImageConfig().getSelectedImageCount() - 1) {
            mEditNextBtn.setVisibility(View.GONE);
        }
    }

    private void initWindowParams() {
        // Reserves 170dp plus the status bar vertically and 35dp horizontally for the surrounding
        // layout, plus 12px each way to match the 12px added to the paper size in setPhotoToEdit.
        MAX_PAPER_HEIGHT = DimenUtil.SCREEN_HEIGHT - EventRecord.dip2px(170.0f) - DimenUtil.STATUS_BAR_HEIGHT - 12;
        MAX_PAPER_WIDTH = DimenUtil.SCREEN_WIDTH - EventRecord.dip2px(35.0f) - 12;
    }

    /**
     * Starts the editor for one photo. The width and height given here reach CropImageView as the
     * short and long values.
     */
    public static void launch(Context context, int type, int index, int width, int height) {
        Intent intent = new Intent(context, MeiYinEditViewActivity.class);
        Bundle b = new Bundle();
        b.putInt(EDIT_TYPE, type);
        b.putInt(EXTRA_INDEX_AT_PREVIEW, index);
        b.putInt(EXTRA_PHOTO_SHORT, width);
        b.putInt(EXTRA_PHOTO_LONG, height);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        if (mWaitingToFinish) {
            return;
        }
        mWaitingToFinish = true;
        // Disables input so no further saves or edits add crop tasks while the close is pending.
        mFinishBtn.setEnabled(false);
        mEditNextBtn.setEnabled(false);
        mCropView.setEnabled(false);
        if (mCropView.isAllCropTaskDone()) {
            super.finish();
            return;
        }
        //在后台线程等待剪裁完成之后再进行关闭
        new Thread(() -> {
            // Blocks this background thread on each unfinished crop future. Failures are only
            // printed, so the close still goes ahead.
            for (Future future : mCropView.getCropTaskFutureList()) {
                if (!future.isDone()) {
                    try {
                        future.get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The real finish is posted back to the UI thread through the crop view.
            mCropView.post(() -> {
                MeiYinEditViewActivity.super.finish();
            });
        }, "MeiYinEditViewActivity cropImage").start();
    }

    @Override
    protected String getPageName() {
        return "photo-edit";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_edit_activity);
        initWindowParams();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mEditType = extras.getInt(EDIT_TYPE);
            // When an extra is absent, the index defaults to 0 and both sides default to 500.
            mIndex = extras.getInt(EXTRA_INDEX_AT_PREVIEW, 0);
            mShort = extras.getInt(EXTRA_PHOTO_SHORT, 500);
            mLong = extras.getInt(EXTRA_PHOTO_LONG, 500);
        } else {
            super.finish();
        }
        // Closes without building any views when the shared list has no image to edit.
        if (MeiYin.getImageConfig().isImageListEmpty()) {
            super.finish();
            return;
        }
        initView();
        setPhotoToEdit();
    }

    @Override
    public void onEditStateChanged(boolean isEdit) {

    }

    @Override
    public void onEditStateEnded() {

    }

    @Override
    public void setButtonEnable(boolean enable) {
        mEditNextBtn.setEnabled(enable);
        mFinishBtn.setEnabled(enable);
    }

    @Override
    public void setClipTipVisibility(boolean needFaceTip) {
        // Repeated values are ignored. Otherwise the combined text is chosen when the pixel tip
        // also applies, the pixel text when only it applies, and the clip text otherwise. The view
        // stays visible while either flag is set.
        if (mCurrentIsNeedFaceTip == needFaceTip) {
            return;
        }
        mCurrentIsNeedFaceTip = needFaceTip;
        String tip;
        if (mCurrentIsNeedPixTip && needFaceTip) {
            tip = getResources().getString(R.string.meiyin_pix_clip_tip);
        } else if (mCurrentIsNeedPixTip) {
            tip = getResources().getString(R.string.meiyin_pix_tip);
        } else {
            tip = getResources().getString(R.string.meiyin_clip_tip);
        }
        mPixTipTv.setText(tip);
        mPixTipTv.setVisibility(needFaceTip || mCurrentIsNeedPixTip ? View.VISIBLE : View.GONE);
    }

    public void setPhotoToEdit() {
        ImageBean bean;
        try {
            // Any exception while fetching the bean at mIndex closes the editor instead of showing
            // a photo.
            bean = MeiYin.getImageConfig().getImageByIndex(mIndex);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        int imageWidth, imageHeight;
        int[] whByUri = BitmapUtil.getBitmapWidthAndHeightByUri(bean.getImagePath());
        imageWidth = whByUri[0];
        imageHeight = whByUri[1];
        Bitmap bitmap;
        // An image with either side at or above the maximum bitmap size is decoded with that bound
        // to limit memory. Smaller images are loaded at full size.
        if (imageWidth >= BitmapMaxSizeUtil.getMaxSize() || imageHeight >= BitmapMaxSizeUtil.getMaxSize()) {
            bitmap = BitmapUtil.loadBitmap(bean.getImagePath(), BitmapMaxSizeUtil.getMaxSize(), BitmapMaxSizeUtil.getMaxSize());
        } else {
            bitmap = BitmapUtil.loadBitmap(bean.getImagePath());
        }
        if (bitmap == null) {
            CustomToast.getInstance().show(R.string.meiyin_process_failed);
            return;
        }
        // Orientation decides which inner print side pairs with the bitmap width. For a portrait
        // bitmap the long and short inner sides are swapped.
        final boolean isHorizontal = BitmapUtil.placeHorizontally(bitmap.getWidth(), bitmap.getHeight());
        float innerLongSide = isHorizontal ? PhotoLomoConfig.getInnerLongSide(mEditType) : PhotoLomoConfig.getInnerShortSide(mEditType);
        float innerShortSide = isHorizontal ? PhotoLomoConfig.getInnerShortSide(mEditType) : PhotoLomoConfig.getInnerLongSide(mEditType);

        float scaleUpload;
        // Picks the scale at which the bitmap just covers the inner print area, by matching the
        // side that is relatively shorter. Example: a 4000x3000 bitmap with inner sides 1500 and
        // 1000 gives 4000*1000 > 3000*1500 as false. The scale is 1500/4000 = 0.375, giving
        // 1500x1125, which covers 1500x1000.
        if (bitmap.getWidth() * innerShortSide > bitmap.getHeight() * innerLongSide) {
            scaleUpload = (innerShortSide / bitmap.getHeight());
        } else {
            scaleUpload = (innerLongSide / bitmap.getWidth());
        }
        Bitmap newBitmap = null;
        //对图片进行缩放
        if (scaleUpload > 1.0f) {
            // The bitmap is never enlarged. A source smaller than the print area is kept at its
            // own size.
            scaleUpload = 1.0f;
        }
        if (scaleUpload == 1.0f) {
            // Without scaling, the bitmap is still copied into a mutable ARGB_8888 bitmap.
            newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // The target size comes from the first decode. The out-of-memory fallback keeps it, so
            // the result always matches scaleUpload.
            int scaleWidth = Math.round(bitmap.getWidth() * scaleUpload);
            int scaleHeight = Math.round(bitmap.getHeight() * scaleUpload);
            try {
                newBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
            } catch (OutOfMemoryError e) {
                //尝试加载小一点的原图
                System.gc();
                // On out-of-memory, the image is decoded again with a 1500x1500 bound and rescaled
                // to the same target. bitmap is replaced, so CropImageView receives this smaller
                // source.
                bitmap = BitmapUtil.loadBitmap(bean.getImagePath(), 1500, 1500);
                if (bitmap != null) {
                    newBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
                }
            }
        }
        if (newBitmap == null) {
            CustomToast.getInstance().show(R.string.meiyin_process_failed);
            return;
        }
        int maxHeight = MAX_PAPER_HEIGHT;
        int maxWidth = MAX_PAPER_WIDTH;
        // Fits the paper size within the screen limits for this product type, then adds 12px to
        // each dimension for the frame view.
        int[] size = BitmapUtil.computePaperWidthAndHeight(newBitmap.getWidth(), newBitmap.getHeight(), maxWidth, maxHeight, mEditType);
        FrameLayout.LayoutParams paperParams = new FrameLayout.LayoutParams(mPhotoPaper.getLayoutParams());
        paperParams.gravity = Gravity.CENTER;
        paperParams.width = size[0] + 12;
        paperParams.height = size[1] + 12;
        mPhotoPaper.setLayoutParams(paperParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mCropView.getLayoutParams());
        params.gravity = Gravity.CENTER;
        // The crop view gets the inner-to-outer fraction of the paper, with orientation choosing
        // which side ratio applies to the width. The integer math multiplies before dividing, so
        // only the final result is truncated.
        if (BitmapUtil.placeHorizontally(newBitmap.getWidth(), newBitmap.getHeight())) {
            params.width = size[0] * PhotoLomoConfig.getInnerLongSide(mEditType) / PhotoLomoConfig.getLongSide(mEditType);
            params.height = size[1] * PhotoLomoConfig.getInnerShortSide(mEditType) / PhotoLomoConfig.getShortSide(mEditType);
        } else {
            params.width = size[0] * PhotoLomoConfig.getInnerShortSide(mEditType) / PhotoLomoConfig.getShortSide(mEditType);
            params.height = size[1] * PhotoLomoConfig.getInnerLongSide(mEditType) / PhotoLomoConfig.getLongSide(mEditType);
        }
        mCropView.setLayoutParams(params);
        // Passes the bean's stored matrix and face data and a scale relative to the bean's own
        // scale. Automatic face or extreme cropping is requested only for a photo the user has not
        // opened before. The decoded source bitmap is passed as well.
        mCropView.setImageBitmap(newBitmap,
                bean.getMatrix(),
                mShort,
                mLong,
                bean.getFace(),
                bean.getFaceCount(),
                scaleUpload / bean.getScale(),
                (!bean.isClicked() && (bean.isClipFace() || bean.isExtreme())),
                bitmap);

        bean.setClicked(true);//剪切过一次后就表明用户不希望再自动剪裁
        bean.setExtreme(false);//防止再次编辑时再次提示用户
        // Records the successful load so the next button's rollback check passes.
        mLoadedIndex = mIndex;
    }

    @Override
    public void setPixTipVisibility(boolean isNeedPixTip) {
        // Mirrors setClipTipVisibility, with the pixel flag as the one being changed and the face
        // flag read for the combined text.
        if (mCurrentIsNeedPixTip == isNeedPixTip) {
            return;
        }
        mCurrentIsNeedPixTip = isNeedPixTip;
        String tip;
        if (mCurrentIsNeedFaceTip && isNeedPixTip) {
            tip = getResources().getString(R.string.meiyin_pix_clip_tip);
        } else if (mCurrentIsNeedFaceTip) {
            tip = getResources().getString(R.string.meiyin_clip_tip);
        } else {
            tip = getResources().getString(R.string.meiyin_pix_tip);
        }
        mPixTipTv.setText(tip);
        mPixTipTv.setVisibility(isNeedPixTip || mCurrentIsNeedFaceTip ? View.VISIBLE : View.GONE);
    }
}
