/*
 * Runs the photo-editing screen for one calendar page at a time, with skuModels and the shared
 * photo list both read at previewIndex. loadImages fetches the page's background and mask images
 * through Glide and an ImageLoader. onCropCreated cuts a transparent window out of the background
 * to form maskBitmap, sizes the on-screen layers to match, and starts BitmapLoadTask on the
 * current photo. The task decodes and scales the photo off the UI thread and hands both bitmaps to
 * onImagesLoaded, which fills the CropImageView. The complete and next buttons queue crop tasks.
 * finish waits for those tasks before closing, and back restores a photo replaced through the
 * album.
 */
package com.renvozo.diy.app.calendar;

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
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.diy.app.calendar.model.CalendarSkuModel;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.common.loader.ImageLoader;
import com.renvozo.diy.app.edit.CropImageView;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.util.BitmapUtils;
import com.renvozo.diy.util.DensityUtils;
import com.renvozo.diy.util.IntParser;
import com.renvozo.diy.widget.toast.ToastHelper;
import com.renvozo.library.util.net.DeviceChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 日历定制的图片编辑Activity
 *
 */
public class MeiyinCalendarEditActivity extends MeiYinBaseActivity implements View.OnClickListener, ImageLoader.ImageLoadListener<Bitmap>, CropImageView.EditStateListener, CropImageView.TipListener {
    /**
     * 预览时的当前序号
     */
    private final static String INDEX_AT_PREVIEW = "index_at_preview";
    /**
     * 照片检测比例
     */
    private final static String PHOTO_CHECK_PERCENT = "photo_check_percent";
    /**
     * 日历SKU数据
     */
    private final static String CALENDAR_BEEN = "calendar_been";
    /**
     * 商品ID
     */
    private final static String CALENDAR_GOODS_ID = "goods_id";
    /**
     * Extra key for the calendar title, which updateTitle puts in front of each SKU's own title.
     */
    private final static String CALENDAR_TITLE = "calendar_title";
    /**
     * Used as an index into skuModels and into the photo manager's list at once, so both must hold
     * the same page order.
     */
    private int previewIndex;                           // 当前预览的图片序号
    private ImageView maskImageView;                    // 背景蒙版ImageView
    private TextView pixTipView;
    private CropImageView cropImageView;
    private ArrayList<CalendarSkuModel> skuModels;      // 通用日历SKU数据
    private String calendarTitle;
    private TextView titleView;
    private View nextButton;
    private BitmapLoadTask loadTask;                    // 照片decode异步task
    private View cropLayout;
    private View replaceImageView;
    private View completeButton;
    //绘制背景蒙版的bitmap
    private Bitmap maskBitmap;
    /**
     * Set only when the album is opened from the replace icon. It is cleared when moving to the
     * next page or when the album returns without RESULT_OK, so back only restores a replacement
     * made on the current page.
     */
    private PhotoItem backupPhoto;      // 用于保存编辑之前的PhotoItem，在用户退出编辑页时恢复到编辑之前状态
    private Animator fadeInAnimator;    // 替换图标fadein动画
    private Animator fadeOutAnimator;   // 替换图标fadeout动画
    /**
     * Makes finish run once, even though it can be reached from the complete button and again
     * through back while crop tasks are still pending.
     */
    private boolean finishing;          // 需要回退至预览页
    // 设计图的最大宽和高
    private float maxWidth, maxHeight;
    // 设计图的宽高比
    private float aspectRatio;
    /**
     * The only runnable posted here is hideTipRunnable, so removeCallbacksAndMessages(null) is
     * used to cancel a pending icon hide.
     */
    private Handler handler = new Handler();
    //照片检测比例
    private int checkPercent;
    private String goodsId;

