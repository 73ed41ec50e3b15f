/*
 * Feeds a RecyclerView of photo-frame previews. A background thread builds each page's preview: a
 * downscaled background with the frame area cut out, stored with its layout numbers. Each row then
 * lays the user's photo view over that frame rectangle. The pass fills two stores keyed by page
 * index, a bitmap cache and a lock-guarded config map. It copies each config onto the matching
 * ImageBean, flags photos too small for the frame, and asks the UI thread to rebind that row.
 * Binding reads both stores, and when either lacks the page it shows a placeholder and calls the
 * loader again, which the volatile loading flag turns away while a pass is running. Unless
 * cancelled or the activity is finishing, the pass ends by posting AllPreviewCreatedEvent, and
 * checkOutputConfigs reports whether every page has a config.
 */
package com.renvozo.meiyin.app.photocustom;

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

import com.renvozo.library.util.io.SpUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.photocustom.event.AllPreviewCreatedEvent;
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

/**
 * 展示首页-摄影定制风格配置接口-pageList部分
 */
public class PhotoCustomAdapter extends RecyclerView.Adapter<PhotoCustomAdapter.PhotoCustomHolder> {

    private final static String TAG = "PhotoCustomAdapter";
    /**
     * Read once when the class is initialised; gates the TraceLog calls in displayExtremeImage.
     */
    private final static boolean debugMode = MeiYin.isDebug();
    /**
     * Pixel width of each row's background, the screen width less 35dp; every preview size in
     * updateContent is rescaled to it, and setAdjustTipVisibility centres the tip using half of
     * it.
     */
    private static final int VIEW_WIDTH;
    private WebSkuBean.PageCustomDetailBean mPageCustomDetailBean;
    /**
     * Percentage of the output's shorter side that a photo must reach to count as sharp enough;
     * for example 50 with an 1800x2400 output gives a 900 px limit.
     */
    private int mPhotoCheckPercent;

    static {
        VIEW_WIDTH = DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(35);
    }

    /**
     * Composited previews keyed by page index; sizeOf is not overridden, so the capacity of
     * pageList.size() counts entries and every page index fits at once.
     */
    private LruCache<Integer, Bitmap> mGoodsBitmapLruCache;

    // 记录相框配置信息
    private SparseArray<PhotoCustomOutputModel> mPhotoCustomConfigs;
    /**
     * Region-decoded crops of very long images keyed by file path, created on first use with room
     * for five.
     */
    private LruCache<String, Bitmap> mExtremeBitmapLruCache;
    private Activity mActivity;
    /**
     * Supplies the upload state that blocks taps and opens the editor for a tapped row.
     */
    private PreviewActivityListener mPreviewListener;

    PhotoCustomAdapter(Activity activity, WebSkuBean.PageCustomDetailBean pageCustomDetailBean,
                       int photoCheckPercent, PreviewActivityListener previewListener) {
        mActivity = activity;
        mPageCustomDetailBean = pageCustomDetailBean;
        mPhotoCheckPercent = photoCheckPercent;
        mPreviewListener = previewListener;
        // Loading starts during construction, so rows bound before it finishes show placeholders
        // until the per-page notifyItemChanged arrives.
        mGoodsBitmapLruCache = new LruCache<>(mPageCustomDetailBean.pageList.size());
        mPhotoCustomConfigs = new SparseArray<>();
        loadPreviewBitmap();
    }

    /**
     * 检查图片分辨率是否足够清晰
     *
     * @param imageWidthAndHeight image width value，and height value
     * @param customWidthAndHeight custom width value，and height value
     * @param adjustValue adjust value
     * @return 按相框比例换算后的宽高及原图宽高都不小于 adjustValue 时返回 true，其他 返回 false
     */
    private boolean checkDistinct(int[] imageWidthAndHeight, int[] customWidthAndHeight, int adjustValue) {
        // 按相框比例换算后的宽高
        double heightForWidth = Math.ceil((float) imageWidthAndHeight[0] * customWidthAndHeight[1] / customWidthAndHeight[0]);
        // Scales each image side to the frame's aspect ratio: a 3000x2000 photo for a 300x400
        // frame gives 4000 and 1500, so with a 900 limit all four values pass; a 1000x800 photo
        // gives 1334 and 600 and fails.
        double widthForHeight = Math.ceil((float) imageWidthAndHeight[1] * customWidthAndHeight[0] / customWidthAndHeight[1]);
        return (heightForWidth >= adjustValue) && (widthForHeight >= adjustValue)
                && (imageWidthAndHeight[0] >= adjustValue) && (imageWidthAndHeight[1] >= adjustValue);

    }

