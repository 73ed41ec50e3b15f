/*
 * Shows the device's images grouped by folder, read from the media store, and lets the user pick
 * one image, replace one already chosen slot, or pick many images for a print order or a comment
 * upload. Background tasks first load the folder list and then the images of the current folder
 * into the two adapters. A throttled content observer prunes the shared selection to images still
 * present and then reloads the folders. The selection lives in the shared image config, which the
 * code locks by synchronizing on it, and it drives the badges, counters, price and coupon texts.
 * Face detection runs off the main thread for each picked print image, and checkFace later uses
 * its results before the preview is opened.
 */
package com.renvozo.meiyin.app.album.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.BaseMeiYin;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.common.base.SimpleListAdapter;
import com.renvozo.meiyin.app.album.event.FindFaceEvent;
import com.renvozo.meiyin.app.album.provider.BucketModel;
import com.renvozo.meiyin.app.album.provider.MediaModel;
import com.renvozo.meiyin.app.album.provider.MediaProvider;
import com.renvozo.meiyin.app.album.utils.CouponUtils;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.common.upload.MeiYinUploadActivity;
import com.renvozo.meiyin.app.photocustom.MeiYinPhotoPreviewActivity;
import com.renvozo.meiyin.app.photolomo.MeiYinPreviewActivity;
import com.renvozo.meiyin.app.photolomo.event.RemovePhotoEvent;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.ImageUrlBean;
import com.renvozo.meiyin.bean.PromotionBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.PhotoLomoConfig;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses can override interceptTakePhoto and interceptSelectPicture to consume a single-select
 * result themselves. Multi-select results are not returned here: they go to a preview screen, or
 * to upload for comments.
 */