    /**
     * 启动通用日历图片编辑Activity
     *  @param activity        启动者
     * @param skuModels       当前商品的所有SKU数据
     * @param title           当前通用日历的标题
     * @param goodsId         商品的id
     * @param percent         照片检测比例
     * @param indexAtPreview  点击时的图片序号
     */
    public static void start(Activity activity, ArrayList<CalendarSkuModel> skuModels, String title,String goodsId, int percent, int indexAtPreview, int requestCode) {
        // The caller gets the index of the last page reached back in the result Intent under
        // INDEX_AT_PREVIEW, because the next button sets it each time it advances.
        Intent intent = new Intent(activity, MeiyinCalendarEditActivity.class);
        // 传参，包括当前预览的图片序号，SKU以及标题
        intent.putExtra(INDEX_AT_PREVIEW, indexAtPreview);
        intent.putExtra(PHOTO_CHECK_PERCENT, percent);
        intent.putExtra(CALENDAR_BEEN, skuModels);
        intent.putExtra(CALENDAR_TITLE, title);
        intent.putExtra(CALENDAR_GOODS_ID, goodsId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_calendar_edit_activity);
        // Missing extras fall back to page 0 and a 50 percent check ratio.
        previewIndex = getIntent().getIntExtra(INDEX_AT_PREVIEW, 0);
        checkPercent = getIntent().getIntExtra(PHOTO_CHECK_PERCENT, 50);
        skuModels = getIntent().getParcelableArrayListExtra(CALENDAR_BEEN);
        calendarTitle = getIntent().getStringExtra(CALENDAR_TITLE);
        goodsId = getIntent().getStringExtra(CALENDAR_GOODS_ID);
        // With no photos or no SKU data there is nothing to edit, so the screen closes at once.
        if (!MeituDiy.getPhotoManager().isCleared() && !(skuModels == null || skuModels.isEmpty())) {
            MeituDiy.logEvent("meiyin_photopreview_edit_view", "商品ID", goodsId);
            // The design image must fit within the screen less 35dp across and 270dp down.
            // aspectRatio is the width-to-height ratio that onCropCreated compares the background
            // against.
            maxWidth = DensityUtils.getScreenWidth() - DensityUtils.dp2px(35);
            maxHeight = DensityUtils.getScreenHeight() - DensityUtils.dp2px(270);
            // 设计图的宽高比
            aspectRatio = maxWidth / maxHeight;
            initViews();
            loadImages();
        } else {
            // Calls the base finish directly, because the overridden finish touches buttons that
            // initViews never created on this path.
            super.finish();
        }
    }

    /**
     * 显示替换按钮
     */
    private void fadeInReplaceIcon() {
        // 替换图标
        float currentAlpha = replaceImageView.getAlpha();
        // Skips the fade-in if the icon is already opaque or a fade-in is running, so repeated
        // touch events do not restart it.
        if (currentAlpha != 1 && (fadeInAnimator == null || !fadeInAnimator.isRunning())) {
            fadeInAnimator = ObjectAnimator.ofFloat(replaceImageView, "alpha", currentAlpha, 1);
            // Duration scales with the alpha still to cover, so the full fade takes 400 ms. For
            // example, starting from alpha 0.5 gives (1 - 0.5) * 400 = 200 ms.
            fadeInAnimator.setDuration((long) ((1 - currentAlpha) * 400.0F));
            if (fadeOutAnimator != null) {
                fadeOutAnimator.cancel();
            }
            fadeInAnimator.start();
        }
    }

    /**
     * 隐藏替换按钮
     */
    private void fadeOutReplaceIcon() {
        if (fadeOutAnimator == null) {
            // One animator is built and reused. It always runs from alpha 1 to 0 over 400 ms.
            fadeOutAnimator = ObjectAnimator.ofFloat(replaceImageView, "alpha", 1, 0);
        }
        fadeOutAnimator.setDuration(400L);
        fadeOutAnimator.start();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        setupToolbarTitle(R.id.meiyin_calendar_edit_tool_bar, getString(R.string.meiyin_calendar_edit_photo));
        maskImageView = findViewById(R.id.meiyin_calendar_mask_iv);
        pixTipView = findViewById(R.id.meiyin_calendar_edit_pix_tip_tv);
        titleView = findViewById(R.id.meiyin_calendar_edit_title_tv);
        cropImageView = findViewById(R.id.meiyin_calendar_edit_civ);
        nextButton = findViewById(R.id.meiyin_calendar_btn_edit_next);
        cropLayout = findViewById(R.id.meiyin_calendar_edit_crop_layout);
        // 更换图标
        replaceImageView = findViewById(R.id.meiyin_calendar_edit_replace_iv);
        completeButton = findViewById(R.id.meiyin_calendar_btn_complete);
        completeButton.setOnClickListener(this);
        replaceImageView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cropImageView.setTipUserListener(this);
        cropImageView.setOnEditStateChangedListener(this);
        // On the last photo there is no next page, so the next button is hidden from the start.
        if (previewIndex == MeituDiy.getPhotoManager().getPhotoCount() - 1) {
            nextButton.setVisibility(View.GONE);
        }
        updateTitle();
    }