    /**
     * 分线程
     */
    private volatile boolean isPreviewLoading; //控制是否还在加载
    /**
     * Starts the background pass unless one is already running, so repeated calls from
     * updateContent during a pass return at once.
     */
    private void loadPreviewBitmap() {
        if (isPreviewLoading) {
            return;
        }

        // Set before the thread starts so a bind arriving meanwhile does not spawn a second pass.
        isPreviewLoading = true;
        new Thread(() -> {
            try {
            //加载的时候保证效率和效果，创建大一点的bitmap比较好
            int sampleWidth = DimenUtil.SCREEN_WIDTH;
            // Small screens get a larger decode width: 720 becomes 1080 through the 1.5x step,
            // while 600 gives only 900 and is doubled to 1200; 1000 and wider are kept as is.
            if (sampleWidth < 1000) {
                float enlargedWidth = sampleWidth * 1.5f;
                if (enlargedWidth >= 1000.0f) {
                    sampleWidth = (int) enlargedWidth;
                } else {
                    sampleWidth *= 2;
                }
            }

            for (int index = 0; index < mPageCustomDetailBean.pageList.size(); index++) {

                // cancelLoading clears this flag; checking it once per page stops the pass between
                // pages and skips the completion event.
                if (!isPreviewLoading) {
                    return;
                }

                // Pages are paired with images by index; the first index without an image ends the
                // loop, after which the event is still posted.
                ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(index);
                if(imageBean==null){
                    break;
                }

                // Pages already present in both stores are skipped, so a restarted pass only
                // redoes what is missing.
                if (mPhotoCustomConfigs.get(index) == null || mGoodsBitmapLruCache.get(index) == null) {
                    // 任一不存在，重新计算，并赋值
                    PhotoCustomSkuModel skuModel = mPageCustomDetailBean.pageList.get(index);

                    Pair<PhotoCustomOutputModel, Bitmap> pair = getPreviewBitmap(mActivity, skuModel, sampleWidth);
                    if (pair != null && pair.first != null && pair.second != null) {
                        // Written under the same lock getPhotoCustomConfig reads with, since the
                        // UI thread reads this map while this thread writes it.
                        synchronized (mPhotoCustomConfigs) { mPhotoCustomConfigs.put(index, pair.first); }
                        mGoodsBitmapLruCache.put(index, pair.second);
                        // The image carries the output size and frame placement from here on.
                        imageBean.mOutputConfig = pair.first;
                        // Sharpness is judged only for uncropped images, against the original
                        // file's pixel size.
                        if(TextUtils.isEmpty(imageBean.getCropPath())) {
                            int[] customWidthAndHeight = new int[]{pair.first.customWidth, pair.first.customHeight};
                            // The limit is mPhotoCheckPercent of the output's shorter side in
                            // integer arithmetic: 1800x2400 at 50 gives 900.
                            int pixLimit = (pair.first.outputWidth < pair.first.outputHeight ? pair.first.outputWidth : pair.first.outputHeight) * mPhotoCheckPercent / 100 ;
                            int[] imageWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(imageBean.getImagePath());
                            imageBean.setNotDistinct(!checkDistinct(imageWidthAndHeight, customWidthAndHeight, pixLimit));
                        }                        
                        // Once the activity is finishing, the pass ends without rebinding or
                        // posting the event; the page just computed is already stored.
                        if (mActivity.isFinishing()) {
                            return;
                        }
                        // Copied into a final local because the lambda cannot capture the changing
                        // loop variable.
                        final int finalIndex = index;
                        mActivity.runOnUiThread(() -> notifyItemChanged(finalIndex));
                    }
                }
            }
            // Posted after the pass unless it was cancelled or the activity is finishing.
            EventBus.getDefault().post(new AllPreviewCreatedEvent());
            } finally {
                // Cleared on every exit, including early returns and exceptions, so a later bind
                // can start a new pass.
                isPreviewLoading = false;
            }
        }, "PhotoCustomAdapter-getPreviewBitmap").start();

    }

