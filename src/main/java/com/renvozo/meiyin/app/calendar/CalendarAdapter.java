/*
 * Shows one calendar page per selected photo in a RecyclerView. A background thread builds, for
 * each page, a scaled background bitmap with the photo window cleared by a mask, plus a
 * PhotoCustomOutputModel giving that window's size and position, and stores both by page index.
 * Binding reads them back: until both exist it shows a placeholder and restarts the loader; once
 * they exist it scales the model's preview coordinates to view pixels to place the photo view. The
 * loader also gives each model to the matching ImageBean and flags photos too small for their
 * window, while the volatile isPreviewLoading flag both blocks a second loader and stops a running
 * one.
 */
package com.renvozo.meiyin.app.calendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.calendar.event.AllPreviewCreatedEvent;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomOutputModel;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomSkuModel;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import com.renvozo.library.util.preference.PreferenceUtil;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarHolder> {

    private static final String TAG = "CalendarAdapter";
    private static final boolean DEBUG = MeiYin.isDebug();

    /**
     * Percentage of the smaller output side that becomes the minimum pixel length passed to
     * checkDistinct.
     */
    private int mPhotoCheckPercent;//选择图片的缩放比例限制

    private Activity mActivity;
    private WebSkuBean.PageCustomDetailBean mPageCustomDetailBean;

    /**
     * True while a loader thread runs; clearing it from outside makes the loop return at the next
     * page, and then no AllPreviewCreatedEvent is posted.
     */
    private volatile boolean isPreviewLoading;
    /**
     * Created on first use with room for 5 entries; holds region-decoded crops of very long or
     * tall photos, keyed by file path.
     */
    private LruCache<String, Bitmap> mExtremeBitmapLruCache;
    /**
     * Keyed by page index; its capacity equals the page count, so with one unit per entry every
     * page's preview fits at once.
     */
    private LruCache<Integer, Bitmap> mGoodsBitmapLruCache;
    /**
     * Written by the loader thread and read on the UI thread, so every access to it takes its own
     * lock.
     */
    private SparseArray<PhotoCustomOutputModel> mCalendarConfigs;

    /**
     * Callbacks into the hosting screen: open the editor for a tapped position, and report an
     * upload in progress, which disables tapping.
     */
    interface PreviewActivityListener {

        void launchEditActivity(int position);

        boolean isUploading();
    }

    private PreviewActivityListener mPreviewListener;

    /**
     * Pixel width of each page on screen; preview coordinates are scaled by CALENDAR_WIDTH /
     * previewWidth when binding.
     */
    private static final int CALENDAR_WIDTH = DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(35);

    CalendarAdapter(
            Activity activity,
            WebSkuBean.PageCustomDetailBean pageCustomDetailBean,
            int photoCheckPercent,
            PreviewActivityListener listener) {
        mActivity = activity;
        mPageCustomDetailBean = pageCustomDetailBean;
        mPhotoCheckPercent = photoCheckPercent;
        mPreviewListener = listener;

        // The page list must not be empty, because LruCache rejects a maximum size of zero or
        // less.
        mGoodsBitmapLruCache = new LruCache<>(mPageCustomDetailBean.pageList.size());
        mCalendarConfigs = new SparseArray<>();

        loadPreviewBitmap();
    }

    /**
     * Returns true when the photo is large enough for the window in both directions: each side
     * scaled to the window's aspect ratio, and each raw side, must reach minLimit. Example: a
     * 3000x2000 photo, a 600x400 window and a limit of 1000 give 3000*400/600 = 2000 and
     * 2000*600/400 = 3000, all at least 1000, so true.
     */
    private boolean checkDistinct(int[] imageWd, int[] customWd, int minLimit) {
        double pixNewWd = Math.ceil(1.0f * imageWd[0] * customWd[1] / customWd[0]);
        double pixNewHi = Math.ceil(1.0f * imageWd[1] * customWd[0] / customWd[1]);
        return pixNewWd >= minLimit  && pixNewHi >= minLimit && imageWd[0] >= minLimit && imageWd[1] >= minLimit;
    }

    /**
     * Builds one page preview whose longer side is at most maxRatio, or returns null when the
     * activity is gone or finishing, a bitmap fails to load, the background has zero size, or the
     * scaled window would exceed maxRatio.
     */
    private static Pair<PhotoCustomOutputModel, Bitmap> getPreviewBitmap(Activity activity, GoodsBean.SkuModel skuModel, int maxRatio) {

        if (activity == null || activity.isFinishing()) return null;

        BitmapFactory.Options[] scaleSize = new BitmapFactory.Options[1];
        Bitmap bgBitmap = BitmapUtil.loadFileBitmap(activity, skuModel.baseUrl, scaleSize, Bitmap.Config.ARGB_8888, maxRatio);

        if (bgBitmap == null) return null;

        BitmapFactory.Options[] scaleSizeMask = new BitmapFactory.Options[1];
        Bitmap maskBitmap = BitmapUtil.loadFileBitmap(activity, skuModel.maskUrl, scaleSizeMask, Bitmap.Config.ALPHA_8, maxRatio);

        if (maskBitmap == null) return null;

        // Corrects the mask scale when the two files were decoded with different sample sizes: a
        // mask sampled at 4 and a background at 2 give ratio 2. Integer division below 1 yields 0,
        // which is forced to 1.
        int ratio = scaleSizeMask[0].inSampleSize / scaleSize[0].inSampleSize;
        ratio = ratio == 0 ? 1 : ratio;
        float maskScale = skuModel.maskScale * ratio;

        if (bgBitmap.getWidth() == 0 || bgBitmap.getHeight() == 0) return null;

        int suitWidth = bgBitmap.getWidth();
        int suitHeight = bgBitmap.getHeight();
        float ratioSuit = 1.0f;
        // Fits the longer side to maxRatio and scales the other side to match: a 3000x2000
        // background with maxRatio 1500 gives ratioSuit 0.5 and a 1500x1000 preview.
        if (suitWidth > maxRatio || suitHeight > maxRatio) {
            if (suitWidth > suitHeight) {
                ratioSuit = maxRatio * 1.0f / suitWidth;
                suitWidth = maxRatio;
                suitHeight = (int) (ratioSuit * suitHeight);
            } else {
                ratioSuit = maxRatio * 1.0f / suitHeight;
                suitHeight = maxRatio;
                suitWidth = (int) (ratioSuit * suitWidth);
            }
        }

        int customWidth = (int) (maskBitmap.getWidth() * maskScale * ratioSuit);
        int customHeight = (int) (maskBitmap.getHeight() * maskScale * ratioSuit);

        // A window larger than the preview limit makes the whole page fail rather than be clipped.
        if (customWidth > maxRatio || customHeight > maxRatio) return null;

        // Window margins are percentages of the preview size, so they use the scaled dimensions.
        int customMarginLeft = (int) (suitWidth * skuModel.getPercentX() / 100.0d);
        int customMarginTop = (int) (suitHeight * skuModel.getPercentY() / 100.0);
        // pix holds the final output size as "width,height".
        String[] outputSize = skuModel.pix.split(",");
        int outputWidth = NumberFormatUtil.parseInt(outputSize[0]);//输出的图片大小
        int outputHeight = NumberFormatUtil.parseInt(outputSize[1]);


        PhotoCustomOutputModel outputModel = new PhotoCustomOutputModel();
        outputModel.outputWidth = outputWidth;
        outputModel.outputHeight = outputHeight;
        outputModel.previewWidth = suitWidth;
        outputModel.previewHeight = suitHeight;
        outputModel.customWidth = customWidth;
        outputModel.customHeight = customHeight;
        outputModel.leftMargin = customMarginLeft;
        outputModel.topMargin = customMarginTop;
        outputModel.skuModel = skuModel;

        Bitmap processedBitmap = Bitmap.createScaledBitmap(bgBitmap, suitWidth, suitHeight, false).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap maskBitmap_scale = Bitmap.createScaledBitmap(maskBitmap, customWidth, customHeight, false);
        // The colour is sampled at the window's centre on the unscaled background, so the offset
        // uses maskScale without ratioSuit.
        outputModel.backgroundColor = bgBitmap.getPixel(
                (int) (skuModel.getPercentX() * bgBitmap.getWidth() / 100.0 + maskBitmap.getWidth() * maskScale / 2.0f),
                (int) (skuModel.getPercentY() * bgBitmap.getHeight() / 100.0 + maskBitmap.getHeight() * maskScale / 2.0f));

        //用遮罩在背景图上挖出照片区域
        Canvas canvas = new Canvas(processedBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect dstRect = new Rect(customMarginLeft, customMarginTop,
                customMarginLeft + customWidth,
                customMarginTop + customHeight);
        // SRC_OUT gives alpha Sa*(1-Da), so wherever the background is opaque the drawn mask area
        // becomes transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(maskBitmap_scale, null, dstRect, paint);
        // Marks the bitmap as having transparency so the cleared pixels are drawn as transparent.
        processedBitmap.setHasAlpha(true);

        return new Pair<>(outputModel, processedBitmap);
    }

    private void loadPreviewBitmap() {

        if (isPreviewLoading) return;

        isPreviewLoading = true;
        new Thread(() -> {
            try {

            // Screens narrower than 1000px get a larger decode limit: 720 gives 1080 (1.5x), while
            // 600 gives 900, which is under 1000, so 1200 (2x) is used.
            int minLength = DimenUtil.SCREEN_WIDTH;

            if (DimenUtil.SCREEN_WIDTH < 1000) {
                float testRation = DimenUtil.SCREEN_WIDTH * 1.5f;
                if(testRation >= 1000) {
                    minLength = (int) testRation;
                } else {
                    minLength = DimenUtil.SCREEN_WIDTH * 2;
                }
            }

            for (int i = 0; i < mPageCustomDetailBean.pageList.size(); i++) {
                // Checked before each page so that cancelLoading takes effect between pages; a
                // page already being decoded still finishes.
                if (!isPreviewLoading) return;

                ImageBean bean = MeiYin.getImageConfig().getImageByIndex(i);
                // A missing image bean ends the pass early.
                if (bean == null) break;

                // Pages that already have both a model and a bitmap are skipped, so repeated calls
                // from binding only fill the gaps.
                if (mCalendarConfigs.get(i) == null || mGoodsBitmapLruCache.get(i) == null) {

                    PhotoCustomSkuModel outputResource = mPageCustomDetailBean.pageList.get(i);
                    Pair<PhotoCustomOutputModel, Bitmap> pair = getPreviewBitmap(mActivity, outputResource, minLength);

                    if (pair != null &&
                            pair.first != null
                            && pair.second != null) {

                        synchronized (mCalendarConfigs) { mCalendarConfigs.put(i, pair.first); }
                        // LruCache synchronizes internally, so unlike the SparseArray it needs no
                        // outer lock.
                        mGoodsBitmapLruCache.put(i, pair.second);

                        bean.mOutputConfig = pair.first;
                        // Only uncropped photos are checked here; a cropped photo keeps its
                        // current flag.
                        if (TextUtils.isEmpty(bean.getCropPath())) {
                            int[] imageWdAndHi = BitmapUtil.getBitmapWidthAndHeightByUri(bean.getImagePath());
                            int[] customWdAndHi = {pair.first.customWidth, pair.first.customHeight};
                            int smallestOutputLen = Math.min(pair.first.outputWidth, pair.first.outputHeight);
                            // Example: an output of 2400x1800 with mPhotoCheckPercent 50 gives
                            // 1800*50/100 = 900 pixels.
                            int maxImageScaleLimit = smallestOutputLen * mPhotoCheckPercent / 100;
                            bean.setNotDistinct(!checkDistinct(imageWdAndHi, customWdAndHi, maxImageScaleLimit));

                        }
                        // A finishing activity ends the pass without a UI refresh or the
                        // completion event.
                        if (mActivity.isFinishing()) return;
                        // The loop index is copied because the lambda can only capture an
                        // effectively final variable.
                        final int index = i;
                        mActivity.runOnUiThread(() -> notifyItemChanged(index));
                    }
                }
            }

            // Posted after the pass even if some pages failed and got no preview.
            EventBus.getDefault().post(new AllPreviewCreatedEvent());
            } finally {
                // Resetting in finally, even after an exception, lets a later bind start a new
                // pass.
                isPreviewLoading = false;
            }
        }, "CalendarAdapter-getPreviewBitmap").start();
    }

    //取消loading
    public void cancelLoading() {
        // Only stops the loader at its next page check; it does not interrupt a decode that is
        // running.
        isPreviewLoading = false;
    }

    private PhotoCustomOutputModel getCalendarConfig(int position) {
        synchronized (mCalendarConfigs) {
            return mCalendarConfigs.get(position);
        }
    }

    /**
     * Returns false while fewer models exist than pages; otherwise it fills any ImageBean that
     * lacks a model from the stored one and returns true. Only counts are compared, not which
     * indexes are present.
     */
    boolean checkOutputConfigs() {
        int sc = mPageCustomDetailBean.pageList.size();
        int cc = mCalendarConfigs.size();
        if (cc < sc) {
            return false;
        } else {
            for (int i = 0; i < sc; i++) {
                ImageBean bean = MeiYin.getImageConfig().getImageByIndex(i);
                if (bean.mOutputConfig == null) {
                    bean.mOutputConfig = getCalendarConfig(i);
                }
            }

            return true;
        }
    }

    @Override
    public int getItemCount() {
        // Each position also indexes pageList in updateContent, so the page list must be at least
        // as long as the selected-image count.
        return MeiYin.getImageConfig().getSelectedImageCount();
    }

    @Override
    public void onBindViewHolder(CalendarHolder holder, int position) {
        holder.updateContent();
    }

    @Override
    public CalendarHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CalendarHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_preview_list_item_calendar, parent, false));
    }

    class CalendarHolder extends RecyclerView.ViewHolder {

        final TextView mDateTv;
        final ImageView mPhotoIv;
        final ImageView mBackgroundIv;
        final FrameLayout mTipsLayout;
        final LinearLayout mNewUserTip;
        final ImageView mNewUserTipIv;
        final TextView mAdjustTipTv;

        private CalendarHolder(View itemView) {
            super(itemView);

            mDateTv = itemView.findViewById(R.id.meiyin_preview_calendar_date_tv);
            mPhotoIv = itemView.findViewById(R.id.meiyin_preview_calendar_content_iv);
            mBackgroundIv = itemView.findViewById(R.id.meiyin_preview_calendar_bg_iv);
            mTipsLayout = itemView.findViewById(R.id.meiyin_preview_calendar_new_tip_fl);
            mNewUserTip = itemView.findViewById(R.id.meiyin_ll_new_user_tip);
            mNewUserTipIv = itemView.findViewById(R.id.meiyin_iv_new_user_anim);
            mAdjustTipTv = itemView.findViewById(R.id.meiyin_preview_item_adjust_tip_tv);

            mNewUserTip.setVisibility(View.GONE);

            // Taps are ignored during an upload; otherwise the tip is hidden, the editor opens,
            // and the preference below stops the tip from showing again.
            mPhotoIv.setOnClickListener( v -> {
                if (mPreviewListener.isUploading()) {
                    return;
                }
                mNewUserTip.setVisibility(View.GONE);
                int position = getAdapterPosition();
                mPreviewListener.launchEditActivity(position);
                PreferenceUtil.put("new_user_tip", "new_user_animation", true);
            });
        }

        /**
         * Shows a centre crop of a photo whose aspect ratio is extreme by decoding only the
         * visible region at full resolution. Example: a 6000x1000 photo in a 600x300 view takes
         * the first branch, so scale = 0.3 and dx = (600 - 1800) * 0.5 = -600, which is -2000 in
         * image pixels, giving the region (2000, 0, 4000, 1000).
         */
        private void displayExtremeImage(final String picturePath, final int[] wd, final int[] vwd) {

            if (DEBUG) TraceLog.d(TAG + ":displayExtremeImage", "picturePath=" + picturePath + ", wd[0]=" + wd[0] + ", wd[1]=" + wd[1]);

            // The cache is keyed by path alone, so a hit reuses the crop even if the view size has
            // changed.
            Bitmap bitmap = mExtremeBitmapLruCache == null ? null : mExtremeBitmapLruCache.get(picturePath);

            if (bitmap != null) {
                mPhotoIv.setImageBitmap(bitmap);
            } else {
                int width = wd[0];
                int height = wd[1];

                int vwidth = vwd[0];
                int vheight = vwd[1];

                if (DEBUG) TraceLog.d(TAG + ":displayExtremeImage", "vwidth=" + vwidth + ", vheight=" + vheight);

                float dx, dy;
                float scale;
                if (width * vheight > vwidth * height) {
                    scale = vheight / (float) height;
                    dx = (vwidth - width * scale) * 0.5f;
                    dy = 0;
                } else {
                    scale = vwidth / (float) width;
                    dx = 0;
                    dy = (vheight - height * scale) * 0.5f;
                }
                if (DEBUG) TraceLog.d(TAG + ":displayExtremeImage", "dx=" + dx + ", dy=" + dy + ", scale=" + scale);

                // Converts the view-space offsets into image pixels so they can bound the decode
                // region.
                dx /= scale;
                dy /= scale;
                if (DEBUG) TraceLog.d(TAG + ":displayExtremeImage", "dx=" + dx + ", dy=" + dy);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                BitmapRegionDecoder bitmapRegionDecoder = null;
                try {
                    bitmapRegionDecoder = BitmapRegionDecoder.newInstance(picturePath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If the decoder cannot be created, the view is cleared.
                if (bitmapRegionDecoder == null) {
                    mPhotoIv.setImageDrawable(null);
                    return;
                }
                if (DEBUG)
                    TraceLog.d(TAG + ":displayExtremeImage", "decoder.getWidth()=" + bitmapRegionDecoder.getWidth() + ", decoder.getHeight()=" + bitmapRegionDecoder.getHeight());
                // The negative offsets are negated to move the left and top edges inward and added
                // to move the right and bottom edges inward, which gives a crop with the view's
                // aspect ratio.
                Rect rect = new Rect(-(int) dx, -(int) dy, width + (int) dx, height + (int) dy);
                if (DEBUG) TraceLog.d(TAG + ":displayExtremeImage", "rect=" + rect);
                bitmap = bitmapRegionDecoder.decodeRegion(rect, options);
                // The decoder is released once the single region has been decoded.
                bitmapRegionDecoder.recycle();

                if (mExtremeBitmapLruCache == null) {
                    mExtremeBitmapLruCache = new LruCache<>(5);
                }
                mExtremeBitmapLruCache.put(picturePath, bitmap);
                mPhotoIv.setImageBitmap(bitmap);
            }
        }

        private void setAdjustTipVisibility(ImageBean bean) {
            if (bean.isNotDistinct()) {
                mAdjustTipTv.setText(mAdjustTipTv.getResources().getString(R.string.meiyin_pix_tip));
                mAdjustTipTv.setVisibility(View.VISIBLE);
            } else {
                mAdjustTipTv.setVisibility(View.GONE);
            }
        }

        private void updateContent() {

            int position = getAdapterPosition();
            ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(position);
            PhotoCustomSkuModel skuModel = mPageCustomDetailBean.pageList.get(position);

            String title = mPageCustomDetailBean.title;
            String content = skuModel.subTitle;

            // With no page title, the subtitle alone is used; otherwise a non-null subtitle is
            // appended to the title.
            if (title == null) {
                title = content;
            } else if (skuModel.subTitle != null) {
                title += content;
            }
            mDateTv.setText(title == null ? null : mActivity.getString(R.string.meiyin_calendar_title, title));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBackgroundIv.getLayoutParams();
            params.width = CALENDAR_WIDTH;
            // Page height follows the SKU's height-to-width ratio at the fixed page width.
            params.height = (int) (CALENDAR_WIDTH * skuModel.baseRatio);
            mBackgroundIv.setLayoutParams(params);

            Bitmap goodsBitmap = mGoodsBitmapLruCache.get(position);
            PhotoCustomOutputModel calendarOutputModel = getCalendarConfig(position);

            // Missing data triggers a new loader pass, and the flag makes the call do nothing if a
            // pass is already running.
            if (goodsBitmap == null || calendarOutputModel == null) {
                // 显示 loading

                mBackgroundIv.setImageDrawable(ContextCompat.getDrawable(mBackgroundIv.getContext(), R.drawable.meiyin_template_list_item_default_image_bg));
                mPhotoIv.setVisibility(View.INVISIBLE);
                loadPreviewBitmap();
            } else {

                mBackgroundIv.setImageBitmap(goodsBitmap);
                mPhotoIv.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams photoParams = (FrameLayout.LayoutParams) mPhotoIv.getLayoutParams();
                // Maps preview pixels to view pixels: a previewWidth of 1080 with a page width of
                // 990 gives about 0.917, so a 600px window becomes 550px.
                float ratio = (float) CALENDAR_WIDTH / calendarOutputModel.previewWidth;

                photoParams.width = (int) (calendarOutputModel.customWidth * ratio);
                photoParams.height = (int) (calendarOutputModel.customHeight * ratio);
                photoParams.leftMargin = (int) (calendarOutputModel.leftMargin * ratio);
                photoParams.topMargin = (int) (calendarOutputModel.topMargin * ratio);

                mPhotoIv.setLayoutParams(photoParams);
                // The tips layout receives the same LayoutParams object, so it covers exactly the
                // photo window.
                mTipsLayout.setLayoutParams(photoParams);
                mPhotoIv.setBackgroundColor(calendarOutputModel.backgroundColor);

                // Fills the model here when the loader did not set it on this bean.
                if (imageBean.mOutputConfig == null) {
                    imageBean.mOutputConfig = calendarOutputModel;
                }

                String imagePath = TextUtils.isEmpty(imageBean.getCropPath()) ? imageBean.getImagePath() : imageBean.getCropPath();

                int[] wdAndHi = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
                float longSide = wdAndHi[0] > wdAndHi[1] ? wdAndHi[0] * 1.0f : wdAndHi[1];
                int shortSide = wdAndHi[0] > wdAndHi[1] ? wdAndHi[1] : wdAndHi[0];

                // A long-to-short side ratio above 5 (for example 6000x1000, ratio 6) is
                // region-decoded instead of being loaded through Glide.
                if (longSide / shortSide > 5) {
                    int[] vwd = {photoParams.width, photoParams.height};
                    // Clears any Glide request on the view so a pending load cannot replace the
                    // manually set bitmap.
                    Glide.with(MeiYin.getApplication()).clear(mPhotoIv);
                    displayExtremeImage(imagePath, wdAndHi, vwd);
                } else {

                    Glide.with(MeiYin.getApplication())
                            .load(imagePath)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(mPhotoIv);
                }

                boolean newUserAnimationShown = PreferenceUtil.get("new_user_tip", "new_user_animation", false);
                // The new-user tip appears only on the first page until a photo tap stores the
                // preference, and it is placed at one fifth of the window width and one third of
                // its height.
                if(position == 0 && !newUserAnimationShown) {
                    Animation newTipAnim = AnimationUtils.loadAnimation(itemView.getContext().getApplicationContext(), R.anim.meiyin_preview_new_user_tip);
                    FrameLayout.LayoutParams tipParams = (FrameLayout.LayoutParams) mNewUserTip.getLayoutParams();
                    tipParams.leftMargin = photoParams.width / 5;
                    tipParams.topMargin = photoParams.height / 3;
                    mNewUserTip.setLayoutParams(tipParams);

                    mNewUserTipIv.startAnimation(newTipAnim);
                    mNewUserTip.setVisibility(View.VISIBLE);
                } else {
                    mNewUserTipIv.clearAnimation();
                    mNewUserTip.setVisibility(View.GONE);
                }

                setAdjustTipVisibility(imageBean);

            }
        }
    }
}
