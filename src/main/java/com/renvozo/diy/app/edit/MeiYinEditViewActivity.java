/*
 * Shows one photo at a time in a CropImageView sized to the print's proportions, lets the user
 * adjust it, and hands crops to the view's background tasks. loadCurrentPhoto decodes the photo at
 * pageIndex, shrinks it toward the target print size, and sizes the paper and crop views. It then
 * passes both the shrunk and the decoded bitmap to the view. The activity handles the view's tip
 * and button callbacks and keeps one tip TextView in step with two flags. finish holds closing
 * until every crop task has ended.
 */
package com.renvozo.diy.app.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.util.BitmapLimits;
import com.renvozo.diy.util.BitmapUtils;
import com.renvozo.diy.util.DensityUtil;
import com.renvozo.diy.util.PhotoSizeUtils;
import com.renvozo.diy.widget.toast.ToastHelper;
import com.renvozo.library.util.display.DensityUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MeiYinEditViewActivity extends MeiYinBaseActivity implements CropImageView.EditStateListener,
        CropImageView.TipListener {
    private int photoShort;
    private int photoLong;
    private int pageIndex;
    private int loadedIndex = -1;
    private CropImageView cropImageView;
    private TextView pixTipView;
    private boolean pixTipShown;
    private boolean clipTipShown;
    private int photoAreaHeight;
    private int photoAreaWidth;
    private View nextButton;
    private View completeButton;
    private View photoPaperView;
    private boolean finishing;
    private int editType;

    /**
     * w and h travel as photo_short and photo_long and become the view's targetShort and
     * targetLong for the resolution tip.
     */
    public static void start(Context context, String goodsId, int editType, int index, int w, int h) {
        Intent intent = new Intent(context, MeiYinEditViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("edit_type", editType);
        bundle.putInt("index_at_preview", index);
        bundle.putInt("photo_short", w);
        bundle.putInt("photo_long", h);
        intent.putExtra("goods_id", goodsId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_edit_activity);

        computeSizes();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            editType = bundle.getInt("edit_type");
            pageIndex = bundle.getInt("index_at_preview", 0);
            photoShort = bundle.getInt("photo_short", 500);
            photoLong = bundle.getInt("photo_long", 500);
        } else {
            // super.finish is used because the override reads buttons that initViews has not yet
            // assigned.
            super.finish();
        }

        if (MeituDiy.getPhotoManager().isEmpty()) {
            super.finish();
            return;
        }

        initViews();
        loadCurrentPhoto();
    }

    /**
     * Both tip callbacks share one TextView. The text names both problems when both flags are set,
     * otherwise the one that is set, and the view hides only when neither is. A repeated value
     * returns early without rebuilding the text.
     */
    @Override
    public void onPixTipChanged(boolean showing) {
        if (pixTipShown == showing)
            return;

        pixTipShown = showing;

        String tips;
        if (clipTipShown && showing) {
            tips = this.getResources().getString(R.string.meiyin_pix_clip_tip);
        } else if (clipTipShown) {
            tips = this.getResources().getString(R.string.meiyin_clip_tip);
        } else {
            tips = this.getResources().getString(R.string.meiyin_pix_tip);
        }

        pixTipView.setText(tips);
        pixTipView.setVisibility(showing || clipTipShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirror of onPixTipChanged with the roles swapped; for example, clip turning on while the pix
     * tip shows selects the combined text.
     */
    @Override
    public void onClipTipChanged(boolean showing) {
        if (clipTipShown == showing)
            return;

        clipTipShown = showing;
        String tips;
        if (pixTipShown && showing) {
            tips = this.getResources().getString(R.string.meiyin_pix_clip_tip);
        } else if (pixTipShown) {
            tips = this.getResources().getString(R.string.meiyin_pix_tip);
        } else {
            tips = this.getResources().getString(R.string.meiyin_clip_tip);
        }

        pixTipView.setText(tips);
        pixTipView.setVisibility(showing || pixTipShown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onEditTouchStateChanged(boolean touching) {

    }

    @Override
    public void onEditTouchReleased() {

    }

    /**
     * The view calls this as a gesture starts and ends, so both actions stay unavailable while the
     * image moves or snaps back.
     */
    @Override
    public void onButtonsEnabledChanged(boolean enabled) {
        nextButton.setEnabled(enabled);
        completeButton.setEnabled(enabled);
    }

    /**
     * The finishing flag turns repeated calls into no-ops, and disabling the buttons and view
     * stops new crops and gestures while waiting.
     */
    @Override
    public void finish() {
        if (finishing)
            return;
        finishing = true;
        completeButton.setEnabled(false);
        nextButton.setEnabled(false);
        cropImageView.setEnabled(false);

        // Wait for pending crop tasks off the main thread before closing
        if (!cropImageView.isAllCropTasksDone()) {
            new Thread(() -> {
                // Each unfinished future is waited on in turn; a failed or interrupted task is
                // only printed, so closing still goes ahead.
                for (Future<?> future : cropImageView.getCropTaskFutureList()) {
                    if (!future.isDone()) {
                        try {
                            future.get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // super.finish is posted back to the main thread through the view.
                cropImageView.post(() -> super.finish());
            }, "MeiYinEditViewActivity cropImage").start();
        } else {
            super.finish();
        }
    }

    /**
     * Available photo area is the screen minus fixed dp margins and the status bar; the extra 12
     * px matches the 12 px that loadCurrentPhoto adds to the paper view.
     */
    private void computeSizes() {
        photoAreaHeight = DensityUtil.screenHeight - DensityUtils.dipToPx(170.0f) - DensityUtil.statusBarHeight - 12;
        photoAreaWidth = DensityUtil.screenWidth - DensityUtils.dipToPx(35.0f) - 12;
    }

    private void initViews() {
        setupToolbarTitle(R.id.meiyin_edit_tool_bar, getString(R.string.meiyin_edit_photo));
        photoPaperView = findViewById(R.id.meiyin_vg_photo_paper);
        cropImageView = findViewById(R.id.meiyin_civ_photo);
        pixTipView = findViewById(R.id.meiyin_edit_pix_tip_tv);
        // Listeners are attached before the first load, because setImageWithFaces calls the tip
        // listener at once.
        cropImageView.setTipUserListener(this);
        cropImageView.setOnEditStateChangedListener(this);

        completeButton = findViewById(R.id.meiyin_btn_complete);
        completeButton.setOnClickListener(view -> {
            // The crop is submitted before finish, which then waits for it.
            cropImageView.startCropTask(pageIndex, false);
            finish();
        });

        nextButton = findViewById(R.id.meiyin_btn_edit_next);
        // Crops the current photo, advances, and hides the button on the last photo.
        // loadCurrentPhoto sets loadedIndex only on success, so a failed load restores the index
        // and the button. Example: with three photos at index 1, the index moves to 2 and Next
        // hides; if that load fails, loadedIndex stays 1 and the index returns to 1.
        nextButton.setOnClickListener(view -> {
            cropImageView.startCropTask(pageIndex, false);
            int previousIndex = pageIndex;
            pageIndex++;
            if (pageIndex == MeituDiy.getPhotoManager().getPhotoCount() - 1) {
                nextButton.setVisibility(View.GONE);
            }
            loadCurrentPhoto();
            if (loadedIndex != pageIndex) {
                pageIndex = previousIndex;
                nextButton.setVisibility(View.VISIBLE);
            }
        });

        if (pageIndex == MeituDiy.getPhotoManager().getPhotoCount() - 1) {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * An exception from the photo manager closes the screen; failed decoding or resizing only
     * shows a toast and leaves the previous photo in the view.
     */
    public void loadCurrentPhoto() {
        PhotoItem photoItem = null;
        try {
            photoItem = MeituDiy.getPhotoManager().getPhoto(pageIndex);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        int[] imageDimension = BitmapUtils.getImageSize(photoItem.getPath());
        Bitmap bitmap;
        // Photos within the bitmap limit on both sides are decoded in full; larger ones go through
        // sampled decoding bounded by that limit.
        if (imageDimension[0] < BitmapLimits.getMaxSize() && imageDimension[1] < BitmapLimits.getMaxSize()) {
            bitmap = BitmapUtils.decodeFile(photoItem.getPath());
        } else {
            bitmap = BitmapUtils.decodeSampledFile(photoItem.getPath(), BitmapLimits.getMaxSize(), BitmapLimits.getMaxSize());
        }

        if (bitmap == null) {
            ToastHelper.getInstance().show(R.string.meiyin_process_failed);
            return;
        }

        boolean isPort = BitmapUtils.isPortrait(bitmap.getWidth(), bitmap.getHeight());
        // The target size is turned to match the bitmap's orientation before the fit.
        float targetWidth = isPort ? PhotoSizeUtils.getImageWidth(editType) : PhotoSizeUtils.getImageHeight(editType);
        float targetHeight = isPort ? PhotoSizeUtils.getImageHeight(editType) : PhotoSizeUtils.getImageWidth(editType);

        float s;
        // Cover scale: both sides reach the target and the longer one overflows, and the bitmap is
        // never enlarged. Example: a 4000×3000 bitmap and a 2000×1200 target: 4000*1200 <
        // 3000*2000, so s = 2000/4000 = 0.5, giving 2000×1500.
        if (bitmap.getWidth() * targetHeight > bitmap.getHeight() * targetWidth) {
            s = targetHeight / (float) bitmap.getHeight();
        } else {
            s = targetWidth / (float) bitmap.getWidth();
        }

        if (s > 1f)
            s = 1f;

        Bitmap result = null;
        int itemWidth;
        int itemHeight;
        if (s == 1f) {
            // At s of 1 a mutable ARGB_8888 copy is displayed, which keeps bitmap as a separate
            // crop source.
            result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            itemWidth = Math.round(bitmap.getWidth() * s);
            itemHeight = Math.round(bitmap.getHeight() * s);

            try {
                result = Bitmap.createScaledBitmap(bitmap, itemWidth, itemHeight, true);
            } catch (OutOfMemoryError e) {
                // On running out of memory, the photo is decoded again with a 1500×1500 bound and
                // scaled to the same size, so later sizing is unaffected.
                System.gc();

                bitmap = BitmapUtils.decodeSampledFile(photoItem.getPath(), 1500, 1500);
                if (bitmap != null) {
                    result = Bitmap.createScaledBitmap(bitmap, itemWidth, itemHeight, true);
                }
            }
        }

        if (result == null) {
            ToastHelper.getInstance().show(R.string.meiyin_process_failed);
            return;
        }

        // The item size variables are reused to hold the available area.
        itemHeight = photoAreaHeight;
        itemWidth = photoAreaWidth;

        int[] size = BitmapUtils.fitSize(result.getWidth(), result.getHeight(), itemWidth, itemHeight, editType);

        FrameLayout.LayoutParams layoutParamsOuter = new FrameLayout.LayoutParams(photoPaperView.getLayoutParams());
        layoutParamsOuter.gravity = Gravity.CENTER;
        layoutParamsOuter.width = size[0] + 12;
        layoutParamsOuter.height = size[1] + 12;
        photoPaperView.setLayoutParams(layoutParamsOuter);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cropImageView.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER;
        // The crop view takes the printed image's share of the paper, with image and paper
        // dimensions swapped for landscape so the ratios follow the bitmap's orientation.
        if (BitmapUtils.isPortrait(result.getWidth(), result.getHeight())) {
            layoutParams.width = size[0] * PhotoSizeUtils.getImageWidth(editType) / PhotoSizeUtils.getPaperWidth(editType);
            layoutParams.height = size[1] * PhotoSizeUtils.getImageHeight(editType) / PhotoSizeUtils.getPaperHeight(editType);
        } else {
            layoutParams.width = size[0] * PhotoSizeUtils.getImageHeight(editType) / PhotoSizeUtils.getPaperHeight(editType);
            layoutParams.height = size[1] * PhotoSizeUtils.getImageWidth(editType) / PhotoSizeUtils.getPaperWidth(editType);
        }

        // Layout params must be in place before setImageWithFaces, which reads their width and
        // height to fit and measure the image.
        cropImageView.setLayoutParams(layoutParams);

        // The pre-resize bitmap is passed as the crop source, so crops are cut at its resolution.
        // The clip tip shows only for uncropped items that are flagged or have a face outside.
        cropImageView.setImageWithFaces(result, photoItem.getCropMatrix(), this.photoShort, this.photoLong,
                photoItem.getFaces(), photoItem.getFaceCount(), s / photoItem.getFaceScale(),
                !photoItem.isCropped() && (photoItem.isClipTip() || photoItem.hasFaceOutside()), bitmap);

        photoItem.setViewed(true);
        photoItem.setNewlyAdded(false);
        // Recorded last, so it marks only a load that reached the view.
        loadedIndex = pageIndex;
    }

    @Override
    protected String getPageName() {
        return "photo-edit";
    }
}