    /**
     * 取消构建
     */
    public void cancelLoading() {
        // Only requests a stop: the thread notices at the next page, so the page in progress still
        // finishes and is stored.
        isPreviewLoading = false;
    }

    private PhotoCustomOutputModel getPhotoCustomConfig(int position) {
        // Pairs with the locked put in the loader thread.
        synchronized (mPhotoCustomConfigs) {
            return mPhotoCustomConfigs.get(position);
        }
    }

    /**
     * 后台获取制作后图片
     *
     * @param activity activity
     * @param sampleWidth 获取制作后图片宽度（制作后图片大小和最终大小比例一样）
     * @return 输出配置和预览图，失败时返回 null
     */
    private static Pair<PhotoCustomOutputModel, Bitmap> getPreviewBitmap(Activity activity, GoodsBean.SkuModel skuModel,
                                                                    int sampleWidth) {
        // Gives up early when there is no activity to load with or it is finishing.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        // A one-element array lets loadFileBitmap hand back the decode options, whose inSampleSize
        // is used below.
        BitmapFactory.Options[] bgOutOptions = new BitmapFactory.Options[1];
        Bitmap bgOrigin = BitmapUtil.loadFileBitmap(activity, skuModel.baseUrl, bgOutOptions
                , Bitmap.Config.ARGB_8888, sampleWidth);
        if (bgOrigin == null) {
            return null;
        }

        // The mask is decoded as ALPHA_8, keeping only the alpha that the XOR draw depends on.
        BitmapFactory.Options[] maskOrigin = new BitmapFactory.Options[1];
        Bitmap maskBitmap = BitmapUtil.loadFileBitmap(activity, skuModel.maskUrl, maskOrigin
                , Bitmap.Config.ALPHA_8, sampleWidth);
        if (maskBitmap == null) {
            return null;
        }

        // Mask and background can be decoded with different inSampleSize values, so this ratio
        // rescales the mask to match the background. For example, mask 4 and background 2 give 2,
        // and mask 1 and background 2 give 0.5.
        float ratioSampleSize = (float) maskOrigin[0].inSampleSize / bgOutOptions[0].inSampleSize;
        // Mask scale in the background's decoded pixels: maskScale 0.5 with a ratio of 2 gives
        // 1.0.
        float mScaleDefault = skuModel.maskScale * ratioSampleSize;

        final int w = bgOrigin.getWidth();
        final int h = bgOrigin.getHeight();
        if (w == 0 || h == 0) {
            return null;
        }

        // A 2000x1500 background with sampleWidth 1080 takes the w > h branch: bgScale 0.54 and a
        // 1080x810 preview; one within sampleWidth on both sides keeps scale 1.
        int bgWw;
        int bgWh;
        float bgScale;
        // 背景图宽高大于 sampleWidth 时等比缩小
        if (w > sampleWidth || h > sampleWidth) {
            if (w > h) {
                bgScale = sampleWidth * 1.0f / w;
                bgWh = (int) (h * bgScale);
                bgWw = sampleWidth;
            } else {
                bgScale = sampleWidth * 1.0f / h;
                bgWw = (int) (w * bgScale);
                bgWh = sampleWidth;
            }
        } else {
            bgWw = w;
            bgWh = h;
            bgScale = 1.0f;
        }

        // Frame size in preview pixels is the mask size times both scales; a 400x500 mask at 1.0
        // on the 0.54 background gives 216x270.
        int mww = (int) ((maskBitmap.getWidth() * mScaleDefault) * bgScale);
        int mwh = (int) ((maskBitmap.getHeight() * mScaleDefault) * bgScale);

        // 相框宽高不能大于 sampleWidth
        if (mww > sampleWidth || mwh > sampleWidth) {
            // A frame wider or taller than the preview bound yields no preview for this page.
            return null;
        }

        // 计算出相框左上角偏移量
        int l = (int) (skuModel.getPercentX() * bgWw / 100.0);
        // Frame offsets are percentages of the scaled background: percentX 25 on a 1080-wide
        // preview gives l = 270.
        int t = (int) (skuModel.getPercentY() * bgWh / 100.0);

        String previewSize = skuModel.pix;
        // pix holds the final output size as "width,height"; only the first two fields are read.
        String[] split = previewSize.split(",");
        final int realWidth = NumberFormatUtil.parseInt(split[0]);
        final int realHeight = NumberFormatUtil.parseInt(split[1]);

        // The model records the output size, the preview size and the frame rectangle in preview
        // pixels; updateContent rescales these to the view.
        PhotoCustomOutputModel model = new PhotoCustomOutputModel();
        model.outputWidth = realWidth;
        model.outputHeight = realHeight;
        model.previewWidth = bgWw;
        model.previewHeight = bgWh;
        model.customWidth = mww;
        model.customHeight = mwh;
        model.leftMargin = l;
        model.topMargin = t;
        model.skuModel = skuModel;
        // Filtering is off for this downscale; the copy is a mutable ARGB_8888 bitmap so the
        // Canvas below can draw into it.
        Bitmap result = Bitmap.createScaledBitmap(bgOrigin, bgWw, bgWh, false);
        result = result.copy(Bitmap.Config.ARGB_8888, true);
        // Marked as having alpha so the cut-out shows through; the colour read next comes from the
        // unscaled background at the frame centre, using w, h and the mask size without bgScale.
        result.setHasAlpha(true);
        // 制作后图像背景色，相框中心点
        model.backgroundColor = bgOrigin.getPixel(
                (int) (skuModel.getPercentX() * w / 100.0 + maskBitmap.getWidth() * mScaleDefault / 2.0f),
                (int) (skuModel.getPercentY() * h / 100.0 + maskBitmap.getHeight() * mScaleDefault / 2.0f));
        Canvas canvas = new Canvas(result);
        Paint dstPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect rect = new Rect(l, t, (l + mww), (t + mwh));
        // XOR clears pixels where both mask and background are opaque, leaving a transparent
        // window in the frame rectangle; where the mask is transparent the background is
        // unchanged.
        dstPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        canvas.drawBitmap(maskBitmap, null, rect, dstPaint);
        return new Pair<>(model, result);
    }