    private void updateTitle() {
        // Prefixes the SKU title with calendarTitle when both exist. For example, "A" and "B" give
        // "AB". A null SKU title leaves calendarTitle alone, and an empty result clears the text
        // instead of formatting the string resource.
        String title = skuModels.get(previewIndex).title;
        if (calendarTitle != null) {
            if (title == null) {
                title = calendarTitle;
            } else {
                title = calendarTitle + title;
            }
        }
        if (TextUtils.isEmpty(title)) {
            titleView.setText("");
        }else{
            titleView.setText(getString(R.string.meiyin_calendar_title, title));
        }
    }
    /**
     * 加载底图和蒙版
     */
    private void loadImages() {
        CalendarSkuModel skuModel = skuModels.get(previewIndex);
        setLoading(true);
        // Both the background and mask URLs go to one ImageLoader that has this activity as its
        // listener. Error display is turned off.
        ImageLoader<Bitmap> imageLoader = new ImageLoader<>(skuModel.backgroundUrl, skuModel.maskUrl, this, this, false, Bitmap.class);
        imageLoader.setShowError(false);
        // Only downloads the two files to Glide's cache. The loader passed as listener receives
        // both results.
        Glide.with(this).downloadOnly().load(skuModel.backgroundUrl).listener(imageLoader).submit();
        Glide.with(this).downloadOnly().load(skuModel.maskUrl).listener(imageLoader).submit();
        updateTitle();
    }

    /**
     * 加载图片
     */
    @Override
    protected void reloadData() {
        loadImages();
    }

    /**
     * 设置加载时的loading相关显示
     *
     * @param loading 是否加载中
     */
    public void setLoading(boolean loading) {
        // While loading, all three action buttons are disabled, so a crop or album launch cannot
        // start before the photo is in the crop view.
        if (loading) {
            setProgressBar(true, true);
            completeButton.setEnabled(false);
            nextButton.setEnabled(false);
            replaceImageView.setEnabled(false);
        } else {
            showProgress(false);
            completeButton.setEnabled(true);
            nextButton.setEnabled(true);
            replaceImageView.setEnabled(true);
        }
    }

