/*
 * A full-screen pager shows a list of image URLs, each with an optional caption, and saves the
 * current image on long press. The NeedAnim extra fixes one of two modes. startWithUrls gives a
 * toolbar title counter and fade transitions. startWithModel passes an ImageListModel whose rects
 * drive an enter animation from, and an exit animation back to, the current index's rectangle,
 * with an indicator text and tap or drag to close. onCreate picks a light or dark theme from
 * bgColor before super.onCreate, then reads the URLs and captions, builds the toolbar or
 * indicator, and shows the starting page. ImagePagerAdapter tracks live photo views by position;
 * saving copies Glide's downloaded file into SAVE_DIR and broadcasts a media scan.
 */
package com.renvozo.diy.app.album.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.detail.DetailConfig;
import com.renvozo.diy.util.FileUtils;
import com.renvozo.diy.util.ImageUrlUtils;
import com.renvozo.diy.util.Logger;
import com.renvozo.diy.util.StatusBarUtils;
import com.renvozo.diy.widget.toast.ToastHelper;
import com.renvozo.diy.widget.zoomable.GalleryPhotoView;
import com.renvozo.diy.widget.zoomable.ImageListModel;
import com.renvozo.diy.widget.zoomable.PhotoView;
import com.renvozo.diy.widget.zoomable.PhotoViewAttacher;
import com.renvozo.library.util.file.FileHelper;
import com.renvozo.library.util.net.NetUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class MeiYinImageSetActivity extends MeiYinBaseActivity implements View.OnLongClickListener, PhotoViewAttacher.OnPhotoTapListener {

    /**
     * Read once when the class loads; gates every Logger call in this class.
     */
    protected static final boolean DEBUG = MeituDiy.isDebug();

    private ImageListModel imageListModel;

    private View rootView;
    private TextView indicatorView;
    private TextView detailView;
    private ViewPager viewPager;

    private ImagePagerAdapter adapter;
    /**
     * Indexed by page position; details must have at least as many entries as imageUrls, since the
     * page-change and initial-page code index both arrays by the same position.
     */
    private String[] imageUrls;
    private String[] details;
    /**
     * Starts from the Index extra and follows each page change; saving, the exit animation and the
     * one-time enter animation all read it.
     */
    private int currentIndex;
    /**
     * Set when the exit animation starts; from then on dispatchTouchEvent consumes every touch.
     */
    private boolean closing;
    private boolean needAnim;
    /**
     * Colour string from the intent; applyThemeFromBgColor adds a leading '#' when one is missing.
     */
    private String bgColor;

    public static void startWithUrls(Activity activity, List<String> urls, List<String> details, int index, String bgColor) {
        Intent intent = new Intent(activity, MeiYinImageSetActivity.class);
        // Lists become arrays because onCreate reads these back as String[] extras.
        intent.putExtra("URLData", urls.toArray(new String[urls.size()]));
        intent.putExtra("DetailData", details.toArray(new String[details.size()]));
        intent.putExtra("Index", index);
        intent.putExtra("bgColor", bgColor);
        intent.putExtra("NeedAnim", false);
        activity.startActivity(intent);
        // Fade-in on entry; finish() in this mode pairs it with a fade-out.
        activity.overridePendingTransition(android.R.anim.fade_in, 0);
    }

    public static void startWithModel(Activity activity, ImageListModel model, List<String> details, int index,
                                      String bgColor) {
        Intent intent = new Intent(activity, MeiYinImageSetActivity.class);
        // Sent as a Parcelable extra; onCreate takes the URLs from it, and the enter and exit
        // animations take their rects from it.
        intent.putExtra("ImageList", model);
        intent.putExtra("DetailData", details.toArray(new String[details.size()]));
        intent.putExtra("Index", index);
        intent.putExtra("bgColor", bgColor);
        intent.putExtra("NeedAnim", true);
        activity.startActivity(intent);
        // No window transition here, because the photo view itself animates from the model's rect.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * 如果背景色为浅色，则切换主题
     * @param savedInstanceState 系统回调参数
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so that setTheme applies before the content view is
        // inflated.
        boolean isBackgroundLight = applyThemeFromBgColor();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_image_set_activity);
        rootView = findViewById(R.id.meiyin_image_root_view);
        viewPager = findViewById(R.id.meiyin_content_vp);
        detailView = findViewById(R.id.meiyin_image_detail_tv);

        currentIndex = getIntent().getIntExtra("Index", 0);
        needAnim = getIntent().getBooleanExtra("NeedAnim", false);
        if (needAnim) {
            imageListModel = getIntent().getParcelableExtra("ImageList");
            // In model mode the URLs come only from the model, and the URLData extra is not read.
            imageUrls = imageListModel.getUrls().toArray(new String[imageListModel.getSize()]);
        } else {
            imageUrls = getIntent().getStringArrayExtra("URLData");
        }
        details = getIntent().getStringArrayExtra("DetailData");

        // initUi builds the adapter from imageUrls, so the arrays and currentIndex must be set
        // before it runs.
        initUi(isBackgroundLight);
        showInitialPage();
    }

    private void initUi(boolean isBackgroundLight) {
        if (needAnim) {
            indicatorView = findViewById(R.id.meiyin_image_indicator_tv);
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            setupToolbar(isBackgroundLight);
        }
        applyColors(isBackgroundLight);
        setupPager();
        // Only warns here; pages are still created, and each failed load reports through
        // ViewRemovingListener.
        if (!NetUtils.isNetworkAvailable(MeiYinImageSetActivity.this)) {
            ToastHelper.getInstance().show(R.string.meiyin_error_network_toast);
        }

    }

    private void setupToolbar(boolean isBackgroundLight) {
        // Toolbar
        setTitle(" ");
        Toolbar toolbar = findViewById(R.id.meiyin_tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Navigation goes through onBackPressed, so it ends in finish() and its fade-out.
        toolbar.setNavigationOnClickListener(view1 -> onBackPressed());

        // Dark backgrounds get white title text; on light ones the MeiYin_Close theme colour
        // stays.
        if (!isBackgroundLight) {
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.meiyin_white));
        }
    }

    private void applyColors(boolean isBackgroundLight) {
        // 设置背景色
        if (!TextUtils.isEmpty(bgColor)) {
            try {
                int bgColorInt = Color.parseColor(bgColor);
                rootView.setBackgroundColor(bgColorInt);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (isBackgroundLight) {
            detailView.setTextColor(Color.BLACK);
            // The status bar colour needs API 21 and dark status icons need API 23, so older
            // devices keep their defaults.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.WHITE);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    private boolean applyThemeFromBgColor() {
        boolean isLightTheme = false;
        bgColor = getIntent().getStringExtra("bgColor");
        if (!TextUtils.isEmpty(bgColor)) {
            // Accepts colours with or without '#'; for example, FFFFFF becomes #FFFFFF.
            if (!bgColor.startsWith("#")) {
                bgColor = "#" + bgColor;
            }
            try {
                int color = Color.parseColor(bgColor);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // Brightness test on the HSV value: #FFFFFF gives 1.0 and selects the light theme,
                // while #333333 gives 0.2 and keeps the default. Exactly 0.5, or any parse
                // failure, stays dark.
                if (hsv[2] > 0.5) {
                    setTheme(R.style.MeiYin_Close);
                    isLightTheme = true;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return isLightTheme;
    }

    private void setupPager() {
        // ViewPager
        adapter = new ImagePagerAdapter(imageUrls, this, this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentIndex = position;
                // For example, moving to the second of five pages shows 2/5.
                updateTitle((position + 1) + "/" + imageUrls.length);

                String itemDetail = details[position];
                // The value x1 is treated like an empty caption and hides the caption view.
                if (TextUtils.isEmpty(itemDetail) || "x1".equals(itemDetail)) {
                    detailView.setVisibility(View.GONE);
                } else {
                    detailView.setVisibility(View.VISIBLE);
                }
                detailView.setText(details[position]);
                // Entries are removed in destroyItem, so the lookup is null for a page not shown.
                PhotoView photoView = adapter.views.get(position);
                if (photoView != null) {
                    photoView.requestLayout();
                }
            }
        });
    }

    private void showInitialPage() {
        // A null or empty list leaves the title and caption untouched.
        if (null == imageUrls || imageUrls.length == 0) {
            return;
        }
        // A single image gets an empty title; otherwise a start index of 0 with three URLs shows
        // 1/3.
        if (imageUrls.length == 1) {
            updateTitle("");
        } else {
            updateTitle((currentIndex + 1) + "/" + imageUrls.length);
        }

        // This only hides the caption; for a visible caption it relies on the view's initial
        // state.
        if (TextUtils.isEmpty(details[currentIndex]) || "x1".equals(details[currentIndex])) {
            detailView.setVisibility(View.GONE);
        }
        detailView.setText(details[currentIndex]);

        if (currentIndex >= 0) {
            viewPager.setCurrentItem(currentIndex);
        }
    }

    private void updateTitle(String title) {
        // Model mode writes to the indicator; toolbar mode writes the action bar title, which
        // exists only once setupToolbar has run.
        if (needAnim) {
            indicatorView.setText(title);
        } else {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While closing, this returns true without dispatching, so touches cannot reach the pager
        // during the exit animation.
        return closing || super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // Tapping the photo closes the page only in model mode; in toolbar mode taps do nothing
        // here.
        if (needAnim) {
            onBackPressed();
        }
    }

    @Override
    public void onDragDismiss() {
        if (needAnim) {
            onBackPressed();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A null view, or one without a drawable yet, declines the long press and returns false.
        ImageView imageView = v != null ? (ImageView) v : null;
        if (imageView == null) {
            return false;
        }
        if (imageView.getDrawable() == null) {
            return false;
        }

        // Every dialog item leads to the same flow: a storage permission request, then a download
        // of the current page's URL. A refused permission or an empty URL shows the failure toast
        // instead.
        new AlertDialog.Builder(this)
                .setItems(R.array.image_set_dialog_items, (dialog, which) -> requestStoragePermission(() -> {
                    if (DEBUG)
                        Logger.info("MeiYinImageSetActivity:image", "申请存储读写权限成功！");
                    if (!TextUtils.isEmpty(imageUrls[currentIndex])) {
                        downloadImage(imageUrls[currentIndex]);
                    } else {
                        showDownloadFailed(imageUrls[currentIndex]);
                    }
                }, () -> {
                    if (DEBUG)
                        Logger.debug("MeiYinImageSetActivity:image", "申请存储读写权限失败:(");
                    showDownloadFailed(imageUrls[currentIndex]);
                }))
                .create().show();
        return true;
    }

    @Override
    public void finish() {
        // Toolbar mode closes at once with a fade-out, matching the fade-in from startWithUrls.
        if (!needAnim) {
            super.finish();
            overridePendingTransition(0, android.R.anim.fade_out);
            return;
        }
        // The exit animation needs the live view for the current page and a model that reports
        // canAnimate(). Otherwise the page closes immediately without any transition override.
        GalleryPhotoView photoView = (GalleryPhotoView) adapter.views.get(currentIndex);
        if (photoView == null || imageListModel == null || !imageListModel.canAnimate()) {
            super.finish();
            return;
        }
        // Set before the animation begins, so touches are blocked for its whole duration.
        closing = true;
        // The real finish happens in the animation's completion callback, with no window
        // transition.
        photoView.animateExit((Rect) imageListModel.getRects().get(currentIndex), () -> {
            super.finish();
            overridePendingTransition(0, 0);
        });
        // Switches to a white status bar with light-mode icons while the photo animates out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            StatusBarUtils.setLightMode(MeiYinImageSetActivity.this);
        }
        indicatorView.setVisibility(View.INVISIBLE);
        detailView.setVisibility(View.INVISIBLE);
        rootView.setVisibility(View.GONE);
    }

    private void downloadImage(final String imageUrl) {
        if (DEBUG) {
            Logger.debug("MeiYinImageSetActivity", "downloadFile() called with: imageUrl = [" + imageUrl + "]");
        }

        // downloadOnly fetches the source file and hands back a File; submit runs the request
        // without a view target.
        Glide.with(this)
                .downloadOnly()
                .load(imageUrl)
            .listener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<File> target, boolean isFirstResource) {
                    showDownloadFailed(imageUrl);
                    return true;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    if (DEBUG) {
                        Logger.debug("MeiYinImageSetActivity", "onLoadingComplete() called with: imageUri = [" + imageUrl + "]");
                    }
                    // The saved name is MeiYin_ plus the file name guessed from the URL and its
                    // extension-based MIME type. For example, a URL ending in /b.jpg is saved as
                    // MeiYin_b.jpg in SAVE_DIR.
                    String imageExtension = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
                    String imageMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(imageExtension);
                    String destinationPath = FileUtils.SAVE_DIR + "MeiYin_" + URLUtil.guessFileName(imageUrl, "", imageMimeType);

                    try {
                        FileHelper.copyFile(resource, new File(destinationPath));
                        onImageSaved(destinationPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showDownloadFailed(imageUrl);
                    }
                    // Returning true in both callbacks marks the result as handled by this
                    // listener.
                    return true;
                }
            }).submit();
    }

    private void showDownloadFailed(String imageUrl) {
        if (DEBUG) {
            Logger.debug("MeiYinImageSetActivity:image", "下载图片失败 = [" + imageUrl + "]");
        }
        ToastHelper.getInstance().show(R.string.meiyin_image_set_save_fail);
    }

    private void onImageSaved(String destinationPath) {
        if (DEBUG) {
            Logger.info("MeiYinImageSetActivity:image", "下载图片成功 = [" + destinationPath + "]");
        }
        ToastHelper.getInstance().show(R.string.meiyin_image_set_save_success);
        // The media scan broadcast makes the copied file show up in gallery apps.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(destinationPath)));
        sendBroadcast(intent);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * Live photo views keyed by position, added in instantiateItem and removed in destroyItem,
         * so lookups for pages not currently held return null.
         */
        SparseArray<PhotoView> views;
        String[] urls;
        PhotoViewAttacher.OnPhotoTapListener tapListener;
        View.OnLongClickListener longClickListener;
        /**
         * Starts true and is cleared at the first match in setPrimaryItem, so the enter animation
         * runs at most once per adapter.
         */
        boolean animatePending;

        ImagePagerAdapter(String[] urls, PhotoViewAttacher.OnPhotoTapListener listener, View.OnLongClickListener longClickListener) {
            views = new SparseArray<>();
            this.urls = urls;
            this.tapListener = listener;
            this.longClickListener = longClickListener;
            animatePending = true;
        }

        @Override
        public int getCount() {
            return urls == null ? 0 : urls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout frameLayout = new FrameLayout(container.getContext());

            GalleryPhotoView galleryPhotoView = new GalleryPhotoView(container.getContext());
            galleryPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            frameLayout.addView(galleryPhotoView);

            // The loading view is stacked above the photo as child 1; the photo is child 0, and
            // setPrimaryItem relies on that order.
            View loadingView = LayoutInflater.from(container.getContext()).inflate(R.layout.meiyin_image_set_loading, frameLayout, false);
            frameLayout.addView(loadingView);

            // In model mode the spinner starts invisible and is only revealed after the enter
            // animation finishes.
            if (needAnim) {
                loadingView.setVisibility(View.INVISIBLE);
            }

            // 图片加载后要移除菊花 :)
            Glide.with(container.getContext())
                    .load(urls[position])
                    .listener(new ViewRemovingListener(loadingView))
                    .thumbnail(Glide.with(container.getContext()).load(ImageUrlUtils.getThumbnailUrl(urls[position], DetailConfig.ImageSize.THUMBNAIL, true)))
                    .into(galleryPhotoView);
            // The view is registered before the listeners are attached, so page-change and finish
            // lookups can find it as soon as the page exists.
            container.addView(frameLayout);
            views.put(position, galleryPhotoView);
            galleryPhotoView.setOnPhotoTapListener(tapListener);
            galleryPhotoView.setOnLongClickListener(longClickListener);
            return frameLayout;
           }

        @Override
        public void setPrimaryItem(ViewGroup container, final int position, Object object) {
            // The enter animation runs only in model mode, only once, only for the starting page,
            // and only when child 0 is a GalleryPhotoView.
            if (needAnim && animatePending && object instanceof FrameLayout &&
                    ((FrameLayout) object).getChildAt(0) instanceof GalleryPhotoView
                    && position == currentIndex) {

                animatePending = false;

                try {
                    GalleryPhotoView photoView = (GalleryPhotoView) (((FrameLayout) object).getChildAt(0));

                    // The rect at this position comes from the model. The indicator and caption
                    // stay hidden during the animation and are restored in its callback, the
                    // caption only if it is non-empty and not x1.
                    Rect rect = (Rect) imageListModel.getRects().get(position);
                    indicatorView.setVisibility(View.INVISIBLE);
                    detailView.setVisibility(View.INVISIBLE);
                    photoView.animateEnter(rect, rootView, () -> {
                        indicatorView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(details[position]) && !"x1".equals(details[position])) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        // ViewRemovingListener may already have removed child 1. getChildAt then
                        // returns null, and the resulting exception is swallowed.
                        try {
                            ((FrameLayout) object).getChildAt(1).setVisibility(View.VISIBLE);
                        } catch (Exception ignored) {
                        }
                    });
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // Fades the status bar from white to black over 350 ms alongside the enter
                        // animation; this needs API 21.
                        ValueAnimator valueAnimator = ValueAnimator.ofArgb(Color.WHITE, Color.BLACK);
                        valueAnimator.addUpdateListener((animation)
                                -> MeiYinImageSetActivity.this.getWindow().setStatusBarColor((Integer) animation.getAnimatedValue()));
                        valueAnimator.setDuration(350);
                        valueAnimator.start();
                    }
                } catch (Exception ignored) {
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropping the entry keeps views limited to pages the pager still holds.
            views.remove(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    private static class ViewRemovingListener implements RequestListener<Drawable> {
        /**
         * Held weakly so that a pending Glide request does not keep a destroyed page's loading
         * view alive.
         */
        private final WeakReference<View> viewRef;

        private ViewRemovingListener(View view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide still place the drawable into the photo view.
            removeFromParent();
            return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // The spinner is removed on failure too; the toast then depends on whether any network
            // is available at that moment.
            removeFromParent();
            if (NetUtils.isNetworkAvailable(MeituDiy.getContext())) {
                ToastHelper.getInstance().show(R.string.meiyin_download_failure);
            } else {
                ToastHelper.getInstance().show(R.string.meiyin_error_network_toast);
            }
            return true;
        }

        private void removeFromParent() {
            View view = viewRef.get();
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        }
    }

    @Override
    protected String getPageName() {
        // The page name depends on the mode: comment-pic for model mode, order-pic for URL mode.
        return needAnim? "comment-pic": "order-pic";
    }
}
