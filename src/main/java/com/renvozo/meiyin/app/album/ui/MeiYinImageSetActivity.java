/*
 * Shows a swipeable, zoomable gallery of image URLs with a caption per image, in one of two modes
 * chosen by the launch method. One mode is a plain list with a toolbar and fade transitions; the
 * other takes an image-list model with source rectangles, so pages grow from and shrink back to
 * their thumbnails. onCreate reads the background colour before super.onCreate so a light theme
 * can apply, then loads the extras, builds the views and selects the start page. The pager adapter
 * keys each live photo view by position in a sparse array, which the page listener, the enter
 * animation and finish() use to reach the current photo. A long press offers to save the image:
 * once storage permission is granted, Glide downloads it, the file is copied to the download
 * folder and the media scanner is told.
 */
package com.renvozo.meiyin.app.album.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.util.io.FileUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.detail.MeiYinCommentFragment;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StatusBarLightUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.meiyin.widget.zoomable.GalleryPhotoView;
import com.renvozo.meiyin.widget.zoomable.ImageListModel;
import com.renvozo.meiyin.widget.zoomable.PhotoView;
import com.renvozo.meiyin.widget.zoomable.PhotoViewOperation;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 图像集显示界面
 */
public class MeiYinImageSetActivity extends MeiYinBaseActivity implements View.OnLongClickListener, PhotoViewOperation.OnPhotoTapListener {
    public static final String TAG = "MeiYinImageSetActivity";

    /**
     * Gates every debug log call in this class, so release builds skip the string building.
     */
    protected static final boolean DEG = MeiYin.isDebug();

    /**
     * Both launch paths share the detail, index and background-colour keys, while the URL array
     * and the parcelled image list are alternatives picked by the NeedAnim flag.
     */
    private static final String EXTRA_URL_DATA    = "URLData";
    private static final String EXTRA_IMAGE_LIST  = "ImageList";
    private static final String EXTRA_DETAIL_DATA = "DetailData";
    private static final String EXTRA_INDEX       = "Index";
    private static final String EXTRA_BG_COLOR    = "bgColor";
    private static final String EXTRA_NEED_ANIM   = "NeedAnim";

    /**
     * Painted with the requested background colour, handed to the enter animation, and hidden when
     * the exit animation starts.
     */
    private View       mRootBackGround;
    private ViewPager  mViewPager;
    private String []  mImageURLs;
    /**
     * Read at every page position the URL array has, so it needs one entry per URL.
     */
    private String []  mImageDetails;
    private TextView   mDetailTv;
    /**
     * Starts at the launch index and follows page selection; saving and the exit animation both
     * read it.
     */
    private int        mCurrentPosition;
    private TextView   mIndicatorTv;
    private ImageListModel mImageListModel;
    /**
     * True only for the image-list launch; it selects the indicator text over the toolbar title,
     * tap-to-close, and the animated enter and exit.
     */
    private boolean    mNeedPlayAnim;
    /**
     * Set once the exit animation starts; from then on dispatchTouchEvent swallows every touch.
     */
    private boolean    mFinished;
    /**
     * Stored with a leading '#' added by checkChangeTheme, so initBackground parses the same
     * string.
     */
    private String     mBackgroundColor;

    private ImageSetPagerAdapter mPagerAdapter;