    /**
     * 照片decode完成后，设置到裁剪控件
     */
    public void onImagesLoaded(Bitmap originalBitmap, Bitmap scaledBitmap) {
        // onPostExecute passes the bitmap scaled to the model size first and the full decoded
        // bitmap second. faceScale below is taken from the second one.
        PhotoItem photoItem = MeituDiy.getPhotoManager().getPhoto(previewIndex);
        String[] modelSize = skuModels.get(previewIndex).size.split(",");
        int modelWidth = IntParser.parse(modelSize[0]);
        int modelHeight = IntParser.parse(modelSize[1]);
        // This is the cover scale, the larger of modelW/w and modelH/h, capped at 1. For example,
        // a 2000x1000 bitmap and a 1000x800 model give 2000*800 > 1000*1000, so the scale is
        // 800/1000 = 0.8, and 1600x800 still covers 1000x800.
        float faceScale;
        //计算加载的bitmap和设计图的缩放比例
        if (scaledBitmap.getWidth() * modelHeight > scaledBitmap.getHeight() * modelWidth) {
            faceScale = modelHeight / ((float) scaledBitmap.getHeight());
        } else {
            faceScale = modelWidth / ((float) scaledBitmap.getWidth());
        }
        faceScale = faceScale > 1 ? 1 : faceScale;
        int scaleSrcWidth, scaleSrcHeight;
        // The check square's side is the shorter model side times checkPercent percent, using
        // integer division. For example, a 1200x1800 model at 50 gives 600x600.
        if(modelWidth < modelHeight){
            scaleSrcWidth = scaleSrcHeight = modelWidth * checkPercent / 100;
        }else{
            scaleSrcWidth = scaleSrcHeight = modelHeight * checkPercent / 100;
        }
        maskImageView.setImageBitmap(maskBitmap);
        // Restores any saved crop rect and matrix, and keeps the previous edit if the photo was
        // already cropped or edited. The face scale is divided by the photo's stored scale.
        cropImageView.setImageWithFaces(originalBitmap, photoItem.getFaces(), scaleSrcWidth, scaleSrcHeight, photoItem.getCropRect(),
                photoItem.getCropMatrix(), faceScale / photoItem.getScale(), photoItem.isCropped() || photoItem.isEdited(), scaledBitmap);
        // The photo is marked loaded and not dirty only after the crop view holds it.
        photoItem.setLoaded(true);
        photoItem.setDirty(false);
        setLoading(false);
        // 显示更换图标，并延时然后隐藏
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
        }
        // Stops any running fade-out, shows the replace icon fully, and hides it again after 5 s
        // unless a touch cancels the hide.
        replaceImageView.setAlpha(1.0f);
        handler.postDelayed(hideTipRunnable, 5000L);
    }

    @Override
    public void onPixTipChanged(boolean isPixelInsufficient) {
        // INVISIBLE rather than GONE keeps the tip's space in the layout when it hides.
        if (isPixelInsufficient) {
            pixTipView.setText(R.string.meiyin_pix_tip);
            pixTipView.setVisibility(View.VISIBLE);
        } else {
            pixTipView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClipTipChanged(boolean isEdgeClipped) {

    }

    @Override
    public void onCropCreated(int faceId, int cropIndex, Bitmap editedCrop, Bitmap editedCropThumb, String editedCropJson, String cropJsonUrl, int nextIndex) {
        CalendarSkuModel skuModel = skuModels.get(previewIndex);
        // maskBitmap is built here, and onImagesLoaded later shows it, so this must run before the
        // photo task finishes.
        Bitmap calendarBitmap = Bitmap.createBitmap(editedCrop.getWidth(), editedCrop.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(calendarBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(editedCrop, 0, 0, paint);
        // With DST_OUT, every opaque pixel of editedCropThumb erases the background underneath,
        // leaving a transparent window that the photo shows through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        //计算裁剪图片的destRect
        Rect destClearRect = new Rect();
        // The window's top-left corner is at leftPercent and topPercent of the background. Its
        // size is the thumb scaled by skuModel.scale. For example, a 1000x1500 background with 10
        // and 20 percent gives (100, 300), and an 800x600 thumb at scale 1 ends at (900, 900).
        destClearRect.left = (int) (editedCrop.getWidth() * skuModel.getLeftPercent()) / 100;
        destClearRect.top = (int) (editedCrop.getHeight() * skuModel.getTopPercent()) / 100;
        destClearRect.right = destClearRect.left + (int) (editedCropThumb.getWidth() * skuModel.scale);
        destClearRect.bottom = destClearRect.top + (int) (editedCropThumb.getHeight() * skuModel.scale);
        canvas.drawBitmap(editedCropThumb, null, destClearRect, paint);

        //获取背景间隙颜色取点
        Rect pointRect = new Rect();
        // Only the top-left corner of this rect is used. The pixel there becomes the crop view's
        // background colour, so any gap around the photo matches the design.
        pointRect.left = (int)(editedCrop.getWidth() * skuModel.getLeftPercent() / 100.0);
        pointRect.right = (int)(pointRect.left + editedCrop.getWidth() * skuModel.scale);
        pointRect.top = (int)(editedCrop.getHeight() * skuModel.getTopPercent() / 100.0);
        pointRect.bottom = (int)(pointRect.top + editedCrop.getHeight() * skuModel.scale);
        // The sample point is read only when it lies inside the bitmap, because getPixel throws
        // otherwise.
        if (pointRect.left < editedCrop.getWidth() && pointRect.top < editedCrop.getHeight()) {
            int pixel = editedCrop.getPixel(pointRect.left, pointRect.top);
            cropImageView.setBackgroundColor(pixel);
        }
        maskBitmap = calendarBitmap;

        // Fits the mask inside maxWidth x maxHeight while keeping the background's ratio. For
        // example, with max 1000x1500 (0.667) and a square background, 1.0 > 0.667 gives
        // 1000x1000.
        float maskWidthRatio = (float) editedCrop.getWidth() / editedCrop.getHeight();
        FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams) maskImageView.getLayoutParams();
        if (maskWidthRatio > aspectRatio) {
            maskParams.width = (int) maxWidth;
            maskParams.height = (int) (maxWidth / maskWidthRatio);
        } else {
            maskParams.height = (int) maxHeight;
            maskParams.width = (int) (maxHeight * maskWidthRatio);
        }
        maskImageView.setLayoutParams(maskParams);

        FrameLayout.LayoutParams cropLayoutParams = (FrameLayout.LayoutParams) cropLayout.getLayoutParams();
        FrameLayout.LayoutParams cropViewParams = (FrameLayout.LayoutParams) cropImageView.getLayoutParams();

        // The crop area takes the same fraction of the on-screen mask as the window takes of the
        // background. For example, 800/1000 of a 1000 px mask is 800 px, placed at the same
        // percent margins.
        float widthRatio = destClearRect.width() / (float) editedCrop.getWidth();
        float heightRatio = destClearRect.height() / (float) editedCrop.getHeight();
        cropViewParams.width = cropLayoutParams.width = (int) (maskParams.width * widthRatio);
        cropViewParams.height = cropLayoutParams.height = (int) (maskParams.height * heightRatio);
        cropLayoutParams.leftMargin = (int) (maskParams.width * skuModel.getLeftPercent() / 100.0);
        cropLayoutParams.topMargin = (int) (maskParams.height * skuModel.getTopPercent() / 100.0);

        cropLayout.setLayoutParams(cropLayoutParams);
        cropImageView.setLayoutParams(cropViewParams);
        //异步decode当前照片
        loadTask = new BitmapLoadTask(this, skuModels.get(previewIndex));
        // The current photo is decoded only after the mask and layout sizes are set.
        String imagePath = MeituDiy.getPhotoManager().getPhoto(previewIndex).getPath();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
    }

    @Override
    public void onRetryClicked() {
        // Retries only when the network is available. Otherwise the network error view stays up.
        if (DeviceChecker.isNetworkAvailable(this)) {
            loadImages();
        } else {
            showNetworkError(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the previous one are ignored, which guards against queuing
        // duplicate crop tasks.
        if (isThrottled(500L)) {
            return;
        }
        if (v.getId() == R.id.meiyin_calendar_btn_complete) {
            // The crop task is started before finish, and finish waits for its Future before
            // actually closing.
            cropImageView.startCropTask(previewIndex, true);
            finish();
        } else if (v.getId() == R.id.meiyin_calendar_btn_edit_next) {
            // Drops the pending icon hide from the page being left.
            handler.removeCallbacksAndMessages(null);
            cropImageView.startCropTask(previewIndex, true);
            previewIndex += 1;
            // The result is updated on every advance, so the caller learns the last page reached
            // however the screen closes.
            setResult(Activity.RESULT_OK, new Intent().putExtra(INDEX_AT_PREVIEW, previewIndex));
            if (previewIndex == MeituDiy.getPhotoManager().getPhotoCount() - 1) {
                nextButton.setVisibility(View.GONE);
            }
            // The backup belonged to the previous page's slot, so back must not restore it into
            // the new index.
            backupPhoto = null;
            loadImages();
        } else if (v.getId() == R.id.meiyin_calendar_edit_replace_iv) {
            // 点击替换图标时根据图标状态决定是否打开相册
            if (v.getAlpha() == 0) {
                // When the icon is fully hidden, a tap only reveals it. The album opens from the
                // next tap.
                v.setAlpha(1);
                return;
            }
            if (v.getAlpha() < 1) {
                v.setAlpha(1);
            }
            // Keeps the current item so onBackPressed can put it back if the album replaces this
            // slot.
            backupPhoto = MeituDiy.getPhotoManager().getPhoto(previewIndex);
            String[] modelSize = skuModels.get(previewIndex).size.split(",");
            int modelWidth = IntParser.parse(modelSize[0]);
            int modelHeight = IntParser.parse(modelSize[1]);
            int scaleSrcWidth;
            int scaleSrcHeight;
            // Computes the same check square as onImagesLoaded, so the album can judge photos
            // against the same threshold.
            if(modelWidth < modelHeight){
                scaleSrcWidth = scaleSrcHeight = modelWidth * checkPercent / 100;
            }else{
                scaleSrcWidth = scaleSrcHeight = modelHeight * checkPercent / 100;
            }
            // Request code 1000 is matched in onActivityResult.
            MeiYinAlbumActivity.start(this, previewIndex, scaleSrcWidth, scaleSrcHeight, 1000);
        }
    }

    /**
     * 用户点击back键退出时，修复到编辑前的图片
     */
    @Override
    public void onBackPressed() {
        // Puts the pre-replacement item back at previewIndex, replacing whatever the album stored
        // there.
        super.onBackPressed();
        if (backupPhoto != null) {
            MeituDiy.getPhotoManager().getPhotoList().remove(previewIndex);
            MeituDiy.getPhotoManager().getPhotoList().add(previewIndex, backupPhoto);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful pick, only the photo is decoded again from the path now stored at
        // previewIndex. The background and mask already loaded stay in place.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            loadTask = new BitmapLoadTask(this, skuModels.get(previewIndex));
            String imagePath = MeituDiy.getPhotoManager().getPhoto(previewIndex).getPath();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
        } else {
            // Nothing was replaced, so there is nothing to restore on back.
            backupPhoto = null;
        }
    }

    @Override
    public void onEditTouchStateChanged(boolean touched) {
        // While the crop view is touched, the replace icon cannot be clicked, and it fades in.
        replaceImageView.setClickable(!touched);
        handler.removeCallbacksAndMessages(null);
        fadeInReplaceIcon();
        // The 5 s hide timer restarts only when the touch ends.
        if (!touched) {
            handler.postDelayed(hideTipRunnable, 5000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
        }
        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
        }
        // Dropping the reference lets the mask bitmap be collected.
        maskBitmap = null;
        if (loadTask != null) {
            // Cancelling with interruption stops a decode in progress. The task also holds the
            // activity only weakly.
            loadTask.cancel(true);
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onButtonsEnabledChanged(boolean enable) {

    }

    @Override
    public void onEditEnd() {

    }

    @Override
    public void finish() {
        // A second call while already finishing returns at once, without touching the views again.
        if (finishing) {
            return;
        }
        finishing = true;
        completeButton.setEnabled(false);
        nextButton.setEnabled(false);
        cropImageView.setEnabled(false);
        // Disabling the buttons and crop view first stops new crop tasks from being queued while
        // waiting.
        if (!cropImageView.isAllCropTasksDone()) {
            // Waits on each unfinished Future on a worker thread, so the UI thread is not blocked.
            // A failed or interrupted task is printed and skipped, and the screen still closes.
            new Thread(() -> {
                for (Future f : cropImageView.getCropTaskFutureList()) {
                    if (!f.isDone()) {
                        try {
                            f.get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Posting through the view brings the final close back onto the UI thread.
                cropImageView.post(() -> {
                    super.finish();
                });
            }, "MeiyinCalendarEditActivity cropImage").start();
            return;
        }
        super.finish();
    }

    @Override
    protected String getPageName() {
        return "calendar-edit";
    }

    /**
     * Method reference used for both the delayed hide and its cancellation.
     */
    private Runnable hideTipRunnable = this::fadeOutReplaceIcon;

    /**
     * 非UI线程decode照片并按设计图尺寸缩放
     */
    private static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap[]> {
        /**
         * A weak reference, so a pending decode does not keep a destroyed activity alive.
         * onPostExecute drops the result if the activity is gone.
         */
        private WeakReference<MeiyinCalendarEditActivity> activityRef;
        private CalendarSkuModel skuModel;
        BitmapLoadTask(MeiyinCalendarEditActivity activity, CalendarSkuModel skuModel) {
            activityRef = new WeakReference<>(activity);
            this.skuModel = skuModel;
        }

        @Override
        protected Bitmap[] doInBackground(String... params) {
            // Reads only the image dimensions. size[0] is the width and size[1] is the height.
            int[] size = BitmapUtils.getImageSize(params[0]);
            String[] getModelSize = skuModel.size.split(",");
            int modelWidth = IntParser.parse(getModelSize[0]);
            int modelHeight = IntParser.parse(getModelSize[1]);

            Bitmap decodeBitmap = null;
            //size和ModelSize宽高相等的情况走else
            if (size[0] > modelWidth && size[1] > modelHeight) {
                // Takes the largest whole downsample that keeps both sides at or above the model
                // size. For example, 4000x3000 against 1000x800 gives min(4, 3) = 3.
                int inSampleSize = Math.min(size[0] / modelWidth, size[1] / modelHeight);
                // The larger sampled side, doubled minus one, is passed as both decode bounds. For
                // the example above, max(1333, 1000) * 2 - 1 = 2665.
                int mask = Math.max(size[0] / inSampleSize, size[1] / inSampleSize) * 2 - 1;
                decodeBitmap = BitmapUtils.decode(params[0], mask, mask);
            } else {
                // An image not larger than the model in both sides is decoded without bounds.
                decodeBitmap = BitmapUtils.decode(params[0]);
            }
            //decode失败时返回null
            if (decodeBitmap == null) {
                return null;
            }
            float scale;
            // Uses the same capped cover scale as onImagesLoaded. For example, 2000x1500 against
            // 1000x800 gives 800/1500 ≈ 0.533, which rounds to 1067x800.
            if (decodeBitmap.getWidth() * modelHeight > decodeBitmap.getHeight() * modelWidth) {
                scale = modelHeight / ((float) decodeBitmap.getHeight());
            } else {
                scale = modelWidth / ((float) decodeBitmap.getWidth());
            }
            if(scale > 1){
                scale = 1;
            }
            Bitmap scaledBitmap = null;
            // At scale 1 the decoded bitmap is copied as mutable ARGB_8888 instead of being
            // resized.
            if(scale == 1){
                scaledBitmap = decodeBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }else{
                int scaledWidth = Math.round(decodeBitmap.getWidth() * scale);
                int scaledHeight = Math.round(decodeBitmap.getHeight() * scale);
                try {
                    // If scaling runs out of memory, the source is decoded again with 1500x1500
                    // bounds, then scaled to the same target size.
                    scaledBitmap = Bitmap.createScaledBitmap(decodeBitmap, scaledWidth, scaledHeight, true);
                } catch (OutOfMemoryError ignore) {
                    // If this second decode fails, scaledBitmap stays null, which onPostExecute
                    // reports as a failure.
                    decodeBitmap = BitmapUtils.decode(params[0], 1500, 1500);
                    if (decodeBitmap != null) {
                        scaledBitmap = Bitmap.createScaledBitmap(decodeBitmap, scaledWidth, scaledHeight, true);
                    }
                }
            }
            // The scaled bitmap comes first and the decoded one second, which is the order
            // onImagesLoaded receives them in.
            return new Bitmap[]{scaledBitmap, decodeBitmap};
        }

        @Override
        protected void onPostExecute(Bitmap... result) {
            MeiyinCalendarEditActivity activity = activityRef.get();
            if (activity != null) {
                // A null array or either null bitmap ends loading with a failure toast, leaving
                // the crop view unchanged.
                if (result == null || result.length != 2 || result[0] == null || result[1] == null) {
                    activity.setLoading(false);
                    ToastHelper.getInstance().show(R.string.meiyin_process_failed);
                    return;
                }
                activity.onImagesLoaded(result[0], result[1]);
            }
        }
    }
}