public class MeiYinBaseAlbumActivity extends MeiYinUploadActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent keys shared by the launch methods and initData. The public ones can also be set by
     * callers that build the intent themselves.
     */
    public static final String EXTRA_IS_MULTI_SELECT = "is_multi_select";
    public static final String EXTRA_GOODS_INFO_BEAN = "goods_info_bean";
    public static final String EXTRA_PHOTO_CUSTOM_SKU = "photo_custom_sku";
    /**
     * Result key read by getImagePath. It carries a file path for single select and for the
     * camera, and it carries a JSON array of upload URL beans after a comment upload succeeds.
     */
    private static final String EXTRA_IMAGE_PATH = "image_path";
    private static final String EXTRA_AMOUNT_WHEN_USER_COMMENT = "amount_when_user_comment";
    private static final String EXTRA_IS_USER_COMMENT = "is_user_comment";
    public static final String EXTRA_IS_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_PIC_SHORT = "pic_short";
    public static final String EXTRA_PIC_LONG = "pic_long";
    public static final String EXTRA_IS_FULL_SCREEN = "is_full_screen";
    private static final String EXTRA_REPLACE_SINGLE_PHOTO = "replace_single_photo";
    private static final String EXTRA_REPLACE_PHOTO_INDEX = "replace_photo_index";
    public static final String EXTRA_IS_FROM_ART = "extra_is_from_art";
    public static final String TAG = "AlbumActivity";
    public static final String TAG_CHECK = TAG + ":check";
    public static final String TAG_UPLOAD = TAG + ":upload";
    /**
     * Passed to ScriptIntrinsicBlur.setRadius, which accepts radii up to 25, so this is the
     * strongest blur it allows.
     */
    private static final float GAUSS_FUZZY_RADIUS = 25;// 高斯模糊取到的半径
    private static final int DURATION_SHOW_BUCKET = 300;
    /**
     * Minimum gap in milliseconds between two media store refreshes started by MyContentObserver.
     */
    private static final int MIN_BUCKET_REFRESH_INTERVAL = 500;// 刷新频率限制
    /**
     * Negative full screen height. Setting this as translationY parks the folder list just above
     * the visible area, and onClick and onBackPressed compare against it to tell whether the list
     * is hidden.
     */
    private static final int BUCKET_TRANSLATION_Y = -DimenUtil.SCREEN_HEIGHT;

    /**
     * Drops selected images that the media store no longer lists, then reloads the folders. It
     * holds the activity weakly so a pending task does not keep a finished activity alive.
     */
    private static class RefreshImageListTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MeiYinBaseAlbumActivity> activityWrf;

        public RefreshImageListTask(WeakReference<MeiYinBaseAlbumActivity> activityWrf) {
            this.activityWrf = activityWrf;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long start = System.currentTimeMillis();
            List<ImageBean> finalImageList;
            // All reads and writes of the shared selection list happen under this lock, matching
            // LoadImageListTask and checkFace. The whole query therefore runs while the lock is
            // held.
            synchronized (MeiYin.getImageConfig()) {
                List<ImageBean> resultList = MeiYin.getImageConfig().getImageList();
                finalImageList = new ArrayList();
                // _data=? or _data=? or _data=? or _data=?
                StringBuilder multiSelectionSqlBuilder = new StringBuilder();
                // Walks backwards so that removing an entry does not shift the indices still to be
                // visited. Removing nulls first keeps the path array and the selection string
                // aligned with the list.
                for (int i = resultList.size() - 1; i >= 0; i--) {
                    if (resultList.get(i) == null) {
                        // 移除空项
                        resultList.remove(i);
                    }
                }
                // An empty selection needs no query, and returning here also skips onPostExecute's
                // empty work because onPostExecute runs anyway.
                if (resultList.isEmpty()) {
                    return null;
                }
                // Builds one placeholder per path. For three selected images the selection becomes
                // "_data=?  or _data=?  or _data=? " with the three paths as its arguments.
                String[] array = new String[resultList.size()];
                for (int i = 0; i < resultList.size(); i++) {
                    ImageBean image = resultList.get(i);
                    if (image != null) {
                        array[i] = image.getImagePath();
                        multiSelectionSqlBuilder.append(MediaStore.Images.Media.DATA + "=? ");
                        if (i < resultList.size() - 1) {
                            multiSelectionSqlBuilder.append(" or ");
                        }
                    }
                }
                List<String> dataList = new ArrayList<>();
                MeiYinBaseAlbumActivity activity = activityWrf.get();
                if (activity != null && !activity.isFinishing()) {
                    try {
                        // Asks the media store which of the selected paths still exist. The sort
                        // order has no effect on the result, because the kept order comes from
                        // resultList below.
                        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, multiSelectionSqlBuilder.toString(), array, MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");
                        if (cursor != null) {
                            for (int i = 0; i < cursor.getCount(); i++) {
                                cursor.moveToPosition(i);
                                dataList.add(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                            }
                            cursor.close();
                        }
                    } catch (Exception e) {
                        return null;
                    }
                    // Keeps the original ImageBean objects in their original order. For example,
                    // selected [a, b, c] with the media store returning only a and c leaves [a,
                    // c].
                    for (int i = 0; i < resultList.size(); i++) {
                        ImageBean image = resultList.get(i);
                        if (dataList.contains(image.getImagePath())) {
                            finalImageList.add(image);
                        }
                    }
                    // Refills the same list object in place, so every holder of a reference to the
                    // shared list sees the pruned contents.
                    resultList.clear();
                    resultList.addAll(finalImageList);
                    if (DEBUG) {
                        TraceLog.d(TAG, "duration=" + (System.currentTimeMillis() - start) + "ms");
                    }
                } else {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (activityWrf == null) {
                return;
            }
            MeiYinBaseAlbumActivity activity = activityWrf.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                if (activity.mIsMultiSelect) {
                    if (!activity.mIsUserComment) {
                        activity.changeMoney();
                    }
                    activity.changeNumber();
                }
                activity.isRefreshAllData = true;
                new LoadBucketListTask(activityWrf).execute();
            }
        }
    }

    /**
     * Watches the external images URI. Its Handler uses the main looper, so onChange runs on the
     * main thread and can read and write activity fields without locking.
     */
    private static class MyContentObserver extends ContentObserver {
        private final WeakReference<MeiYinBaseAlbumActivity> mWeakReference;

        private MyContentObserver(MeiYinBaseAlbumActivity activity) {
            super(new Handler(Looper.getMainLooper()));
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (DEBUG) {
                TraceLog.d(TAG, "onChange() called with: selfChange = [" + selfChange + "], uri = [" + uri + "]");
            }
            MeiYinBaseAlbumActivity activity = mWeakReference.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                // Throttles bursts of change notifications. Changes at 0 ms, 200 ms and 700 ms
                // start refreshes only at 0 and 700, because 200 is within
                // MIN_BUCKET_REFRESH_INTERVAL of the last accepted refresh.
                if ((System.currentTimeMillis() - activity.mLastBucketRefreshTime) > MIN_BUCKET_REFRESH_INTERVAL) {
                    activity.mLastBucketRefreshTime = System.currentTimeMillis();
                    if (DEBUG) {
                        TraceLog.d(TAG, "照片数据库有变化");
                    }
                    // Storage permission is checked again before each refresh. A denial shows the
                    // same dialog as onCreate, and that dialog finishes the activity.
                    activity.requestStoragePermissionTo(() -> {
                        new RefreshImageListTask(mWeakReference).execute();
                    }, activity::showPermissionLackAlertDialog);
                }
            }
        }
    }

    /**
     * Loads the images of mCurBucketModel in the background and swaps them into the grid. It is
     * started by a folder click and by LoadBucketListTask when the current folder still exists.
     */
    private static class LoadImageListTask extends AsyncTask<Void, Void, List<MediaModel>> {

        private WeakReference<MeiYinBaseAlbumActivity> activityWrf;

        public LoadImageListTask(WeakReference<MeiYinBaseAlbumActivity> activityWrf) {
            this.activityWrf = activityWrf;
        }

        @Override
        protected List<MediaModel> doInBackground(Void... params) {
            MeiYinBaseAlbumActivity activity = activityWrf.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return null;
                }
                // With no current folder the task yields null, so onPostExecute only hides the
                // progress bar and leaves the grid as it is.
                if (activity.mCurBucketModel == null) {
                    return null;
                }
            } else {
                return null;
            }
            return MediaProvider.getListOfImageByBucketId(BaseApplication.getApp(), activity.mCurBucketModel.getBucketId());
        }

        @Override
        protected void onPostExecute(List<MediaModel> imageList) {
            MeiYinBaseAlbumActivity activity = activityWrf.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                // The spinner shown in onPreExecute is hidden before the null check, so a failed
                // load never leaves it spinning.
                activity.setProgressBarVisible(false);
                if (imageList == null) {
                    return;
                }
                // Replaces the contents of the same list the ImageAdapter was built with, so
                // notifyDataSetChanged is enough to redraw the grid.
                activity.mImageData.clear();
                activity.mImageData.addAll(imageList);
                if (imageList.size() > 0) {
                    if (activity.mEmptyAlbumLyt.isShown()) {
                        activity.mEmptyAlbumLyt.setVisibility(View.GONE);
                    }
                }
                // This is a one-shot flag from RefreshImageListTask. It additionally drops beans
                // whose path is empty or whose file no longer exists on disk, even when the media
                // store still lists them.
                if (activity.isRefreshAllData) {
                    activity.isRefreshAllData = false;
                    synchronized (MeiYin.getImageConfig()) {
                        List<ImageBean> newImageList = new ArrayList<>();
                        List<ImageBean> oldImageList = MeiYin.getImageConfig().getImageList();
                        for (ImageBean image : oldImageList) {
                            if (TextUtils.isEmpty(image.getImagePath()) || !(new File(image.getImagePath()).exists())) {
                                continue;
                            }
                            newImageList.add(image);
                        }
                        MeiYin.getImageConfig().getImageList().clear();
                        MeiYin.getImageConfig().getImageList().addAll(newImageList);
                    }
                }
                // Counters are refreshed after the prune so the totals match the list that is
                // left.
                if (activity.mIsMultiSelect) {
                    activity.changeNumber();
                    if (!activity.mIsUserComment) {
                        activity.changeMoney();
                    }
                }
                activity.mImageAdapter.notifyDataSetChanged();
                // Every load scrolls back to the top, including reloads of the same folder after a
                // media change.
                if (activity.mImageAdapter.getCount() > 0) {
                    activity.mImageGridView.smoothScrollToPositionFromTop(0, 0);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            MeiYinBaseAlbumActivity activity = activityWrf.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                activity.setProgressBarVisible(true, true);
            }
        }
    }

    /**
     * Reloads the folder list from the media store, toggles the empty view, and re-links the
     * current folder to the new model objects.
     */
    private static class LoadBucketListTask extends AsyncTask<Void, Void, List<BucketModel>> {

        private final WeakReference<MeiYinBaseAlbumActivity> activityWrf;

        public LoadBucketListTask(WeakReference<MeiYinBaseAlbumActivity> activityWrf) {
            this.activityWrf = activityWrf;
        }

        /**
         * Each load builds new BucketModel objects, so the current folder is found again by
         * directory path, reselected, and its images reloaded. If it has vanished, the current
         * folder is cleared and mIsFirst is set again, so the adapter's next getView auto-clicks
         * the first folder. With no current folder yet, the adapter's own initial mIsFirst handles
         * the first selection.
         */
        private void updateCurrentBucket(MeiYinBaseAlbumActivity activity) {
            if (activity.mCurBucketModel != null) {//如果文件夹变了就要更新一下
                for (BucketModel bucket : activity.mBucketData) {
                    if (activity.mCurBucketModel.getDirPath().equals(bucket.getDirPath())) {
                        activity.mCurBucketModel = bucket;
                        activity.mCurBucketModel.setSelected(true);
                        new LoadImageListTask(new WeakReference<>(activity)).execute();
                        return;
                    }
                }
                activity.mCurBucketModel = null;
                activity.mBucketAdapter.mIsFirst = true;
            }
        }

        @Override
        protected List<BucketModel> doInBackground(Void... params) {
            // Reads nothing from the activity, so it needs no liveness check. onPostExecute checks
            // the weak reference instead.
            return MediaProvider.getBucketListOfImage(BaseApplication.getApp());
        }

        @Override
        protected void onPostExecute(List<BucketModel> bucketList) {
            MeiYinBaseAlbumActivity activity = activityWrf.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                activity.setProgressBarVisible(false);
                activity.mBucketData.clear();
                activity.mBucketData.addAll(bucketList);
                // The empty-album stub is inflated once and then reused by toggling the visibility
                // of the inflated view.
                if (bucketList.size() == 0) {
                    if (activity.mEmptyView == null) {
                        activity.mEmptyView = activity.mEmptyAlbumLyt.inflate();
                    } else {
                        activity.mEmptyView.setVisibility(View.VISIBLE);
                    }
                } else if (activity.mEmptyView != null) {
                    if (activity.mEmptyView.isShown()) {
                        activity.mEmptyView.setVisibility(View.GONE);
                    }
                }
                // The data must be replaced before updateCurrentBucket so that it searches the new
                // models. notifyDataSetChanged comes last so that getView sees both the new list
                // and any reset of mIsFirst.
                updateCurrentBucket(activity);
                activity.mBucketAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            MeiYinBaseAlbumActivity activity = activityWrf.get();
            if (activity != null) {
                if (activity.isFinishing()) {
                    return;
                }
                activity.setProgressBarVisible(true, true);
            }
        }
    }

    private static final boolean DEBUG = MeiYin.isDebug();
    private static final int MAX_PX_WHEN_USER_COMMENT = 5000;// 单边长度上限是5000px
    private static final int MIN_PX_WHEN_USER_COMMENT = 300;// 单边长度下限是300px
    /**
     * Upper bound passed to BitmapUtil.compareImageLength for comment images, both when a grid
     * cell is drawn and when an image is picked.
     */
    private static final int MAX_LENGTH_WHEN_USER_COMMENT = 8_388_608;
    /**
     * Defaults to true and is overwritten from EXTRA_IS_SHOW_CAMERA in onCreate. It only affects
     * the camera menu item in single select.
     */
    private boolean mShowCamera = true;
    private View mBottomBar;
    private TextView mTopTitleTv;
    private ImageView mTopExpandIv;
    private TextView mAllMoneyTv;
    private TextView mPromotionTipTv;
    private TextView mAllNumberTv;
    private TextView mRemainNumberTv;
    private LinearLayout mCompleteBtn;
    private List<MediaModel> mImageData = new ArrayList<>();
    private ImageAdapter mImageAdapter;
    private GridView mImageGridView;
    private ListView mBucketListView;
    private View mBucketBgIv;
    private BucketAdapter mBucketAdapter;
    private List<BucketModel> mBucketData = new ArrayList<>();
    private boolean mBucketVisible;
    private boolean mIsMultiSelect;
    /**
     * Formats prices with at most two decimals and no grouping. changeMoney then cuts the text to
     * six characters.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#######.##");
    /**
     * Compared by identity in onItemClick and updateCurrentBucketCheckState, so it must point into
     * mBucketData. LoadBucketListTask re-links it after each reload.
     */
    private BucketModel mCurBucketModel;
    /**
     * Set when the user closes the face-check dialog. The delayed runnable in
     * startCheckingFaceAnim reads it, resets it, and then skips opening the preview.
     */
    private boolean mCheckFaceAnimInterrupt;
    private View mCheckingFaceBrushView;
    private Dialog mCheckingFaceDialog;
    private TranslateAnimation mCheckingFaceTranslateAnimation;
    private ViewStub mEmptyAlbumLyt;
    private ActionMenuView mMenuView;
    private ImageButton mBackBtn;
    private int mPicShort;
    private int mPicLong;
    private float mUnitPrice;
    private CouponUtils mCouponUtils;
    private int mPicMaxAmount;
    private int mPicMinAmount;
    private boolean mIsUserComment;
    private View mEmptyView;
    private ContentObserver mAlbumContentObserver;
    private RenderScript mRenderScript;
    private ScriptIntrinsicBlur mTheIntrinsic;
    /**
     * Set by the sticky RemovePhotoEvent and cleared by updateImageGridView. onResume uses it to
     * redraw visible cells whose selection may have changed on another screen.
     */
    private boolean isDeleteSelectPhoto;
    private WebSkuBean mPhotoCustomSku;
    /**
     * True when launched to replace one entry of the existing selection. onCreate then keeps the
     * shared list, and onSelectImageItem swaps the entry at mReplacePhotoIndex.
     */
    private boolean mIsReplacePhoto;
    private int mReplacePhotoIndex;
    /**
     * Screen-derived bounds set in initWindowParams and passed to computePaperWidthAndHeight by
     * checkFace. They stay 0 if permission was never granted.
     */
    private int MAX_PAPER_WIDTH;
    private int MAX_PAPER_HEIGHT;
    private GoodsBean mGoodsBean;
    /**
     * Time of the last accepted media change, written only on the main thread by
     * MyContentObserver.
     */
    private long mLastBucketRefreshTime;
    /**
     * Set by RefreshImageListTask and consumed by the next LoadImageListTask.onPostExecute.
     */
    private boolean isRefreshAllData;
    /**
     * Grid taps are ignored while this is false. onResume sets it to true, and it is cleared after
     * opening the photo custom preview so that taps during the transition do nothing.
     */
    private boolean mAllowSelectPhoto;

    public MeiYinBaseAlbumActivity() {
        mEventBusLastLong = true;
        mEventBusOn = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_album_activity);
        initView();
        mIsReplacePhoto = getIntent().getBooleanExtra(EXTRA_REPLACE_SINGLE_PHOTO, false);
        if (!mIsReplacePhoto) {
            MeiYin.getImageConfig().clearImageList();
        }
        mReplacePhotoIndex = getIntent().getIntExtra(EXTRA_REPLACE_PHOTO_INDEX, 0);
        mShowCamera = getIntent().getBooleanExtra(EXTRA_IS_SHOW_CAMERA, true);
        requestStoragePermissionTo(this::initialize, this::showPermissionLackAlertDialog);
        mAlbumContentObserver = new MyContentObserver(this);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mAlbumContentObserver);
    }

    /**
     * Window bounds are computed before initData starts any loading, so checkFace always sees real
     * paper limits.
     */
    protected void initialize() {
        initWindowParams();// 需要在这里初始化一下窗口参数
        initData();
    }

    /**
     * 读取结果中 image_path 的值
     *
     * @param intent 返回的结果
     * @return 没有时返回空
     */
    public static String getImagePath(Intent intent) {
        return intent.getStringExtra(EXTRA_IMAGE_PATH);
    }

    public static void launch(Activity activity, int requestCode) {
        // Plain single select with no minimum size, not full screen, and the camera shown.
        launch(activity, 0, 0, false, false, false, requestCode);
    }

    /**
     * 用户评论时多选图片
     */
    public static void launch(Activity activity, int maxAmount, int requestCode) {
        // Multi-select for a comment, with no goods info. initData then uses the comment pixel
        // limits and falls back to 8 images when maxAmount is absent.
        Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_IS_MULTI_SELECT, true);
        bundle.putBoolean(EXTRA_IS_USER_COMMENT, true);
        bundle.putInt(EXTRA_AMOUNT_WHEN_USER_COMMENT, maxAmount);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 替换指定位置的单张图片
     */
    public static void launch(Activity activity, int replaceIndex, int picShort, int picLong, int requestCode) {
        // Single select that replaces entry replaceIndex of the current selection. The caller gets
        // RESULT_OK with the new path, or RESULT_CANCELED when the tapped image is already
        // selected.
        Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        intent.putExtra(EXTRA_IS_MULTI_SELECT, false);
        intent.putExtra(EXTRA_PIC_SHORT, picShort);
        intent.putExtra(EXTRA_PIC_LONG, picLong);
        intent.putExtra(EXTRA_REPLACE_SINGLE_PHOTO, true);
        intent.putExtra(EXTRA_REPLACE_PHOTO_INDEX, replaceIndex);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launch(Activity activity, int picShort, int picLong, boolean isFullScreen, boolean isFromArt, boolean unusedFlag, int requestCode) {
        // The picShort and picLong values become the minimum sizes checked by
        // compareImageMinPixel. Smaller images are still returned, with a warning toast.
        Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_IS_MULTI_SELECT, false);
        bundle.putInt(EXTRA_PIC_SHORT, picShort);
        bundle.putInt(EXTRA_PIC_LONG, picLong);
        bundle.putBoolean(EXTRA_IS_FULL_SCREEN, isFullScreen);
        bundle.putBoolean(EXTRA_IS_FROM_ART, isFromArt);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launch(Activity activity, boolean flag, int requestCode) {
        launch(activity, 0, 0, false, false, flag, requestCode);
    }

    public static void launch(Context context, GoodsBean goodsBean) {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context that is not
        // an Activity. When the caller is the web view screen, existing instances above it are
        // cleared and the transition is not animated.
        Intent intent = new Intent(context, MeiYinAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GOODS_INFO_BEAN, goodsBean);
        bundle.putBoolean(EXTRA_IS_MULTI_SELECT, true);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context instanceof MeiYinWebViewActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
    }

    public static void launch(Context context, GoodsBean goodsBean, WebSkuBean photoCustomSku) {
        // Same as the previous launch, but also passes the SKU that photo custom goods need.
        // Without it initData finishes at once.
        Intent intent = new Intent(context, MeiYinAlbumActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GOODS_INFO_BEAN, goodsBean);
        bundle.putParcelable(EXTRA_PHOTO_CUSTOM_SKU, photoCustomSku);
        bundle.putBoolean(EXTRA_IS_MULTI_SELECT, true);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context instanceof MeiYinWebViewActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
    }

    public static void launch(MeiYinBaseFragment fragment, int requestCode) {
        // A detached fragment cannot start activities, so nothing happens. The result is delivered
        // to the fragment's own onActivityResult.
        if (fragment != null) {
            if (!fragment.isAdded()) {
                return;
            }
            Intent intent = new Intent(fragment.getActivity(), MeiYinAlbumActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_IS_MULTI_SELECT, false);
            bundle.putInt(EXTRA_PIC_SHORT, 0);
            bundle.putInt(EXTRA_PIC_LONG, 0);
            bundle.putBoolean(EXTRA_IS_FULL_SCREEN, false);
            bundle.putBoolean(EXTRA_IS_FROM_ART, false);
            intent.putExtras(bundle);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    private void initWindowParams() {
        // Subtracts fixed margins from the display size. On a 1080x1920 screen where dip2px(154)
        // gives 462 and dip2px(35) gives 105, the paper bounds become 975 wide and 1458 high.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MAX_PAPER_HEIGHT = metrics.heightPixels - EventRecord.dip2px(44 * 2 + 66);
        MAX_PAPER_WIDTH = metrics.widthPixels - EventRecord.dip2px(35);
    }

    /**
     * 拍照返回时是否由子类拦截处理
     *
     * @param data 照片路径
     * @return 返回 true 时不再设置结果并关闭页面
     */
    public boolean interceptTakePhoto(String data) {
        return false;
    }

    /**
     * 单选图片时是否由子类拦截处理
     *
     * @param imagePath 图片路径
     * @return 返回 true 时不再设置结果并关闭页面
     */
    public boolean interceptSelectPicture(String imagePath) {
        return false;
    }

    private void initData() {
        // Derives the mode from the extras. Multi-select for comments uses fixed limits;
        // multi-select for goods reads size, price and counts from the GoodsBean; single select
        // reads the size extras. It then sets up the bottom bar and starts the folder load.
        // Missing extras, goods or a required SKU finish the activity.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsMultiSelect = bundle.getBoolean(EXTRA_IS_MULTI_SELECT, false);
            if (mIsMultiSelect) {//如果是多选
                mIsUserComment = bundle.getBoolean(EXTRA_IS_USER_COMMENT, false);
                if (mIsUserComment) {//如果是用户评论，没有商品信息，所以特殊处理
                    mPicShort = MIN_PX_WHEN_USER_COMMENT;
                    mPicLong = MIN_PX_WHEN_USER_COMMENT;
                    // Falls back to 8 comment images when the caller gave no amount.
                    mPicMaxAmount = bundle.getInt(EXTRA_AMOUNT_WHEN_USER_COMMENT, 8);
                } else {
                    mGoodsBean = bundle.getParcelable(EXTRA_GOODS_INFO_BEAN);
                    if (mGoodsBean == null) {
                        finish();
                        return;
                    }
                    if (mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {
                        mPhotoCustomSku = bundle.getParcelable(EXTRA_PHOTO_CUSTOM_SKU);
                        if (mPhotoCustomSku == null) {
                            finish();
                            return;
                        }
                        // The pix value is a comma-separated pair. Both minimum sides take the
                        // smaller value scaled by photoCheckPercent: "2000,1500" with 80 gives
                        // 1500*80/100 = 1200 for both. Without pix, the 1500 default also gives
                        // 1200.
                        String pix = mPhotoCustomSku.customDetailData != null ? mPhotoCustomSku.customDetailData.pix : null;
                        int pixWidth = 1500;
                        int pixHeight = 1500;
                        if (!TextUtils.isEmpty(pix)) {
                            pixWidth = NumberFormatUtil.parseInt(pix.split(",")[0]);
                            pixHeight = NumberFormatUtil.parseInt(pix.split(",")[1]);
                        }
                        mPicShort = Math.min(pixWidth, pixHeight) * mGoodsBean.photoCheckPercent / 100;
                        mPicLong = Math.min(pixWidth, pixHeight) * mGoodsBean.photoCheckPercent / 100;
                    } else {
                        mPicShort = mGoodsBean.getShort();
                        mPicLong = mGoodsBean.getLong();
                    }
                    mUnitPrice = mGoodsBean.getUnitPrice();
                    mPicMaxAmount = mGoodsBean.maxPrintNum;
                    mPicMinAmount = mGoodsBean.minPrintNum;
                }
            } else {//如果是单选
                mPicShort = bundle.getInt(EXTRA_PIC_SHORT);
                mPicLong = bundle.getInt(EXTRA_PIC_LONG);
                if (bundle.getBoolean(EXTRA_IS_FULL_SCREEN)) {//如果是全屏
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏
                }
            }
            if (mIsMultiSelect) {
                // Non-positive goods limits fall back to a maximum of 300 and a minimum of 0,
                // which the shared config then enforces through isAllowAddImage.
                MeiYin.getImageConfig().setSelectedImageMaxCount(mPicMaxAmount > 0 ? mPicMaxAmount : 300);
                MeiYin.getImageConfig().setSelectedImageMinCount(mPicMinAmount > 0 ? mPicMinAmount : 0);
                if (mIsUserComment) {
                    mPromotionTipTv.setVisibility(View.INVISIBLE);
                    mAllMoneyTv.setVisibility(View.INVISIBLE);
                } else {
                    // CouponUtils is created only for goods that are not photo custom. changeMoney
                    // returns early for photo custom, so it never reaches the null coupon helper.
                    if (mGoodsBean.getType() != GoodsBean.Type.PHOTO_CUSTOM) {
                        mCouponUtils = new CouponUtils(mGoodsBean);
                        changeMoney();
                        mPromotionTipTv.setVisibility(View.VISIBLE);
                        mAllMoneyTv.setVisibility(View.VISIBLE);
                    } else {
                        mRemainNumberTv.setVisibility(View.VISIBLE);
                        mPromotionTipTv.setVisibility(View.INVISIBLE);
                    }
                }
                changeNumber();
                mCompleteBtn.setOnClickListener(this);
                mBottomBar.setVisibility(View.VISIBLE);
            } else {
                mBottomBar.setVisibility(View.INVISIBLE);
            }
            // Rebuilds the menu so onPrepareOptionsMenu applies the mode just read from the
            // extras.
            invalidateOptionsMenu();
            // Sets the bar's final visibility and overrides the two calls above: GONE in single
            // select, VISIBLE in multi-select.
            mBottomBar.setVisibility(mIsMultiSelect ? View.VISIBLE : View.GONE);
            new LoadBucketListTask(new WeakReference<>(this)).execute();
        } else {
            // 没有附加数据不允许访问
            finish();
        }
    }

    private void initView() {
        // Only finds views and wires listeners. The data-dependent setup happens in initData after
        // permission is granted.
        mBottomBar = findViewById(R.id.meiyin_rl_complete);
        mTopTitleTv = findViewById(R.id.meiyin_album_title_tv);
        mTopExpandIv = findViewById(R.id.meiyin_album_expand_iv);
        mAllMoneyTv = findViewById(R.id.meiyin_tv_all_money);
        mBucketBgIv = findViewById(R.id.meiyin_album_bucket_bg_iv);
        mPromotionTipTv = findViewById(R.id.meiyin_tv_promotion_tip);
        mAllNumberTv = findViewById(R.id.meiyin_tv_all_number);
        mRemainNumberTv = findViewById(R.id.meiyin_album_remain_tv);
        mCompleteBtn = findViewById(R.id.meiyin_ll_complete_btn);
        mBucketListView = findViewById(R.id.meiyin_album_bucket_lv);
        mImageGridView = findViewById(R.id.meiyin_album_image_gv);
        mEmptyAlbumLyt = findViewById(R.id.meiyin_album_empty_lyt);

        initToolBar(R.id.meiyin_album_tool_bar, null);
        mToolBar.setOnClickListener(this);
        mBucketBgIv.setOnClickListener(this);

        // 文件夹列表初始化
        mBucketListView.setTranslationY(BUCKET_TRANSLATION_Y);
        mBucketAdapter = new BucketAdapter(this, mBucketData);
        mBucketListView.setAdapter(mBucketAdapter);
        mBucketListView.setOnItemClickListener(this);

        mImageAdapter = new ImageAdapter(this, mImageData);
        mImageGridView.setAdapter(mImageAdapter);
        mImageGridView.setOnItemClickListener(this);
    }

    /**
     * Slides the folder list in or out, rotates the expand arrow, and fades the blurred backdrop
     * on API 17 and above. Opening with no folders only shows a toast.
     */
    private void setBucketVisibility(boolean visible) {
        if (visible) {
            if (mBucketData.size() == 0) {
                CustomToast.getInstance().show(R.string.meiyin_album_empty);
                return;
            }
        }
        // Below API 17 the backdrop is never shown, since the blur needs RenderScript intrinsics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (visible) {
                new BlurTask().execute();
            } else {
                mBucketBgIv.animate()
                        .alpha(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(DURATION_SHOW_BUCKET)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mBucketBgIv.setVisibility(View.GONE);
                            }
                        })
                        .start();
            }
        }
        mBucketListView.animate()
                .translationY(visible ? 0 : BUCKET_TRANSLATION_Y)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(DURATION_SHOW_BUCKET)
                .start();
        mTopExpandIv.animate()
                .rotationX(visible ? -180 : 0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(DURATION_SHOW_BUCKET)
                .start();
        // The animations run even when the state does not change. The flag and the toolbar buttons
        // change only on a real transition, so repeated calls do not restart the menu fade.
        if (mBucketVisible == visible) {
            return;
        }
        mBucketVisible = visible;
        setBackAndMenuVisible(!mBucketVisible);
    }

    /**
     * Blurs a snapshot of the image grid to use as the backdrop behind the folder list. As an
     * inner class it reads and caches activity fields.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class BlurTask extends AsyncTask<Void, Void, Drawable> {

        private Bitmap mBitmap = null;

        @Override
        protected Drawable doInBackground(Void... voids) {
            long start = System.currentTimeMillis();
            // A null snapshot, for example when the drawing cache could not be built, yields no
            // backdrop, but the list still slides in.
            if (mBitmap != null) {
                if (mBitmap.isRecycled()) {
                    return null;
                }
                if (isFinishing()) {
                    return null;
                }
                try {
                    // Blurs a one-third size copy: a 1080x1500 snapshot becomes 360x500. This cuts
                    // the work and widens the visual blur once the drawable is stretched back.
                    mBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 3, mBitmap.getHeight() / 3, false);
                    // RenderScript and the intrinsic are created once and reused by later blurs.
                    // onDestroy releases them.
                    if (mRenderScript == null || mTheIntrinsic == null) {
                        mRenderScript = RenderScript.create(MeiYinBaseAlbumActivity.this);
                        mTheIntrinsic = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
                    }
                    // The copy serves as the output buffer, so the blur reads from one allocation
                    // and writes to another.
                    Bitmap adjusted = Bitmap.createBitmap(mBitmap);
                    Allocation source = Allocation.createFromBitmap(mRenderScript, mBitmap);
                    Allocation dest = Allocation.createFromBitmap(mRenderScript, adjusted);
                    mTheIntrinsic.setRadius(GAUSS_FUZZY_RADIUS);
                    mTheIntrinsic.setInput(source);
                    mTheIntrinsic.forEach(dest);
                    dest.copyTo(adjusted);
                    source.destroy();
                    dest.destroy();
                    mBitmap = adjusted;
                    if (DEBUG) {
                        TraceLog.d(TAG, "blur time = " + (System.currentTimeMillis() - start) + "ms");
                    }
                    return new BitmapDrawable(getResources(), adjusted);
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable == null) {
                return;
            }
            // The user may have closed the list while the blur ran. In that case the finished
            // backdrop is discarded.
            if (!mBucketVisible) {
                return;
            }
            mBucketBgIv.setBackgroundDrawable(drawable);
            mBucketBgIv.animate()
                    .alpha(1)
                    .setDuration(DURATION_SHOW_BUCKET)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mBucketBgIv.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, where the grid's drawing cache is rebuilt. Only the
            // resulting bitmap is handed to doInBackground.
            mImageGridView.destroyDrawingCache();
            mImageGridView.setDrawingCacheEnabled(true);
            mImageGridView.buildDrawingCache();
            mBitmap = mImageGridView.getDrawingCache();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mToolBar) {
            // A list that is not fully open, including one still sliding out, is opened. Tapping
            // the toolbar while the list is open closes it.
            setBucketVisibility(mBucketListView.getTranslationY() != 0);
        } else if (v == mCompleteBtn) {
            // The complete button branches on the mode. Comments upload directly. Photo custom
            // requires exactly one image per page before opening its preview. Other goods may
            // first warn that free prints remain, then run the face check.
            if (!MeiYin.getImageConfig().isImageListEmpty()) {
                if (mIsUserComment) {
                    startUploadImage(MeiYin.getImageConfig().getImageList(), 5);
                } else {
                    int selectedCount = MeiYin.getImageConfig().getPrintImageCount();
                    if (mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {
                        // The number still missing is the page count minus the selected count. For
                        // example, 20 pages with 18 selected asks for 2 more.
                        int needToSelectCount = this.mPhotoCustomSku.pageCustomDetailBean.pageList.size() - MeiYin.getImageConfig().getSelectedImageCount();
                        if (needToSelectCount > 0) {
                            //还需要选择照片
                            CustomToast.getInstance().show(getString(R.string.meiyin_album_need_select_photo_2, needToSelectCount));
                        } else {
                            //不需要选择照片，进预览排版界面
                            MeiYinPhotoPreviewActivity.launch(this, this.mGoodsBean, this.mPhotoCustomSku);
                            mAllowSelectPhoto = false;
                        }
                    } else {
                        // Warns only when coupons offer free prints, more images can still be
                        // added, and fewer have been chosen. With 10 free prints and 7 chosen, the
                        // dialog reports 3 remaining, and confirming continues to the face check.
                        if (mCouponUtils.getMaxNoCondition() != 0 && MeiYin.getImageConfig().isAllowAddImage() && selectedCount < mCouponUtils.getMaxNoCondition()) {
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.meiyin_album_less_than_free_count)
                                    .setMessage(getResources().getString(R.string.meiyin_album_residue_free_count, mCouponUtils.getMaxNoCondition() - selectedCount))
                                    .setNegativeButton(R.string.meiyin_cancel, null)
                                    .setPositiveButton(R.string.meiyin_album_continue_confirm, (dialog, which) -> {
                                        startCheckingFaceAnim();
                                    })
                                    .create()
                                    .show();
                        } else {
                            startCheckingFaceAnim();
                        }
                    }
                }
            } else {
                // With nothing selected the toast explains why. An empty album wins, and otherwise
                // the text depends on the mode.
                int strId;
                if (mBucketData.size() == 0) {
                    strId = R.string.meiyin_album_empty;
                } else {
                    if (mIsUserComment) {
                        strId = R.string.meiyin_album_not_select_any_photo_when_user_comment;
                    } else if (mGoodsBean != null && mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {
                        strId = R.string.meiyin_album_not_select_any_photo_1;
                    } else {
                        strId = R.string.meiyin_album_not_select_any_photo_0;
                    }
                }
                CustomToast.getInstance().show(strId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any position other than fully hidden, including mid-animation, counts as open, so Back
        // closes the folder list first.
        if (mBucketListView.getTranslationY() != BUCKET_TRANSLATION_Y) {
            setBucketVisibility(false);
        } else {
            FragmentManager fm = getFragmentManager();
            // A single fragment on the back stack is popped before the activity is considered.
            if (fm.getBackStackEntryCount() == 1) {
                fm.popBackStack();
            } else if (mIsReplacePhoto || MeiYin.getImageConfig().isImageListEmpty()) {
                finish();
                // Leaving multi-select also clears the cached image directory on external storage.
                if (mIsMultiSelect) {
                    SDCardUtil.clearCacheImage(SDCardUtil.CACHE_PATH_IMAGE);
                }
            } else {
                // With a selection, leaving needs confirmation. The negative button finishes, and
                // the positive button, whose text depends on the mode, just closes the dialog.
                int strId = mIsUserComment ? R.string.meiyin_preview_continue_upload : R.string.meiyin_album_continue_print;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.meiyin_album_an_ethical_issue)
                        .setMessage(R.string.meiyin_album_quit_affirm_describe)
                        .setNegativeButton(R.string.meiyin_album_back_affirm, (dialog, which) -> {
                            finish();
                        })
                        .setPositiveButton(strId, null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meiyin_album, menu);
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select-all tries every image of the current folder in grid order. The selection is
        // shared, so images from other folders already count against the limit.
        int menuId = item.getItemId();
        if (menuId == R.id.meiyin_menu_album_select_all) {
            if (mImageData == null) {
                return false;
            }
            for (MediaModel mediaModel : mImageData) {
                Uri uri = mediaModel.getUri();
                String imagePath = mediaModel.getPath();
                boolean isSelected = MeiYin.getImageConfig().getSelectIndex(imagePath) >= 0;
                // Images already selected are passed over. The loop ends with the limit toast at
                // the first image that cannot be added. Corrupted images are skipped without
                // ending it.
                boolean isAllowAddImage = MeiYin.getImageConfig().isAllowAddImage();
                if (!isSelected && isAllowAddImage) {
                    if (mediaModel.isCorruptedImage()) {
                        continue;
                    }
                    // Dimensions are read only to decide the extreme flag for goods. Without goods
                    // every bean is non-extreme.
                    int[] widthAndHeightByUri = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
                    ImageBean image = mGoodsBean == null ? new ImageBean(imagePath, uri, false) : new ImageBean(imagePath, uri,
                            BitmapUtil.isExtreme(widthAndHeightByUri[0], widthAndHeightByUri[1], mGoodsBean.getType().ordinal()));
                    MeiYin.getImageConfig().addImageBean(image);
                    if (DEBUG) {
                        TraceLog.d(TAG, "onItemClick uri:" + uri);
                    }
                } else if (!isSelected) {
                    int strId = R.string.meiyin_preview_max_number_tip;
                    if (mIsUserComment) {
                        strId = R.string.meiyin_album_max_number_when_user_comment;
                    }
                    CustomToast.getInstance().show(getString(strId, MeiYin.getImageConfig().getSelectedImageMaxCount()));
                    break;
                }
            }
            // Counters and visible cells are refreshed once after the loop, not per image.
            if (!mIsUserComment) {
                changeMoney();
            }
            changeNumber();
            updateImageGridView();
            return true;
        } else if (menuId == R.id.meiyin_menu_album_open_camera) {
            // The callback holds the activity weakly, so a camera result that arrives after the
            // activity is gone does nothing.
            openCamera(new CameraCallback(this));
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The camera appears only in plain single select with the camera enabled. Select-all
        // appears only in multi-select when the config switch allows it. Returning false while the
        // folder list is open hides the whole menu.
        menu.findItem(R.id.meiyin_menu_album_open_camera).setVisible(!mIsMultiSelect && !mIsReplacePhoto && mShowCamera);
        menu.findItem(R.id.meiyin_menu_album_select_all).setVisible(mIsMultiSelect && BaseMeiYin.ImageConfig.SHOW_ALBUM_SELECT_ALL);
        return !mBucketVisible && super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the photo taken by the camera as a single-select result unless a subclass intercepts
     * it.
     */
    private static class CameraCallback implements MeiYinBaseActivity.OpenCameraCallback {

        private final WeakReference<MeiYinBaseAlbumActivity> mWeakReference;

        CameraCallback(MeiYinBaseAlbumActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResult(String data) {
            MeiYinBaseAlbumActivity activity = mWeakReference.get();
            if (activity != null) {
                if (activity.interceptTakePhoto(data)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(EXTRA_IMAGE_PATH, data);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }

    /**
     * Fades the toolbar's menu and back button while the folder list is open and restores them
     * when it closes. Both views are found once and cached.
     */
    private void setBackAndMenuVisible(boolean visible) {
        if (mMenuView == null) {
            try {
                // Child index 2 is tried first, and the private field by reflection if that child
                // is another type. A null child raises no exception and leaves the field null, so
                // the lookup is retried on the next call.
                mMenuView = ((ActionMenuView) mToolBar.getChildAt(2));
            } catch (Exception e) {
                try {
                    Field field = mToolBar.getClass().getDeclaredField("mMenuView");
                    field.setAccessible(true);
                    mMenuView = ((ActionMenuView) field.get(mToolBar));
                } catch (Exception e1) {
                    //ignored
                }
            }
        }
        if (mMenuView != null) {
            // The menu is rebuilt only after the fade ends. Because mBucketVisible is already
            // true, onPrepareOptionsMenu returns false and the items disappear exactly when they
            // become transparent.
            if (!visible) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mMenuView, "alpha", 1, 0)
                        .setDuration(400);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        invalidateOptionsMenu();
                    }
                });
                animator.start();
            } else {
                mMenuView.setAlpha(1);
                invalidateOptionsMenu();
            }
        } else {
            invalidateOptionsMenu();
        }
        if (mBackBtn == null) {
            try {
                mBackBtn = ((ImageButton) mToolBar.getChildAt(0));
            } catch (Exception e) {
                try {
                    Field field = mToolBar.getClass().getDeclaredField("mNavButtonView");
                    field.setAccessible(true);
                    mBackBtn = ((ImageButton) field.get(mToolBar));
                } catch (Exception e1) {
                    //ignored
                }
            }
        }
        // If no navigation button could be found, the action bar's up affordance is toggled
        // instead.
        if (mBackBtn == null) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(visible);
            }
        } else {
            if (visible) {
                mBackBtn.setAlpha(1);
                mBackBtn.setEnabled(true);
            } else {
                // The button is disabled at once, so a tap during the 400 ms fade cannot navigate
                // away.
                ObjectAnimator.ofFloat(mBackBtn, "alpha", 1, 0)
                        .setDuration(400)
                        .start();
                mBackBtn.setEnabled(false);
            }
        }
    }

    private class ImageAdapter extends SimpleListAdapter<MediaModel> {

        ImageAdapter(Context context, List<MediaModel> data) {
            super(context, data);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.meiyin_album_photo_grid_item, parent, false);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            holder.mediaModel = getItem(position);
            holder.updateViewHolder();
            return convertView;
        }
    }

    private class BucketAdapter extends SimpleListAdapter<BucketModel> {

        private boolean mIsFirst = true;

        BucketAdapter(Context context, List<BucketModel> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BucketViewHolder holder;
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.meiyin_album_bucket_list_item, parent, false);
                holder = new BucketViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BucketViewHolder) convertView.getTag();
            }
            // The first getView marks item 0 selected and fires performItemClick, so onItemClick
            // loads that folder's images and closes the list. getView only runs when there is at
            // least one folder, so item 0 exists.
            if (mIsFirst) {
                mIsFirst = false;
                getItem(0).setSelected(true);
                mBucketListView.performItemClick(convertView, 0, getItemId(0));
            }
            BucketModel bucketModel = getItem(position);
            holder.bucketModel = bucketModel;
            holder.updateViewHolder(bucketModel);
            return convertView;
        }
    }

    private class BucketViewHolder {

        private final ImageView thumbIv;
        private final TextView nameTv;
        private final TextView sizeTv;
        private final ImageView checkedImg;
        private BucketModel bucketModel;

        BucketViewHolder(View view) {
            thumbIv = (ImageView) view.findViewById(R.id.meiyin_album_dir_thumb);
            nameTv = (TextView) view.findViewById(R.id.meiyin_tv_album_dir_name);
            sizeTv = (TextView) view.findViewById(R.id.meiyin_tv_album_dir_size);
            checkedImg = (ImageView) view.findViewById(R.id.meiyin_tv_album_dir_checked);
        }

        /**
         * When the model has no directory path, the parent of its first picture is filled in along
         * with its modification time. updateCurrentBucket matches folders by that path. Any
         * exception from this or from Glide is swallowed, and the check mark is still updated.
         */
        void updateViewHolder(BucketModel bucketModel) {
            nameTv.setText(bucketModel.getDirName());
            try {
                if (bucketModel.getDirPath() == null) {
                    String imagePath = bucketModel.getFirstPicPath();
                    if (imagePath != null) {
                        File file = new File(imagePath);
                        bucketModel.setDirPath(file.getParent());
                        bucketModel.setLastModified(file.lastModified());
                    }
                }
                Glide.with(MeiYinBaseAlbumActivity.this)
                        .load(bucketModel.getFirstPicPath())
                        .apply(RequestOptions
                                .centerCropTransform()
                                .placeholder(R.color.meiyin_color_f7f7f7)
                                .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DimenUtil.dp2px(3)))))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(thumbIv);
                sizeTv.setText(String.valueOf(bucketModel.getCount()));
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            updateCheckState();
        }

        private void updateCheckState() {
            checkedImg.setVisibility(bucketModel.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only attached rows are scanned. Off-screen rows pick up the selected state the next time
     * getView binds them. The scan stops at the first row holding the current model.
     */
    private void updateCurrentBucketCheckState() {
        int childCount = mBucketListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = mBucketListView.getChildAt(i);
            BucketViewHolder tag = (BucketViewHolder) childAt.getTag();
            if (tag != null && tag.bucketModel == mCurBucketModel) {
                tag.updateCheckState();
                return;
            }
        }
    }

    private class ImageViewHolder {
        /**
         * Views of one grid cell plus the model it currently shows. onItemClick reads
         * disableMaskView to block masked cells in replace mode.
         */
        private final ImageView thumbnailIv;
        private final View checkedIv;
        private final TextView checkedNumTv;
        private final View selectedIv;
        private final View conformFailIv;
        private final View disableMaskView;
        private MediaModel mediaModel;

        ImageViewHolder(View view) {
            thumbnailIv = view.findViewById(R.id.meiyin_album_grid_item_thumb_iv);
            conformFailIv = view.findViewById(R.id.meiyin_album_grid_item_conform_fail_iv);
            checkedIv = view.findViewById(R.id.meiyin_album_grid_item_checked_iv);
            checkedNumTv = ((TextView) view.findViewById(R.id.meiyin_album_grid_item_checked_num_tv));
            selectedIv = view.findViewById(R.id.meiyin_album_grid_item_selected_iv);
            disableMaskView = view.findViewById(R.id.meiyin_album_grid_item_disable_view);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        private void updateViewHolder() {
            int selectIndex = MeiYin.getImageConfig().getSelectIndex(mediaModel.getPath());
            setChecked(selectIndex >= 0, false, selectIndex);
            boolean isPass;
            if (!mediaModel.isConformPixel()) {
                isPass = BitmapUtil.compareImageMinPixel(mediaModel.getPath(), mPicShort, mPicLong);
                if (mIsUserComment) {
                    isPass &= BitmapUtil.compareImageMaxPixel(mediaModel.getPath(), MAX_PX_WHEN_USER_COMMENT, MAX_PX_WHEN_USER_COMMENT)
                            && BitmapUtil.compareImageLength(mediaModel.getPath(), MAX_LENGTH_WHEN_USER_COMMENT);
                }
                mediaModel.setConformPixel(isPass);
            } else {
                isPass = mediaModel.isConformPixel();
            }
            if (!isPass) {
                conformFailIv.setVisibility(View.VISIBLE);
            } else {
                conformFailIv.setVisibility(View.GONE);
            }
            // A failed load marks the model corrupted, which later blocks taps on it and makes
            // select-all skip it. Returning false from the listener lets Glide continue its normal
            // handling.
            Glide.with(MeiYinBaseAlbumActivity.this)
                    .load(mediaModel.getPath())
                    .apply(RequestOptions
                            .centerCropTransform()
                            .placeholder(R.color.meiyin_color_f7f7f7))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mediaModel.setCorruptedImage(true);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnailIv);
        }

        /**
         * Draws the selection state for the mode. Print multi-select and comments show a tick.
         * Photo custom shows the selection order number. Replace mode numbers selected cells and
         * masks all selected cells except the one being replaced. Plain single select shows a
         * selected overlay.
         */
        public void setChecked(boolean isWillChanged, boolean needWholeUpdate, int selectIndex) {
            if (mIsMultiSelect) {
                if (mIsUserComment || mGoodsBean.getType() != GoodsBean.Type.PHOTO_CUSTOM) {
                    checkedIv.setVisibility(isWillChanged ? View.VISIBLE : View.GONE);
                } else {
                    if (isWillChanged) {
                        checkedNumTv.setText(String.valueOf(selectIndex + 1));
                    } else {
                        // Deselecting in photo custom redraws the whole grid so later numbers
                        // shift. With A, B, C numbered 1, 2, 3, removing B rebinds C, and
                        // getSelectIndex makes it 2.
                        if (needWholeUpdate) {
                            mImageAdapter.notifyDataSetChanged();
                        }
                    }
                    checkedNumTv.setVisibility(isWillChanged ? View.VISIBLE : View.GONE);
                }
            } else {
                if (mIsReplacePhoto) {
                    checkedNumTv.setVisibility(isWillChanged ? View.VISIBLE : View.GONE);
                    if (isWillChanged) {
                        checkedNumTv.setText(String.valueOf(selectIndex + 1));
                    }
                    if (selectIndex == mReplacePhotoIndex) {
                        checkedNumTv.setBackgroundResource(R.drawable.meiyin_album_grid_item_checked_bg);
                        disableMaskView.setVisibility(View.GONE);
                    } else {
                        disableMaskView.setVisibility(isWillChanged ? View.VISIBLE : View.GONE);
                        checkedNumTv.setBackgroundResource(R.drawable.meiyin_album_grid_item_disable_checked_bg);
                    }
                } else {
                    selectedIv.setVisibility(isWillChanged ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Folder taps switch the current folder and load its images. Image taps toggle selection
        // through onSelectImageItem and redraw the tapped cell.
        if (parent == mBucketListView) {
            // Tapping the folder already shown only closes the list, without reloading.
            if (mCurBucketModel == mBucketData.get(position)) {
                setBucketVisibility(false);
                return;
            }
            // The old folder's row is unchecked before the current model changes, because
            // updateCurrentBucketCheckState looks up the row by the current model.
            if (mCurBucketModel != null) {
                mCurBucketModel.setSelected(false);
                updateCurrentBucketCheckState();
            }
            mCurBucketModel = mBucketData.get(position);
            mCurBucketModel.setSelected(true);
            updateCurrentBucketCheckState();
            mTopTitleTv.setText(mCurBucketModel.getDirName());
            new LoadImageListTask(new WeakReference<>(this)).execute();
            setBucketVisibility(false);
        } else if (parent == mImageGridView) {
            if (!mAllowSelectPhoto) {
                return;
            }
            // Corrupted flags come from a failed thumbnail load, so an image whose thumbnail never
            // failed can still be picked.
            if (mImageData.get(position).isCorruptedImage()) {
                CustomToast.getInstance().show(R.string.meiyin_album_corrupted_image);
                return;
            }
            ImageViewHolder holder = (ImageViewHolder) view.getTag();
            if (mIsReplacePhoto) {
                if (holder.disableMaskView.getVisibility() == View.VISIBLE) {
                    return;
                }
            }
            boolean isWillChanged = onSelectImageItem(mImageData.get(position));
            // Replace mode finishes inside onSelectImageItem, so the cell is not redrawn.
            // Otherwise count minus one is the index of the bean just appended, which is the
            // number shown after a new pick.
            if (!(mIsReplacePhoto)) {
                holder.setChecked(isWillChanged, true, MeiYin.getImageConfig().getSelectedImageCount() - 1);
            }
        }
    }

    /**
     * Applies one tap to the shared selection and returns true only when the image was newly
     * added. Multi-select toggles, checking limits and pixel rules first. Single select sets the
     * result and finishes unless a subclass intercepts it.
     */
    public boolean onSelectImageItem(MediaModel mediaModel) {
        Uri uri = mediaModel.getUri();
        String imagePath = mediaModel.getPath();
        boolean isSelected = MeiYin.getImageConfig().getSelectIndex(imagePath) >= 0;
        boolean isAllowAddImage = MeiYin.getImageConfig().isAllowAddImage();
        // The minimum-size check is computed once up front and used by both modes, and it also
        // decides the not-distinct flag.
        boolean isConformPixel = BitmapUtil.compareImageMinPixel(imagePath, mPicShort, mPicLong);
        if (mIsMultiSelect) {
            if (!isSelected) {
                // Comments and regular prints are capped by the config's maximum. Photo custom is
                // capped at one image per page.
                if (mIsUserComment || mGoodsBean.getType() != GoodsBean.Type.PHOTO_CUSTOM) {
                    if (!isAllowAddImage) {
                        int strId = R.string.meiyin_preview_max_number_tip;
                        if (mIsUserComment) {
                            strId = R.string.meiyin_album_max_number_when_user_comment;
                        }
                        CustomToast.getInstance().show(getString(strId, MeiYin.getImageConfig().getSelectedImageMaxCount()));
                        return false;
                    }
                } else {
                    int maxAmount = mPhotoCustomSku.pageCustomDetailBean.pageList.size();
                    if (MeiYin.getImageConfig().getSelectedImageCount() >= maxAmount) {
                        CustomToast.getInstance().show(getString(R.string.meiyin_album_max_number_if_photo_custom, maxAmount));
                        return false;
                    }
                }
                ImageBean image;
                if (mIsUserComment) {
                    // Comment images must pass both the minimum and maximum checks or they are
                    // refused with a toast.
                    if (!isConformPixel) {
                        CustomToast.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
                        return false;
                    }
                    boolean isConform = BitmapUtil.compareImageMaxPixel(imagePath, MAX_PX_WHEN_USER_COMMENT, MAX_PX_WHEN_USER_COMMENT)
                            && BitmapUtil.compareImageLength(imagePath, MAX_LENGTH_WHEN_USER_COMMENT);
                    if (!isConform) {
                        CustomToast.getInstance().show(R.string.meiyin_album_ui_pixel_conform_max_fail);
                        return false;
                    }
                    image = new ImageBean(imagePath, uri, false);
                } else {
                    // A print image below the minimum is still added after the warning, and it is
                    // marked not distinct.
                    if (!isConformPixel) {
                        // 像素不符合，提示
                        CustomToast.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
                    }
                    int[] widthAndHeightByUri = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
                    if (mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {
                        image = new ImageBean(imagePath, uri, false);
                        image.setNotDistinct(!isConformPixel);
                    } else {
                        // Regular prints get the extreme flag and a finer distinct check against
                        // the print area, and they post a face detection event that onFindFace
                        // handles on a background thread.
                        image = new ImageBean(imagePath, uri, BitmapUtil.isExtreme(widthAndHeightByUri[0], widthAndHeightByUri[1], mGoodsBean.getType().ordinal()));
                        image.setNotDistinct(!checkDistinct(widthAndHeightByUri));
                        EventBus.getDefault().post(new FindFaceEvent(image));
                    }
                }
                MeiYin.getImageConfig().addImageBean(image);
                if (DEBUG) {
                    TraceLog.d(TAG, "onItemClick uri:" + uri);
                }
            } else {
                // Tapping a selected image removes it. Limits and pixel rules only apply to
                // adding.
                MeiYin.getImageConfig().removeImage(imagePath);
            }
            if (!mIsUserComment) {
                changeMoney();
            }
            changeNumber();
        } else {
            // Single select warns about small images but still returns them.
            if (!isConformPixel) {
                // 像素不符合，提示
                CustomToast.getInstance().show(R.string.meiyin_album_add_min_size);
            }
            if (!interceptSelectPicture(imagePath)) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
                setResult(Activity.RESULT_OK, intent);
                if (mIsReplacePhoto) {
                    // Re-picking an image that is already selected cancels, so the same image
                    // never takes two slots. Otherwise the entry at mReplacePhotoIndex is replaced
                    // and the list size stays the same.
                    if (isSelected) {
                        setResult(Activity.RESULT_CANCELED, intent);
                    } else {
                        ImageBean image = new ImageBean(imagePath, uri, false);
                        image.setNotDistinct(!isConformPixel);
                        MeiYin.getImageConfig().getImageList().remove(mReplacePhotoIndex);
                        MeiYin.getImageConfig().getImageList().add(mReplacePhotoIndex, image);
                    }
                }
                finish();
            }
        }
        // Selection only ever changes in multi-select, and a newly added image must have been
        // unselected with room to add, so all three must hold.
        return !isSelected & isAllowAddImage & mIsMultiSelect;
    }

    /**
     * Checks whether the image still meets the minimum short side after fitting into the print's
     * inner area. When the image is too wide for that area the height limits it; otherwise the
     * width-derived height does. With inner sides 3 and 4 and placeHorizontally true, 4000x2000
     * compares 12000 > 8000 and tests 2000 against mPicShort. 3000x2800 compares 9000 > 11200,
     * which is false, so it tests 3000*3/4 = 2250.
     */
    private boolean checkDistinct(int[] widthAndHeight) {
        if (mGoodsBean == null) {
            return true;
        }
        int type = mGoodsBean.getType().ordinal();
        boolean isWide = BitmapUtil.placeHorizontally(widthAndHeight[0], widthAndHeight[1]);
        if (isWide) {
            if (widthAndHeight[0] * PhotoLomoConfig.getInnerShortSide(type) > widthAndHeight[1] * PhotoLomoConfig.getInnerLongSide(type)) {
                if (DEBUG) {
                    TraceLog.d(TAG_CHECK, "height-->" + widthAndHeight[1]);
                }
                return widthAndHeight[1] >= mPicShort;
            } else {
                int height = (widthAndHeight[0] * PhotoLomoConfig.getInnerShortSide(type)) / PhotoLomoConfig.getInnerLongSide(type);
                if (DEBUG) {
                    TraceLog.d(TAG_CHECK, "height-->" + height);
                }
                return height >= mPicShort;
            }
        } else {
            if (widthAndHeight[1] * PhotoLomoConfig.getInnerShortSide(type) > widthAndHeight[0] * PhotoLomoConfig.getInnerLongSide(type)) {
                if (DEBUG) {
                    TraceLog.d(TAG_CHECK, "width-->" + widthAndHeight[0]);
                }
                return widthAndHeight[0] >= mPicShort;
            } else {
                int width = (widthAndHeight[1] * PhotoLomoConfig.getInnerShortSide(type)) / PhotoLomoConfig.getInnerLongSide(type);
                if (DEBUG) {
                    TraceLog.d(TAG_CHECK, "width-->" + width);
                }
                return width >= mPicShort;
            }
        }
    }

    /**
     * Computes the price and the promotion tip for the current print count. A matching promotion
     * is applied first and then the best coupon for the remaining count. Example: 10 prints at 1.5
     * with a count promotion of 2 gives 8 to pay, 12.0 total and a tip for 2. A money coupon of 3
     * then makes it 9.0, 6 to pay and a tip for 4.
     */
    public void changeMoney() {
        if (mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {
            return;
        }
        final int NUMBER_ALL = MeiYin.getImageConfig().getPrintImageCount();
        int numberToPay = NUMBER_ALL;
        float amount;
        int numberToSetOff = 0;
        // -1 marks "no promotion applied". If no coupon changes amount either, the check below
        // still sees -1 and charges the plain price with no tip.
        float right = -1;
        if (mUnitPrice <= 0) {
            mUnitPrice = 0;
        }
        PromotionBean promotionBean = mCouponUtils.calculateFitActive(NUMBER_ALL);
        if (promotionBean != null) {//是满减模式
            // The "zhang" denomination is treated as a count of prints subtracted. Any other
            // denomination is money subtracted from the total, and its equivalent in prints is the
            // denomination divided by the unit price, truncated.
            if ("zhang".equals(promotionBean.denominationType)) {//张纸
                numberToPay = NUMBER_ALL - (int) promotionBean.denomination;
                if (numberToPay > 0) {
                    amount = numberToPay * mUnitPrice;
                } else {
                    amount = 0;
                }
                numberToSetOff = (int) (numberToSetOff + promotionBean.denomination);
            } else {
                amount = NUMBER_ALL * mUnitPrice;
                if (amount - promotionBean.denomination > 0) {
                    amount = amount - promotionBean.denomination;
                } else {
                    amount = 0;
                }
                numberToPay = NUMBER_ALL - (int) (promotionBean.denomination / mUnitPrice);
                numberToSetOff = numberToSetOff + (int) (promotionBean.denomination / mUnitPrice);
            }
        } else {
            amount = right;
        }
        Coupon couponBean = mCouponUtils.calculateFitCoupon(numberToPay);
        if (couponBean != null) {// 支持优惠劵
            // Types 1, 11 and 21 subtract the coupon value as money from the price of the prints
            // still to pay. Types 2, 12 and 22 subtract it as a count of prints. Other types leave
            // the promotion result unchanged.
            switch (couponBean.discountType) {
                case 1:
                case 11:
                case 21:
                    amount = numberToPay * mUnitPrice;
                    if (amount - NumberFormatUtil.parseFloat(couponBean.discountValue) > 0) {
                        amount = amount - NumberFormatUtil.parseFloat(couponBean.discountValue);
                    } else {
                        amount = 0;
                    }
                    // The tiny addend keeps float error from dropping a whole print. 9.0/1.5 can
                    // evaluate just under 6, and without it the cast would give 5.
                    numberToPay = (int) ((0.00001f + amount) / mUnitPrice);
                    numberToSetOff = NUMBER_ALL - numberToPay;
                    break;
                case 2:
                case 12:
                case 22:
                    numberToPay = (int) (numberToPay - NumberFormatUtil.parseFloat(couponBean.discountValue));
                    if (numberToPay > 0) {
                        amount = numberToPay * mUnitPrice;
                    } else {
                        amount = 0.00f;
                    }
                    numberToSetOff = (int) (numberToSetOff + NumberFormatUtil.parseFloat(couponBean.discountValue));
                    break;
            }
        }
        if (right == amount) {
            amount = 0.00f;
            if (numberToPay > 0) {
                amount = numberToPay * mUnitPrice;
            }
            mPromotionTipTv.setText(null);
        } else {
            // The tip shows the number of prints covered. When the promotion and coupon cover all
            // prints or more, it shows the total instead, and with no prints it is cleared.
            if (NUMBER_ALL > numberToSetOff) {
                if (numberToSetOff > 0) {
                    mPromotionTipTv.setText(getResources().getString(R.string.meiyin_album_coupon_count, numberToSetOff));
                }
            } else {
                if (NUMBER_ALL > 0) {
                    mPromotionTipTv.setText(getResources().getString(R.string.meiyin_album_coupon_count, NUMBER_ALL));
                } else {

                    mPromotionTipTv.setText(null);
                }
            }
        }
        String strMoney = mDecimalFormat.format(amount);
        // The formatted price is cut to six characters. 1234.567 formats as "1234.57" and is shown
        // as "1234.5".
        strMoney = strMoney.length() > 6 ? strMoney.substring(0, 6) : strMoney;
        mAllMoneyTv.setText(getString(R.string.meiyin_album_all_money_tv, strMoney));
        mAllMoneyTv.setVisibility(mIsUserComment ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Updates the selected count badge. For photo custom it also shows how many pages still need a
     * photo, using three different texts for none selected, some missing, and complete.
     */
    public void changeNumber() {
        int selectedCount = MeiYin.getImageConfig().getSelectedImageCount();
        if (!(mIsUserComment) && mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {
            Spannable remainText;
            int maxCount = this.mPhotoCustomSku.pageCustomDetailBean.pageList.size();
            int remainCount = maxCount - selectedCount;
            if (selectedCount == 0) {
                remainText = new SpannableString(getString(R.string.meiyin_album_need_select_photo_0, remainCount));
                // The bold span covers fixed character offsets and is one character longer for
                // two-digit counts. This relies on the formatted number sitting at those offsets
                // in each string resource.
                if (remainCount >= 10) {
                    remainText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    remainText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                if (remainCount != 0) {
                    remainText = new SpannableString(getString(R.string.meiyin_album_need_select_photo_1, remainCount));
                    if (remainCount < 10) {
                        remainText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        remainText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 4, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    remainText = new SpannableString(getString(R.string.meiyin_album_has_select_photo, selectedCount));
                    if (selectedCount >= 10) {
                        remainText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 3, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        remainText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            mRemainNumberTv.setText(remainText);
        }
        // The badge is hidden at zero rather than showing 0.
        if (selectedCount <= 0) {
            mAllNumberTv.setText("");
            mAllNumberTv.setVisibility(View.GONE);
        } else {
            mAllNumberTv.setVisibility(View.VISIBLE);
            mAllNumberTv.setText(String.valueOf(selectedCount));
        }
    }

    /**
     * When checkFace examined any image, a check dialog stays up for 1500 ms before the preview
     * opens, and closing it cancels the preview. Otherwise the preview opens at once.
     */
    private void startCheckingFaceAnim() {
        if (checkFace()) {
            setCheckFaceAnim(true);
            mCompleteBtn.postDelayed(() -> {
                // The interrupt flag is consumed here, so the next attempt starts clean. The
                // dialog was already dismissed by interruptCheckingFaceAnim.
                if (mCheckFaceAnimInterrupt) {
                    mCheckFaceAnimInterrupt = false;
                } else {
                    setCheckFaceAnim(false);
                    MeiYinPreviewActivity.launch(MeiYinBaseAlbumActivity.this, mGoodsBean);
                }
            }, 1500);
        } else {
            MeiYinPreviewActivity.launch(MeiYinBaseAlbumActivity.this, mGoodsBean);
        }

    }

    /**
     * For each selected bean still at order -1, maps its stored face centres into the laid-out
     * print area and flags the bean when any face lies too close to an edge, then updates the
     * bean's order. It returns true if any bean was examined, and false without goods.
     */
    private boolean checkFace() {
        if (mGoodsBean == null) {
            return false;
        }
        BaseMeiYin.ImageConfig imageConfig = MeiYin.getImageConfig();
        boolean anyChecked = false;
        int photoType = mGoodsBean.getType().ordinal();
        synchronized (imageConfig) {
            List<ImageBean> list = MeiYin.getImageConfig().getImageList();
            for (ImageBean bean : list) {
                if (bean.getOrder() == -1) {// 仅检测 order 为 -1 的图片
                    //每次都重新检测一次人脸是否贴边
                    FaceDetector.Face[] faceArray = bean.getFace();
                    // The original size is read once per bean and cloned per face, because each
                    // face's pass resizes bitmapSize in place.
                    int[] originalSize = BitmapUtil.getBitmapWidthAndHeightByUri(bean.getImagePath());
                    PointF pointF = new PointF();
                    for (int i = 0; i < bean.getFaceCount(); i++) {
                        if (faceArray != null && faceArray[i] != null) {
                            int[] bitmapSize = originalSize.clone();
                            Matrix printMatrix = new Matrix();
                            //放大到排版后的尺寸
                            int[] paperSize = BitmapUtil.computePaperWidthAndHeight(bitmapSize[0], bitmapSize[1], MAX_PAPER_WIDTH, MAX_PAPER_HEIGHT, photoType);
                            //根据图片比例，缩放到指定大小
                            int widthTmp = paperSize[0] * PhotoLomoConfig.getInnerShortSide(photoType) / PhotoLomoConfig.getShortSide(photoType);
                            // Inner print area scaled from the paper size by the inner-to-outer
                            // side ratios of the photo type.
                            int heightTmp = paperSize[1] * PhotoLomoConfig.getInnerLongSide(photoType) / PhotoLomoConfig.getLongSide(photoType);

                            boolean landscape = bitmapSize[0] > bitmapSize[1];

                            float limitScale;
                            float scale;
                            float gapX = 0;
                            float gapY = 0;

                            float widthRate = landscape ? PhotoLomoConfig.getInnerLongSide(photoType) : PhotoLomoConfig.getInnerShortSide(photoType);
                            float heightRate = landscape ? PhotoLomoConfig.getInnerShortSide(photoType) : PhotoLomoConfig.getInnerLongSide(photoType);

                            // Fits the image into the inner ratio box by its limiting side and
                            // never enlarges it. bitmapSize then becomes the fitted size.
                            if (bitmapSize[0] * heightRate > bitmapSize[1] * widthRate) {
                                limitScale = heightRate / bitmapSize[1];
                            } else {
                                limitScale = widthRate / bitmapSize[0];
                            }
                            //不允许放大
                            if (limitScale > 1) {
                                limitScale = 1;
                            }
                            //得到缩放后的大小
                            bitmapSize[0] = Math.round(bitmapSize[0] * limitScale);
                            bitmapSize[1] = Math.round(bitmapSize[1] * limitScale);

                            // Scales the fitted image to fill the inner print area. The overflow
                            // on the other axis becomes a negative gap, which centres the crop.
                            if (bitmapSize[0] * heightTmp > bitmapSize[1] * widthTmp) {
                                scale = (float) heightTmp / bitmapSize[1];
                                gapX = (widthTmp - bitmapSize[0] * scale) / 2f;
                            } else {
                                scale = (float) widthTmp / bitmapSize[0];
                                gapY = (heightTmp - bitmapSize[1] * scale) / 2f;
                            }

                            printMatrix.setScale(scale, scale);
                            printMatrix.postTranslate(Math.round(gapX), Math.round(gapY));

                            //换算人脸检测结果的坐标
                            float scale2 = limitScale / bean.getScale();
                            faceArray[i].getMidPoint(pointF);
                            RectF boundRect = new RectF(0, 0, pointF.x * scale2, pointF.y * scale2);
                            printMatrix.mapRect(boundRect);
                            //放大到实际大小
                            RectF imageRect = new RectF(0, 0, bitmapSize[0], bitmapSize[1]);
                            printMatrix.mapRect(imageRect);
                            float eyesDistance = faceArray[i].eyesDistance() * scale2 * imageRect.width() / bitmapSize[0];
                            float right = boundRect.left + boundRect.width();
                            float bottom = boundRect.top + boundRect.height();
                            // A face counts as clipped when its centre is within one eye distance
                            // of the left or right edge, or within 1.8 eye distances of the top or
                            // bottom, which is the same rule onFindFace applies on the decoded
                            // image.
                            boolean clipFace = right > widthTmp - eyesDistance || right < eyesDistance;
                            clipFace |= bottom > heightTmp - eyesDistance * 1.8f || bottom < eyesDistance * 1.8f;
                            if (clipFace) {// 人脸贴边
                                bean.setClipFace(true);
                                // One clipped face is enough, so the remaining faces of this bean
                                // are skipped.
                                break;
                            }
                        }
                    }
                    bean.updatePhotoOrder();
                    anyChecked = true;
                }
            }
        }
        return anyChecked;
    }

    /**
     * Shows or hides the face check dialog. It is built on first show and reused afterwards. The
     * brush view animates back and forth, and closing the dialog or pressing Back interrupts the
     * pending preview.
     */
    private void setCheckFaceAnim(boolean isShow) {
        if (isShow) {
            if (mCheckingFaceDialog == null) {
                mCheckingFaceDialog = new Dialog(this, R.style.MeiYin_Dialog);
                View view = LayoutInflater.from(this).inflate(R.layout.meiyin_album_checking_face_layout, (ViewGroup) getWindow().getDecorView(), false);
                mCheckingFaceBrushView = view.findViewById(R.id.meiyin_album_checking_face_brush_iv);
                ImageView mDotsAnimIv = ((ImageView) view.findViewById(R.id.meiyin_loading_dots_iv));
                view.findViewById(R.id.meiyin_album_checking_face_close_iv).setOnClickListener((v) -> {
                    interruptCheckingFaceAnim();
                });
                // A reversing repeat with Integer.MAX_VALUE repeats keeps the brush moving until
                // clearAnimation stops it.
                mCheckingFaceTranslateAnimation = new TranslateAnimation(0, 0, getResources().getInteger(R.integer.meiyin_brush_checking_translate_distance), 0);
                mCheckingFaceTranslateAnimation.setRepeatMode(Animation.REVERSE);
                mCheckingFaceTranslateAnimation.setFillAfter(true);
                mCheckingFaceTranslateAnimation.setDuration(getResources().getInteger(R.integer.meiyin_brush_checking_duration_millis));
                mCheckingFaceTranslateAnimation.setRepeatCount(Integer.MAX_VALUE);
                ((AnimationDrawable)mDotsAnimIv.getDrawable()).start();
                mCheckingFaceDialog.setCanceledOnTouchOutside(false);
                mCheckingFaceDialog.setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        interruptCheckingFaceAnim();
                    }
                    return false;
                });
                // The dialog content is sized to the full screen so the overlay covers the album.
                mCheckingFaceDialog.setContentView(view, new ViewGroup.LayoutParams(EventRecord.getScreenWidth(), DeviceUtil.getScreenHeight()));
            }
            mCheckingFaceBrushView.startAnimation(mCheckingFaceTranslateAnimation);
            mCheckingFaceDialog.show();
        } else {
            mCheckingFaceBrushView.clearAnimation();
            mCheckingFaceDialog.dismiss();
        }
    }

    /**
     * The flag must be set before the dialog closes so that the delayed runnable in
     * startCheckingFaceAnim sees it.
     */
    private void interruptCheckingFaceAnim() {
        mCheckFaceAnimInterrupt = true;
        setCheckFaceAnim(false);
    }

    //****************************************************上传回调************************************************************

    @Override
    public void onUploadSuccess(List<ImageBean> imageList) {
        // Returns the uploaded comment images as a JSON array of URL beans under the image_path
        // key and then closes the picker.
        List<ImageUrlBean> urls = new ArrayList<>();
        for (ImageBean image : imageList) {
            urls.add(new ImageUrlBean(image.getUploadUrl()));
        }
        String result = new Gson().toJson(urls);
        if (DEBUG) {
            TraceLog.d(TAG_UPLOAD, "urls:" + result);
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_IMAGE_PATH, result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public int getUploadProgressTextType() {
        // Tells the upload base class to use the single-image progress text for one image and the
        // multi-image text otherwise.
        if (MeiYin.getImageConfig().getSelectedImageCount() == 1) {
            return 1;
        }
        return 2;
    }

    //****************************************************图片刷新回调************************************************************
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void updateImageGridView() {
        // Rebinds only the attached grid cells. Cells bound later read the current selection
        // anyway. It then clears the pending removal flag.
        if (mImageGridView == null) {
            return;
        }
        int childCount = mImageGridView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageViewHolder viewHolder = (ImageViewHolder) mImageGridView.getChildAt(i).getTag();
            if (viewHolder != null) {
                viewHolder.updateViewHolder();
            }
        }
        isDeleteSelectPhoto = false;
    }

    /**
     * Runs on an EventBus background thread for each newly picked print image. It detects faces on
     * a decode of at most 1000 px, nulls out faces that touch an edge or are too small, and stores
     * the array, the raw count and the decode scale on the bean for checkFace.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindFace(FindFaceEvent event) {
        ImageBean imageBean = event.getImageBean();
        int[] widthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(imageBean.getImagePath());
        Bitmap decodeMat = BitmapUtil.loadBitmap(imageBean.getImagePath(), 1000, 1000, true);
        if (decodeMat == null) {
            return;
        }
        // FaceDetector needs an even bitmap width, so an odd width loses its last column.
        if (decodeMat.getWidth() % 2 != 0) {//宽度为奇数时裁掉一列
            decodeMat = Bitmap.createBitmap(decodeMat, 0, 0, decodeMat.getWidth() - 1, decodeMat.getHeight());
        }
        long startTimce = System.currentTimeMillis();
        final int MAX_COUNT = 100;
        // Up to 100 faces are kept. The count stored below is the raw detector count, including
        // entries nulled here, and checkFace skips null entries.
        FaceDetector.Face myFace[] = new FaceDetector.Face[MAX_COUNT];
        FaceDetector myFaceDetect = new FaceDetector(decodeMat.getWidth(), decodeMat.getHeight(), MAX_COUNT);
        int numberOfFaceDetected = myFaceDetect.findFaces(decodeMat, myFace);
        PointF pointF = new PointF();
        float eyesDistance;
        for (int i = 0; i < numberOfFaceDetected; i++) {
            eyesDistance = myFace[i].eyesDistance();
            myFace[i].getMidPoint(pointF);
            if (pointF.x < eyesDistance) {// 人脸中心到左边缘小于两眼间距（图片以1000像素压缩），视为贴边
                myFace[i] = null;
                continue;
            } else if (pointF.y < eyesDistance * 1.8f) {// 其他方向以此类推
                myFace[i] = null;
                continue;
            } else if (decodeMat.getWidth() - pointF.x < eyesDistance) {
                myFace[i] = null;
                continue;
            } else if (decodeMat.getHeight() - pointF.y < eyesDistance * 1.8f) {
                myFace[i] = null;
                continue;
            }
            float newEyes = eyesDistance / (decodeMat.getWidth() * 1f / widthAndHeight[0]);//放大后的两眼间距
            //过滤掉面积少于0.45%的人脸
            float scale = newEyes * newEyes * 4 * 1.8f;
            // The face area is estimated as (2 eye distances) by (3.6 eye distances) in original
            // pixels. With a 1000 px decode of a 4000x3000 image, an eye distance of 20 becomes
            // 80, the area is 46080, and 46080/12000000 ≈ 0.0038 is below 0.0045, so the face is
            // dropped.
            if (scale / (widthAndHeight[0] * widthAndHeight[1]) < 0.0045) {
                myFace[i] = null;
                continue;
            }
            if (DEBUG) {
                if (myFace[i] != null) {
                    TraceLog.d("gsy_image_face", "[" + TAG + "]  " + "第" + i + "张脸坐标： x：" + pointF.x / (decodeMat.getWidth() * 1f / widthAndHeight[0]) + " y:" + pointF.y / (decodeMat.getWidth() * 1f / widthAndHeight[0]) + " eyesDistance:" + newEyes);
                }
            }
        }
        imageBean.setFace(myFace);
        imageBean.setFaceCount(numberOfFaceDetected);
        //多次放大后的scale
        imageBean.setScale(decodeMat.getWidth() * 1f / widthAndHeight[0]);
        if (DEBUG) {
            TraceLog.d("gsy_image_face", "[" + TAG + "]  " + "人脸数目：" + numberOfFaceDetected + " 花费时间：" + (System.currentTimeMillis() - startTimce) + " 设定maxCount:" + MAX_COUNT);
        }
    }

    /**
     * Re-enables taps and refreshes the counters after returning from preview or upload screens.
     * Visible cells are redrawn when a photo was removed elsewhere, and always for photo custom,
     * where order numbers may have changed. A toast warns while storage is shared over USB.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onResume() {
        super.onResume();
        mAllowSelectPhoto = true;
        if (mIsMultiSelect) {
            changeNumber();
            if (!mIsUserComment) {
                changeMoney();
            }
        }
        if (mImageAdapter != null) {
            if (!(mIsUserComment) && mGoodsBean != null) {
                if (isDeleteSelectPhoto || mGoodsBean.getType() == GoodsBean.Type.PHOTO_CUSTOM) {// 检查相册是否还存在已选择相片
                    updateImageGridView();
                }
            }
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            CustomToast.getInstance().show(R.string.meiyin_album_external_storage_unmounted);
        }
    }

    //****************************************************删除照片事件************************************************************
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRemovePhoto(RemovePhotoEvent event) {
        // The sticky event is removed so that it is handled once. The flag waits for the next
        // onResume to redraw the grid.
        EventBus.getDefault().removeStickyEvent(RemovePhotoEvent.class);
        isDeleteSelectPhoto = true;
    }

    /**
     * Unregisters the observer registered in onCreate and releases the RenderScript objects
     * created by BlurTask. A garbage collection is requested when the picker was opened from the
     * art flow.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getIntent().getBooleanExtra(EXTRA_IS_FROM_ART, false)) {
            System.gc();
        }
        getContentResolver().unregisterContentObserver(mAlbumContentObserver);
        if (mTheIntrinsic != null) {
            mTheIntrinsic.destroy();
        }
        if (mRenderScript != null) {
            mRenderScript.destroy();
        }
    }

    /**
     * The dialog cannot be dismissed with Back or outside taps. Cancel finishes the picker, and
     * the other button opens this app's system settings page and then finishes too.
     */
    private void showPermissionLackAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_preview_lack_permission_title)
                .setMessage(R.string.meiyin_preview_lack_permission_describe)
                .setNegativeButton(R.string.meiyin_cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.meiyin_preview_going_setting, (dialog, which) -> {
                    // 跳到系统的权限管理页面
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    MeiYinBaseAlbumActivity.this.startActivity(intent);
                    finish();
                })
                .setCancelable(false)
                .create()
                .show();
    }

}