    /**
     * 检查是否获取到制作后图像映射
     *
     * @return 输出配置是否齐全
     */
    boolean checkOutputConfigs() {
        // Counts configs only; bitmaps are not checked here.
        final int pageCount = mPageCustomDetailBean.pageList.size();
        // Fewer entries than pages means the pass has not produced every page.
        if (mPhotoCustomConfigs.size() < pageCount) {
            return false;
        }

        // Copies the stored config onto any image still without one, then reports ready.
        for (int i = 0; i < pageCount; i++) {
            ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(i);
            if (imageBean.mOutputConfig == null) {
                imageBean.mOutputConfig = getPhotoCustomConfig(i);
            }
        }

        return true;
    }

    @Override
    public int getItemCount() {
        // The row count follows the selected images, while updateContent indexes pageList by the
        // same position, so the two lists are expected to line up by index.
        return MeiYin.getImageConfig().getSelectedImageCount();
    }

    @Override
    public void onBindViewHolder(PhotoCustomHolder holder, int position) {
        // All binding work is in the holder, which reads its own adapter position.
        holder.updateContent();
    }

    @Override
    public PhotoCustomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoCustomHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.meiyin_preview_list_item_photo_custom, parent, false));
    }

    /**
     * Implemented by the hosting screen: isUploading blocks taps and launchEditActivity receives
     * the tapped row index.
     */
    interface PreviewActivityListener {
        boolean isUploading();

        void launchEditActivity(int index);
    }

    class PhotoCustomHolder extends RecyclerView.ViewHolder {

        final TextView mDateTv;
        final ImageView mPhotoIv;
        final ImageView mBackgroundIv;
        final FrameLayout mTipsLayout;
        final LinearLayout mNewUserTip;
        final ImageView mNewUserTipIv;
        final TextView mAdjustTipTv;

        private PhotoCustomHolder(View itemView) {
            super(itemView);
            mDateTv = (TextView) itemView.findViewById(R.id.meiyin_preview_photo_date_tv);

            mPhotoIv = (ImageView) itemView.findViewById(R.id.meiyin_preview_photo_content_iv);
            mBackgroundIv = (ImageView) itemView.findViewById(R.id.meiyin_preview_photo_bg_iv);

            mTipsLayout = (FrameLayout) itemView.findViewById(R.id.meiyin_preview_photo_new_tip_fl);

            mNewUserTip = (LinearLayout) itemView.findViewById(R.id.meiyin_ll_new_user_tip);
            mNewUserTipIv = (ImageView) itemView.findViewById(R.id.meiyin_iv_new_user_anim);

            mAdjustTipTv = (TextView) itemView.findViewById(R.id.meiyin_preview_item_adjust_tip_tv);

            // Hidden until updateContent decides to show it for the first row.
            mNewUserTip.setVisibility(View.GONE);
            mPhotoIv.setOnClickListener(view -> {
                // Taps are ignored while an upload is in progress.
                if (mPreviewListener.isUploading()) {
                    return;
                }
                mNewUserTip.setVisibility(View.GONE);
                int adapterPosition = getAdapterPosition();

                mPreviewListener.launchEditActivity(adapterPosition);

                //点击过图片后，不再显示新用户动画
                SpUtils.putBoolean("new_user_tip"
                        , "new_user_animation", true);
            });

        }

        /**
         * Shows the centre of a very long image cropped to the frame's aspect ratio by decoding
         * only that region, and caches the result by path.
         */
        private void displayExtremeImage(String picturePath, int[] wd, int[] wdV) {
            if (debugMode) {
                TraceLog.d(TAG + ":displayExtremeImage",
                        "picturePath=" + picturePath + ", wd[0]=" + wd[0] + ", wd[1]=" + wd[1]);
            }

            // The cache is created lazily, so it can still be null here.
            Bitmap bitmap = mExtremeBitmapLruCache == null ? null : mExtremeBitmapLruCache.get(picturePath);
            if (bitmap != null) {
                mPhotoIv.setImageBitmap(bitmap);
                return;
            }

            int width = wd[0];
            int height = wd[1];

            int vwidth = wdV[0];
            int vheight = wdV[1];
            float scale;
            float dx = 0, dy = 0;
            if (debugMode) {
                TraceLog.d(TAG + ":displayExtremeImage", "vwidth=" + vwidth + ", vheight=" + vheight);
            }
            // Centre-crop maths: a 6000x1000 image in a 300x400 view gives 2,400,000 > 300,000, so
            // scale is 0.4 and dx is (300 - 2400) * 0.5 = -1050 view pixels.
            if (width * vheight > vwidth * height) {
                scale = (float) vheight / (float) height;
                dx = (vwidth - width * scale) * 0.5f;
            } else {
                scale = (float) vwidth / (float) width;
                dy = (vheight - height * scale) * 0.5f;
            }

            if (debugMode) {
                TraceLog.d(TAG + ":displayExtremeImage", "dx=" + dx + ", dy=" + dy + ", scale=" + scale);
            }

            // Converted back to image pixels: -1050 / 0.4 = -2625, so the rect below spans 2625 to
            // 3375 by 0 to 1000, a 750x1000 region with the view's 3:4 shape.
            dx /= scale;
            dy /= scale;

            if (debugMode) {
                TraceLog.d(TAG + ":displayExtremeImage", "dx=" + dx + ", dy=" + dy);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapRegionDecoder decoder = null;
            try {
                decoder = BitmapRegionDecoder.newInstance(picturePath, false);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A decoder that could not be opened leaves the view empty rather than showing an
            // earlier row's image.
            if (decoder == null) {
                mPhotoIv.setImageDrawable(null);
                return;
            }

            if (debugMode) {
                TraceLog.d(TAG + ":displayExtremeImage",
                        "decoder.getWidth()=" + decoder.getWidth() + ", decoder.getHeight()=" + decoder.getHeight());
            }
            // Negative offsets become insets, trimming equal amounts from both ends of the long
            // side.
            Rect rect = new Rect(-(int) dx, -(int) dy, width + (int) dx, height + (int) dy);
            if (debugMode) {
                TraceLog.d(TAG + ":displayExtremeImage", "rect=" + rect);
            }
            bitmap = decoder.decodeRegion(rect, options);
            // The decoder is released right after its single region is read.
            decoder.recycle();
            if (mExtremeBitmapLruCache == null) {
                mExtremeBitmapLruCache = new LruCache<>(5);
            }
            mExtremeBitmapLruCache.put(picturePath, bitmap);
            mPhotoIv.setImageBitmap(bitmap);
        }

        /**
         * 是否显示调整图片
         *
         * @param imageBean
         */
        private void setAdjustTipVisibility(ImageBean imageBean, FrameLayout.LayoutParams vlp) {
            // The tip is centred on the frame across a VIEW_WIDTH span: a 550-wide frame at left
            // 220 with VIEW_WIDTH 990 gives 220 + 275 - 495 = 0.
            if (imageBean.isNotDistinct()) {
                FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) mAdjustTipTv.getLayoutParams();
                int leftMargin = vlp.leftMargin + vlp.width / 2 - VIEW_WIDTH / 2;
                layoutParam.leftMargin = leftMargin;
                int topMargin;
                // The tip sits near the frame's bottom edge: 28dp up for frames shorter than half
                // the row width, 40dp up otherwise.
                if (vlp.height < VIEW_WIDTH / 2) {
                    topMargin = vlp.topMargin + vlp.height - DimenUtil.dp2px(28);
                } else {
                    topMargin = vlp.topMargin + vlp.height - DimenUtil.dp2px(40);
                }
                layoutParam.topMargin = topMargin;
                mAdjustTipTv.setLayoutParams(layoutParam);
                String adjustTip = mAdjustTipTv.getResources().getString(R.string.meiyin_pix_tip);
                mAdjustTipTv.setText(adjustTip);
                mAdjustTipTv.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly so a recycled holder does not keep an earlier row's tip.
                mAdjustTipTv.setVisibility(View.GONE);
            }
        }

        private void updateContent() {
            // The holder's current position indexes both the image list and pageList.
            int adapterPosition = getAdapterPosition();
            ImageBean imageBean = MeiYin.getImageConfig().getImageByIndex(adapterPosition);
            PhotoCustomSkuModel skuBean = mPageCustomDetailBean.pageList.get(adapterPosition);

            String title = mPageCustomDetailBean.title;
            String subTitle = skuBean.subTitle;
            String titleValue;
            // Title and subtitle are joined when both exist; if only one exists it is used alone,
            // and with neither the date text is cleared.
            if (title == null) {
                titleValue = subTitle;
            } else {
                if (subTitle != null) {
                    titleValue = mPageCustomDetailBean.title + subTitle;
                } else {
                    titleValue = mPageCustomDetailBean.title;
                }
            }
            mDateTv.setText(titleValue == null ? null : mActivity.getString(R.string.meiyin_edit_photo_title, titleValue));
            FrameLayout.LayoutParams bglp = (FrameLayout.LayoutParams) mBackgroundIv.getLayoutParams();
            bglp.width = VIEW_WIDTH;
            // Row height follows the page's base ratio: 0.75 at a width of 990 gives 742.
            bglp.height = (int) (VIEW_WIDTH * skuBean.baseRatio);
            mBackgroundIv.setLayoutParams(bglp);

            Bitmap bitmap = mGoodsBitmapLruCache.get(adapterPosition);
            PhotoCustomOutputModel config = getPhotoCustomConfig(adapterPosition);

            // A missing bitmap or config shows the placeholder with the photo hidden and asks for
            // another pass; the row is rebound when a pass produces this page.
            if (bitmap == null || config == null) {
                mBackgroundIv.setImageDrawable(ContextCompat.getDrawable(mBackgroundIv.getContext()
                        , R.drawable.meiyin_template_list_item_default_image_bg));
                mPhotoIv.setVisibility(View.INVISIBLE);
                // 重新加载预览图
                loadPreviewBitmap();
                return;
            }

            mBackgroundIv.setImageBitmap(bitmap);
            mPhotoIv.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams vlp = (FrameLayout.LayoutParams) mPhotoIv.getLayoutParams();
            // Maps preview pixels to view pixels: a 1080-wide preview in a 990 row gives about
            // 0.917, so a 600-pixel frame becomes 550.
            float mScale = (float) VIEW_WIDTH / config.previewWidth;
            vlp.width = (int) (config.customWidth * mScale);
            vlp.height = (int) (config.customHeight * mScale);
            vlp.leftMargin = (int) (config.leftMargin * mScale);
            vlp.topMargin = (int) (config.topMargin * mScale);
            mPhotoIv.setLayoutParams(vlp);
            // The sampled colour fills any part of the frame the photo does not cover.
            mPhotoIv.setBackgroundColor(config.backgroundColor);

            // 未设置时补上输出配置
            if (imageBean.mOutputConfig == null) {
                imageBean.mOutputConfig = config;
            }

            // The cropped file is preferred; the original is used until a crop exists.
            String path = imageBean.getCropPath();
            if(TextUtils.isEmpty(path)){
                path = imageBean.getImagePath();
            }
            int[] wh = BitmapUtil.getBitmapWidthAndHeightByUri(path);
            // Long-to-short side ratio, at least 1 for either orientation: 6000x1000 gives 6.
            float ratio = wh[0] > wh[1] ? wh[0] * 1.0f / wh[1] : wh[1] * 1.0f / wh[0];

            // 长宽比过大的图片按区域解码显示
            if (ratio > 5) {
                // Clearing Glide first cancels its pending load so it cannot later replace the
                // region-decoded bitmap in a recycled view.
                Glide.with(MeiYin.getApplication()).clear(mPhotoIv);
                displayExtremeImage(path, wh, new int[]{vlp.width, vlp.height});
            } else {
                Glide.with(MeiYin.getApplication())
                        .load(path)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mPhotoIv);
            }

            // The flag is set on the first photo tap, after which the hint no longer appears.
            final boolean newUserAnimation = SpUtils.getBoolean("new_user_tip"
                    , "new_user_animation", false);
            if(adapterPosition == 0 && !newUserAnimation){
                Animation mNewUserTipAnim = AnimationUtils.loadAnimation(itemView.getContext()
                        .getApplicationContext(), R.anim.meiyin_preview_new_user_tip);
                FrameLayout.LayoutParams newUsertipLayoutParams = (FrameLayout.LayoutParams) mNewUserTip
                        .getLayoutParams();
                // The hint sits one fifth across and one quarter down inside the frame.
                newUsertipLayoutParams.leftMargin = vlp.width / 5 + vlp.leftMargin;
                newUsertipLayoutParams.topMargin = vlp.height / 4 + vlp.topMargin;
                mNewUserTip.setLayoutParams(newUsertipLayoutParams);
                mNewUserTipIv.startAnimation(mNewUserTipAnim);
                mNewUserTip.setVisibility(View.VISIBLE);
            } else {
                // Other rows, or the first row once the flag is set, stop any animation left over
                // from a recycled holder.
                mNewUserTipIv.clearAnimation();
                mNewUserTip.setVisibility(View.GONE);
            }

            setAdjustTipVisibility(imageBean, vlp);
        }

    }
}