    /**
     * 启动
     */
    public static void launch(Activity context, List<String> imageList, List<String> detailDatas, int index, String bgColor) {
        // Flattens both lists to arrays for the intent, marks the launch as not animated, and
        // fades the new screen in.
        Intent intent = new Intent(context, MeiYinImageSetActivity.class);
        intent.putExtra(EXTRA_URL_DATA, imageList.toArray(new String[imageList.size()]));
        intent.putExtra(EXTRA_DETAIL_DATA, detailDatas.toArray(new String[detailDatas.size()]));
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_BG_COLOR, bgColor);
        intent.putExtra(EXTRA_NEED_ANIM, false);
        context.startActivity(intent);
        context.overridePendingTransition(android.R.anim.fade_in, 0);
    }

    /**
     * 启动
     */
    public static void launch(Activity activity, ImageListModel imageListModel, List<String> detailDatas, int index, String bgColor) {
        // Uses no transition, because in this mode the enter animation itself grows the photo from
        // its source rect.
        Intent intent = new Intent(activity, MeiYinImageSetActivity.class);
        intent.putExtra(EXTRA_IMAGE_LIST, imageListModel);
        intent.putExtra(EXTRA_DETAIL_DATA, detailDatas.toArray(new String[detailDatas.size()]));
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_BG_COLOR, bgColor);
        intent.putExtra(EXTRA_NEED_ANIM, true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * 下载图片文件
     */
    private void downloadFile(final String imageUrl) {
        if (DEG) {
            TraceLog.d(TAG, "downloadFile() called with: imageUrl = [" + imageUrl + "]");
        }
        // downloadOnly fetches the image to a cache file, and submit starts the request without
        // any view target. Both callbacks return true, so Glide treats the result as handled here.
        Glide.with(this).downloadOnly().load(imageUrl).listener(new RequestListener<File>() {
            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                if (DEG) {
                    TraceLog.d(TAG, "onLoadingComplete() called with: imageUri = [" + imageUrl + "]");
                }
                String url = imageUrl;
                // The file name comes from the URL and its MIME type: ".../photo.jpg" gives
                // extension "jpg", type "image/jpeg", and name "photo.jpg", which is then saved
                // under a fixed prefix.
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                String fileName = URLUtil.guessFileName(url, "", mimeType);

                String saveFilePath = SDCardUtil.IMAGE_DOWNLOAD_PATH + "MeiYin_" + fileName;
                try {
                    // A copy error reports failure; only a finished copy triggers the success
                    // toast and media scan.
                    FileUtils.copyFile(resource, new File(saveFilePath));
                    saveFileSuccess(saveFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveFileFailed(imageUrl);
                }
                return true;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                saveFileFailed(imageUrl);
                return true;
            }
        }).submit();
    }

    /**
     * 检查是否需要切换主题
     *
     * @return 是否浅色主题
     */
    private boolean checkChangeTheme() {
        // Must run before super.onCreate, because setTheme only affects views inflated after it.
        boolean needChange = false;
        mBackgroundColor = getIntent().getStringExtra(EXTRA_BG_COLOR);
        if (!TextUtils.isEmpty(mBackgroundColor)) {
            // A colour given as "ffffff" becomes "#ffffff"; its HSV value is 1.0, which is above
            // 0.5, so the light theme is chosen. "#333333" has value 51/255 = 0.2 and keeps the
            // default theme.
            if (!mBackgroundColor.startsWith("#")) {
                mBackgroundColor = "#" + mBackgroundColor;
            }
            try {
                int color = Color.parseColor(mBackgroundColor);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                needChange = hsv[2] > 0.5;
                if (needChange) {
                    setTheme(R.style.MeiYin_Close);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return needChange;
    }

    /**
     * 初始化背景
     */
    private void initBackground(boolean isLight) {
        // Parses the normalised string a second time; if that fails, the layout's own background
        // stays.
        if (!TextUtils.isEmpty(mBackgroundColor)) {
            try {
                int color = Color.parseColor(mBackgroundColor);
                mRootBackGround.setBackgroundColor(color);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // A light background needs black caption text, a white status bar from Lollipop on, and
        // dark status icons from M on.
        if (isLight) {
            mDetailTv.setTextColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.WHITE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // With no URLs the method returns before the indicator, caption or page are set.
        if (mImageURLs == null || mImageURLs.length == 0) {
            return;
        }
        // A single image shows no counter; position 2 of 5 shows "3/5".
        String title = mImageURLs.length == 1 ? "" : (mCurrentPosition + 1) + "/" + mImageURLs.length;
        setIndicatorTv(title);
        // This only hides the caption for an empty or "x1" detail; otherwise the layout's own
        // visibility stays.
        if (TextUtils.isEmpty(mImageDetails[mCurrentPosition]) || "x1".equals(mImageDetails[mCurrentPosition])) {
            mDetailTv.setVisibility(View.GONE);
        }
        mDetailTv.setText(mImageDetails[mCurrentPosition]);

        // The adapter must already be set by initViews, which is why onCreate calls initViews
        // before initData.
        if (mCurrentPosition >= 0) {
            mViewPager.setCurrentItem(mCurrentPosition);
        }
    }


    /**
     * 初始化工具栏
     */
    private void initToolbar(boolean isLight) {
        // Installs the toolbar as the action bar, which setIndicatorTv needs in toolbar mode.
        setTitle(" ");
        Toolbar toolbar = (Toolbar) findViewById(R.id.meiyin_tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow goes through onBackPressed, which ends in the fade-out branch of finish().
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        // On the dark theme the title counter is drawn in white.
        if (!isLight) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.meiyin_white));
        }
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        mPagerAdapter = new ImageSetPagerAdapter(mImageURLs, MeiYinImageSetActivity.this, MeiYinImageSetActivity.this);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps mCurrentPosition, the counter and the caption in step with the page shown. Unlike
        // initData, the counter here always shows "n/total", even for one image.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mCurrentPosition = position;
                setIndicatorTv((position + 1) + "/" + mImageURLs.length);

                String detail = mImageDetails[position];
                if (TextUtils.isEmpty(detail) || "x1".equals(detail)) {
                    mDetailTv.setVisibility(View.GONE);
                } else {
                    mDetailTv.setVisibility(View.VISIBLE);
                }
                mDetailTv.setText(mImageDetails[position]);

                // Views are stored by position in instantiateItem and removed in destroyItem.
                // The lookup is null for a page that is not currently instantiated.
                final PhotoView pv = mPagerAdapter.mSparseArray.get(position);
                if (pv != null) {
                    pv.requestLayout();
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews(boolean isLight) {
        // Animated mode shows its own indicator view and never sets up the toolbar, so
        // mIndicatorTv is only non-null in that mode.
        if (mNeedPlayAnim) {
            mIndicatorTv = (TextView) findViewById(R.id.meiyin_image_indicator_tv);
            mIndicatorTv.setVisibility(View.VISIBLE);
        } else {
            initToolbar(isLight);
        }
        initBackground(isLight);
        initViewPager();

        // Without a network the screen only warns; pages still try to load.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
        }
    }

    /**
     * 图片保存失败
     */
    private void saveFileFailed(String imageUrl) {
        // The same failure toast covers a download error, a copy error, a denied permission and an
        // empty URL.
        if (DEG) {
            TraceLog.d(TAG + ":image", "下载图片失败 = [" + imageUrl + "]");
        }
        CustomToast.getInstance().show(R.string.meiyin_image_set_save_fail);
    }

    /**
     * 图片保存成功
     */
    private void saveFileSuccess(String saveFilePath) {
        if (DEG) {
            TraceLog.i(TAG + ":image", "下载图片成功 = [" + saveFilePath + "]");
        }
        CustomToast.getInstance().show(R.string.meiyin_image_set_save_success);
        //通知媒体更新
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(saveFilePath));
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Writes to whichever title holder initViews set up for the current mode.
     */
    private void setIndicatorTv(String title) {
        if (mNeedPlayAnim) {
            mIndicatorTv.setText(title);
        } else {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Once the exit animation has begun, every touch is consumed, so the pager cannot be
        // swiped during the animation.
        if (mFinished) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        // The toolbar mode closes with a fade-out and no photo animation.
        if (!mNeedPlayAnim) {
            super.finish();
            overridePendingTransition(0, android.R.anim.fade_out);
            return;
        }

        // Null when the current page has no live view in the adapter's array.
        GalleryPhotoView galleryPhotoView =
                (GalleryPhotoView) mPagerAdapter.mSparseArray.get(mCurrentPosition);
        // Without a view, a model, or a valid model, the screen closes at once without an
        // animation.
        if (galleryPhotoView == null || mImageListModel == null || !mImageListModel.isValided()) {
            super.finish();
        } else {
            mFinished = true;
            // Shrinks the photo back to the rect it came from; the real finish runs in the
            // callback, with no transition because the animation has already played.
            galleryPhotoView.playExitAnim(
                    mImageListModel.getViewLocalRects().get(mCurrentPosition),
                    () -> {
                        super.finish();
                        overridePendingTransition(0, 0);
                    });
            // Sets a white status bar with light-mode icons, the reverse of the white-to-black
            // fade in setPrimaryItem.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.WHITE);
                StatusBarLightUtil.setStatusBarLight(this);
            }
            // Hides the overlays and the background view, so during the exit only the shrinking
            // photo is drawn.
            mIndicatorTv.setVisibility(View.INVISIBLE);
            mDetailTv.setVisibility(View.INVISIBLE);
            mRootBackGround.setVisibility(View.GONE);
        }
    }


    @Override
    protected String getPageName() {
        // The page name reported depends on the mode.
        if (mNeedPlayAnim) {
            return "comment-pic";
        } else {
            return "order-pic";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme decision must come before super.onCreate.
        boolean isLightTheme = checkChangeTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_image_set_activity);
        mRootBackGround = findViewById(R.id.meiyin_image_root_view);
        mViewPager = (ViewPager) findViewById(R.id.meiyin_content_vp);
        mDetailTv = (TextView) findViewById(R.id.meiyin_image_detail_tv);

        mCurrentPosition = getIntent().getIntExtra(EXTRA_INDEX, 0);
        mNeedPlayAnim = getIntent().getBooleanExtra(EXTRA_NEED_ANIM, false);
        if (mNeedPlayAnim) {
            // In animated mode the model is required; its URL list is copied into an array sized
            // by the model's image count.
            mImageListModel = getIntent().getParcelableExtra(EXTRA_IMAGE_LIST);
            List<String> imageList = mImageListModel.getImageUrls();
            mImageURLs = imageList.toArray(new String[mImageListModel.getImageCount()]);
        } else {
            mImageURLs = getIntent().getStringArrayExtra(EXTRA_URL_DATA);
        }
        mImageDetails = getIntent().getStringArrayExtra(EXTRA_DETAIL_DATA);
        // The views must be built before initData, which selects the page and writes the counter.
        initViews(isLightTheme);
        initData();
    }

    @Override
    public boolean onLongClick(View v) {
        // Registered only on photo views, so the cast holds. An image with no drawable yet (still
        // loading or failed) returns false and leaves the long press unconsumed.
        if (v != null && ((ImageView) v).getDrawable() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setItems(R.array.image_set_dialog_items, (dialog, which) -> {
                        // 长按保存图片
                        if (TextUtils.equals("sdk", "app")) {
                            MeiYin.logEvent("meiyin_orderdetail_picture_hold");
                        }
                        // The permission request takes a grant callback and a deny callback; both
                        // read mCurrentPosition when they run, not when the dialog opened.
                        requestStoragePermissionTo(() -> {
                            if (DEG) {
                                TraceLog.i(TAG + ":image", "申请存储读写权限成功！");
                            }
                            // An empty URL is reported as a failed save without starting a
                            // request.
                            if (!TextUtils.isEmpty(mImageURLs[mCurrentPosition])) {
                                downloadFile(mImageURLs[mCurrentPosition]);
                            } else {
                                saveFileFailed(mImageURLs[mCurrentPosition]);
                            }
                        }, () -> {
                            if (DEG) {
                                TraceLog.d(TAG + ":image", "申请存储读写权限失败:(");
                            }
                            saveFileFailed(mImageURLs[mCurrentPosition]);
                        });
                    })
                    .create();
            if (TextUtils.equals("sdk", "app")) {
                alertDialog.setOnShowListener(dialog -> MeiYin.logEvent("meiyin_orderdetail_picture_fuceng"));
            }
            alertDialog.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onOutsidePhotoTap() {
        // Only the animated mode closes on a tap; in toolbar mode taps do nothing here.
        if (mNeedPlayAnim) {
            onBackPressed();
        }
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        if (mNeedPlayAnim) {
            onBackPressed();
        }
    }

    /**
     * Builds each page as a FrameLayout with the photo at child 0 and the loading view at child 1;
     * setPrimaryItem and its animation callback rely on that order.
     */
    private class ImageSetPagerAdapter extends PagerAdapter {
        /**
         * Holds only live pages: filled in instantiateItem and cleared in destroyItem.
         */
        SparseArray<PhotoView> mSparseArray = new SparseArray<>();
        String[] mImageURLs;
        PhotoViewOperation.OnPhotoTapListener mOnPhotoTapListener;
        View.OnLongClickListener mOnLongClickListener;
        /**
         * Makes the enter animation run at most once per adapter.
         */
        boolean isFirstInit;


        ImageSetPagerAdapter(String[] imageURLs, PhotoViewOperation.OnPhotoTapListener onPhotoTapListener, View.OnLongClickListener onLongClickListener) {
            mImageURLs = imageURLs;
            mOnPhotoTapListener = onPhotoTapListener;
            mOnLongClickListener = onLongClickListener;
            isFirstInit = true;
        }

        @Override
        public int getCount() {
            return mImageURLs == null ? 0 : mImageURLs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the frame itself, so a page matches its key by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout frameLayout = new FrameLayout(container.getContext());

            GalleryPhotoView photoView = new GalleryPhotoView(container.getContext());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameLayout.addView(photoView);

            View loadingView = LayoutInflater.from(container.getContext()).inflate(R.layout.meiyin_image_set_loading, frameLayout, false);
            frameLayout.addView(loadingView);

            // In animated mode the loading view stays invisible until the enter animation ends and
            // its callback shows it.
            if (mNeedPlayAnim) {
                loadingView.setVisibility(View.INVISIBLE);
            }

            // Loads the full image and shows a smaller max-width version first as a thumbnail; the
            // listener drops the loading view when the image arrives or fails.
            Glide.with(container.getContext()).load(mImageURLs[position])
                    .listener(new ImageLoadingListener(loadingView))
                    .thumbnail(Glide.with(container.getContext())
                            .load(ImageUrlUtil.getMaxWidthImageUrl(mImageURLs[position],
                                    MeiYinCommentFragment.CommentViewHolder.PICTURE_SIZE, true)))
                    .into(photoView);

            container.addView(frameLayout);

            // Stores the photo, not the frame, because finish() and the page listener need the
            // photo view itself.
            mSparseArray.put(position, photoView);
            photoView.setOnPhotoTapListener(mOnPhotoTapListener);
            photoView.setOnLongClickListener(mOnLongClickListener);
            return frameLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the frame the pager passes back, then the stored photo at that position.
            container.removeView((View) object);
            mSparseArray.remove(position);
        }


        @Override
        public void setPrimaryItem(ViewGroup container, final int position, final Object object) {
            // Runs only in animated mode, only the first time, only for the launch position, and
            // only when the page has the expected frame-and-photo layout.
            if (mNeedPlayAnim
                    && isFirstInit
                    && object instanceof FrameLayout
                    && ((FrameLayout) object).getChildAt(0) instanceof GalleryPhotoView
                    && position == mCurrentPosition) {
                isFirstInit = false;
                try {
                    GalleryPhotoView galleryPhotoView = (GalleryPhotoView)
                            (((FrameLayout) object).getChildAt(0));
                    // Each position's source rect comes from the model, in the same order as the
                    // URLs.
                    Rect rect = mImageListModel.getViewLocalRects().get(position);
                    // The indicator and details stay hidden while the photo grows from its source
                    // rect, and the callback shows them again (the details only when there are any).
                    mIndicatorTv.setVisibility(View.INVISIBLE);
                    mDetailTv.setVisibility(View.INVISIBLE);
                    // If Glide has already removed the loading view, child 1 is missing, and the
                    // surrounding catch absorbs that case.
                    galleryPhotoView.playEnterAnim(rect, mRootBackGround, () -> {
                        mIndicatorTv.setVisibility(View.VISIBLE);
                        String detail = mImageDetails[position];
                        if (!TextUtils.isEmpty(detail) && !"x1".equals(detail)) {
                            mDetailTv.setVisibility(View.VISIBLE);
                        }
                        try {
                            ((FrameLayout) object).getChildAt(1).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    });
                    // From Lollipop on, the status bar fades from white to black over 350 ms while
                    // the photo grows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ValueAnimator valueAnimator = ValueAnimator.ofArgb(Color.WHITE, Color.BLACK);
                        valueAnimator.addUpdateListener(animation ->
                                getWindow().setStatusBarColor((Integer) animation.getAnimatedValue()));
                        valueAnimator.setDuration(350);
                        valueAnimator.start();
                    }
                } catch (Exception e) {
                }
            }
            // The super call runs for every page, whether or not the animation started.
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Holds the loading view only weakly, so a pending request does not keep a page the pager has
     * destroyed.
     */
    private static class ImageLoadingListener implements RequestListener<Drawable> {
        private final WeakReference<View> mProgressBarWrf;

        private ImageLoadingListener(View progressBar) {
            mProgressBarWrf = new WeakReference<>(progressBar);
        }

        /**
         * Does nothing if the view has been collected or is already detached.
         */
        private void removeProgressBar() {
            View progressBar = mProgressBarWrf.get();
            if (progressBar != null) {
                ViewGroup parent = (ViewGroup) progressBar.getParent();
                if (parent != null) {
                    parent.removeView(progressBar);
                }
            }
        }

        @Override
        public boolean onResourceReady(Drawable resources, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide still deliver the drawable to the photo view.
            removeProgressBar();
            return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            removeProgressBar();
            if (NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
                CustomToast.getInstance().show(R.string.meiyin_download_failure);
            } else {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
            return true;
        }
    }
}
