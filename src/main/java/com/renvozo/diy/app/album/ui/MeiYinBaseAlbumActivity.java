/*
 * Album picker that lets the user choose photos from the device gallery in one of several modes.
 * The modes are multi-select for printable goods, multi-select for calendar pages, multi-select
 * for user comments, plain single select, and replacing one photo in an existing selection.
 * Loading runs as a chain of tasks: BucketLoadTask fills the album list, the bucket adapter or the
 * previous choice triggers MediaLoadTask for one album, and a gallery-change observer runs
 * MediaFilterTask first to drop vanished photos. Chosen photos live in the process-wide selection
 * object returned by MeituDiy.getSelection(), which this screen, the preview screens and the
 * face-detection event handler all read and mutate. In multi-select the price, promotion tip and
 * count badge are recomputed after every change. Photos are run through face detection off the
 * main thread, and the results are checked before the preview screen opens.
 */
package com.renvozo.diy.app.album.ui;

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
import android.graphics.Typeface;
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
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.album.adapter.base.BaseListAdapter;
import com.renvozo.diy.app.album.event.FaceDetectEvent;
import com.renvozo.diy.app.album.promotion.PromotionCalculator;
import com.renvozo.diy.app.album.provider.BucketModel;
import com.renvozo.diy.app.album.provider.MediaModel;
import com.renvozo.diy.app.album.provider.MediaProvider;
import com.renvozo.diy.app.calendar.MeiYinCalendarPreviewActivity;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.diy.app.common.upload.MeiYinUploadActivity;
import com.renvozo.diy.app.preview.MeiYinPreviewActivity;
import com.renvozo.diy.app.preview.event.PreviewRefreshEvent;
import com.renvozo.diy.app.web.MeiYinWebViewActivity;
import com.renvozo.diy.app.web.bean.GoodsInfo;
import com.renvozo.diy.bean.Coupon;
import com.renvozo.diy.bean.ImageUrlBean;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.bean.PromotionBean;
import com.renvozo.diy.bean.WebSkuBean;
import com.renvozo.diy.utils.BitmapUtils;
import com.renvozo.diy.utils.DensityUtil;
import com.renvozo.diy.utils.DensityUtils;
import com.renvozo.diy.utils.FileUtils;
import com.renvozo.diy.utils.IntParser;
import com.renvozo.diy.utils.Logger;
import com.renvozo.diy.utils.PhotoSizeUtils;
import com.renvozo.diy.widget.toast.ToastHelper;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.device.DeviceUtils;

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
 * Concrete launches target the MeiYinAlbumActivity subclass through the static start methods
 * below, so every mode is chosen purely by intent extras that readIntentExtras decodes after
 * storage permission is granted.
 */
public class MeiYinBaseAlbumActivity extends MeiYinUploadActivity
        implements View.OnClickListener,
                   AdapterView.OnItemClickListener {

    /**
     * Read once when the class loads; every debug log call below is gated on this value.
     */
    private static final boolean debugEnabled = MeituDiy.isDebug();

    /**
     * The album list is parked a full screen height above its normal place when hidden.
     * onBackPressed compares the list's translationY with this value to decide whether the list is
     * still showing.
     */
    private static final int bucketHiddenOffset = -DensityUtil.SCREEN_HEIGHT;

    private View completeBar;
    private TextView titleText; // 标题
    private ImageView expandIcon; // 展开
    private TextView totalMoneyText; // 总计金钱
    private View bucketBackground; // 相册列表背景
    private TextView promotionTipText; // 满减提示
    private TextView totalCountText; // 总计数量
    private ListView bucketListView; // 相册列表
    private GridView photoGrid; // 图片列表
    private ViewStub emptyStub;
    private View emptyView;
    private TextView remainCountText; // 还需选择

    private PhotoGridAdapter photoAdapter; // 图片列表适配器
    private BucketAdapter bucketAdapter; // 相册列表适配器
    /**
     * The adapters hold these same list instances, so the load tasks clear and refill them in
     * place rather than assigning new lists.
     */
    private List<MediaModel> mediaList = new ArrayList<>();
    private List<BucketModel> bucketList = new ArrayList<>();
    private boolean multiSelect; // 多选模式
    private boolean userComment; // 用户评论
    private float unitPrice; // 单价
    /**
     * amountLimit and skuLimit become the selection's max and min counts in readIntentExtras. A
     * non-positive max becomes 300 and a non-positive min becomes 0.
     */
    private int amountLimit; // 最大可选数量
    private int skuLimit; // 最小可选数量
    /**
     * Both minimums are passed to BitmapUtils.meetsMinSize for every cell and every tap. Calendar
     * mode sets them to the same value; user-comment mode uses 300 for both.
     */
    private int minShortSide; // 最小的宽
    private int minLongSide; // 最小的高
    private BucketModel currentBucket; // 当前页面上的相册
    private ContentObserver mediaObserver; // 照片数据库变化监听
    /**
     * Time of the last gallery change that was acted on; MediaChangeObserver ignores further
     * changes within 500 ms of it.
     */
    private long lastChangeTime; // 照片数据库变化时间
    /**
     * Set by MediaFilterTask before it restarts bucket loading, and consumed once by the next
     * MediaLoadTask, which then drops selected photos whose files are gone.
     */
    private boolean needReloadSelection; // 加载相册返回后，是否需要重新设置所有勾选
    /**
     * Raised by the sticky PreviewRefreshEvent while the preview screen is on top; onResume sees
     * it and rebinds the visible grid cells, and refreshGridItems clears it.
     */
    private boolean needRefreshSelection; // 预览界面删除图片后，是否需要刷新勾选状态
    private boolean bucketListOpen; // 相册列表是否展开
    private boolean replaceSinglePhoto; // 替换照片
    /**
     * Index into the selection's photo list that a replace-mode pick overwrites. Only the grid
     * cell whose selection index equals this value stays tappable in that mode.
     */
    private int replaceIndex; // 替换照片的序号
    /**
     * True only after onResume, and set back to false once the calendar preview is launched, so
     * grid taps are ignored until the user returns.
     */
    private boolean activityResumed;
    /**
     * Usable screen area after fixed margins, set by updateScreenSize and used by detectFaces as
     * the bounds for BitmapUtils.fitPageSize.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Created lazily by the first blur and reused for later blurs; onDestroy destroys it along
     * with blurScript.
     */
    private RenderScript renderScript;
    private GoodsInfo goodsInfo; // 商品
    /**
     * Controls, together with the mode, whether the camera menu item is shown; read from the
     * "show_camera" extra with true as default.
     */
    private boolean showCamera = true;
    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 12.5f becomes "12.5" and 30f
     * becomes "30".
     */
    private DecimalFormat priceFormat = new DecimalFormat("#######.##");
    /**
     * Only created for non-calendar goods in multi-select. updatePriceText and the complete
     * button's free-count check both dereference it.
     */
    private PromotionCalculator promotionCalculator;
    /**
     * Toolbar child views found once by updateToolbarState and cached for later fades.
     */
    private ActionMenuView menuView;
    private ImageButton navButton;
    private LinearLayout completeButton; // 完成按钮
    private WebSkuBean skuBean;
    private Dialog faceCheckDialog;
    private View faceBrushView;
    private TranslateAnimation brushAnimation;
    /**
     * Set when the user closes the face-check dialog. The delayed runnable in goToPreview then
     * consumes it and skips opening the preview.
     */
    private boolean skipPreview;
    private ScriptIntrinsicBlur blurScript;

    /** 多选商品图片 */
    public static void startForGoods(Context context, GoodsInfo skuBean) {
        Intent intent = new Intent(context, MeiYinAlbumActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("goods_info_bean", skuBean);
        extras.putBoolean("is_multi_select", true);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context instanceof MeiYinWebViewActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
    }

    /** 多选日历图片 */
    public static void startForCalendar(
            Context context, GoodsInfo skuBean, WebSkuBean webSkuBean) {
        final Intent intent = new Intent(context, MeiYinAlbumActivity.class);
        final Bundle extras = new Bundle();
        extras.putParcelable("goods_info_bean", skuBean);
        extras.putParcelable("calendar_sku_bean", webSkuBean);
        extras.putBoolean("is_multi_select", true);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context instanceof MeiYinWebViewActivity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        context.startActivity(intent);
    }

    /** 用户评论时多选图片 */
    public static void startForUserComment(Activity activity, int maxCount, int reqCode) {
        final Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        final Bundle extras = new Bundle();
        extras.putBoolean("is_multi_select", true);
        extras.putBoolean("is_user_comment", true);
        extras.putInt("amount_when_user_comment", maxCount);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, reqCode);
    }

    /** 不限尺寸的单选 */
    public static void startSingleSelect(Activity activity, int reqCode) {
        // Passes zero for both minimum sides and disables full screen and the art flag.
        startSingleWithOptions(activity, 0, 0, false, false, false, reqCode);
    }

    /**
     * Does nothing when the fragment is null or detached, because getActivity would be null.
     * Launching through the fragment routes the result to the fragment's own onActivityResult.
     */
    public static void startFromFragment(MeiYinBaseFragment fragment, int reqCode) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        final Intent intent = new Intent(fragment.getActivity(), MeiYinAlbumActivity.class);
        final Bundle extras = new Bundle();
        extras.putBoolean("is_multi_select", false);
        extras.putInt("pic_short", 0);
        extras.putInt("pic_long", 0);
        extras.putBoolean("is_full_screen", false);
        extras.putBoolean("extra_is_from_art", false);
        intent.putExtras(extras);
        fragment.startActivityForResult(intent, reqCode);
    }

    /** 替换已选列表中指定位置的单张照片 */
    public static void startReplacePhoto(
            Activity activity, int replaceIndex, int pageShort, int pageLong, int reqCode) {
        // The replace flag makes onCreate keep the current selection instead of clearing it.
        // pageShort and pageLong become the minimum sides used for the size check.
        final Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        intent.putExtra("is_multi_select", false);
        intent.putExtra("pic_short", pageShort);
        intent.putExtra("pic_long", pageLong);
        intent.putExtra("replace_single_photo", true);
        intent.putExtra("replace_photo_index", replaceIndex);
        activity.startActivityForResult(intent, reqCode);
    }

    /** 单选，可设置最小尺寸、是否全屏等选项 */
    public static void startSingleWithOptions(
            Activity activity,
            int minShort,
            int minLong,
            boolean fullScreen,
            boolean fromArt,
            boolean freeCrop,
            int reqCode) {
        // Single select that returns the picked path under "image_path". fullScreen sets the
        // window's full-screen flag; fromArt is read back in onDestroy.
        final Intent intent = new Intent(activity, MeiYinAlbumActivity.class);
        final Bundle extras = new Bundle();
        extras.putBoolean("is_multi_select", false);
        extras.putInt("pic_short", minShort);
        extras.putInt("pic_long", minLong);
        extras.putBoolean("is_full_screen", fullScreen);
        extras.putBoolean("extra_is_from_art", fromArt);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, reqCode);
    }

    public MeiYinBaseAlbumActivity() {
        eventBusRegistered = true;
        eventBusEnabled = true;
    }

    /**
     * View holder stored as the row's tag. The adapter assigns bucket before each bind, and
     * refreshBucketItems compares that field by identity with currentBucket to find the row to
     * refresh.
     */
    private class BucketItemHolder {

        private final ImageView thumbView;
        private final TextView nameText;
        private final TextView sizeText;
        private final ImageView checkedIcon; // 根据状态变化点亮
        private BucketModel bucket;

        BucketItemHolder(View itemView) {
            thumbView = (ImageView) itemView.findViewById(R.id.meiyin_album_dir_thumb);
            nameText = (TextView) itemView.findViewById(R.id.meiyin_tv_album_dir_name);
            sizeText = (TextView) itemView.findViewById(R.id.meiyin_tv_album_dir_size);
            checkedIcon = (ImageView) itemView.findViewById(R.id.meiyin_tv_album_dir_checked);
        }

        /**
         * If the bucket has no first path yet, one is derived from the cover Uri's string: its
         * parent directory and the file's modification time are stored. selectPreviousBucket
         * matches reloaded buckets on that path. The thumbnail is center-cropped with 3 dp rounded
         * corners, and failures inside the try are only printed.
         */
        void bindBucket(BucketModel bucket) {
            nameText.setText(bucket.getPath());

            try {
                if (bucket.getFirstPath() == null) {
                    // The Uri's string form is treated as a file path; File.getParent then yields
                    // the directory, e.g. "/x/DCIM/a.jpg" gives "/x/DCIM".
                    String file = bucket.getCoverUri().toString();
                    if (file != null) {
                        File file1 = new File(file);
                        bucket.setFirstPath(file1.getParent());
                        bucket.setDateModified(file1.lastModified());
                    }
                }

                Glide.with(MeiYinBaseAlbumActivity.this)
                   .load(bucket.getName())
                   .apply(
                           RequestOptions.centerCropTransform()
                            .placeholder(R.color.meiyin_color_f7f7f7)
                            .transform(
                                    new MultiTransformation(
                                            new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                            new RoundedCorners(DensityUtil.dp2px(3.0f)))))
                   .transition(DrawableTransitionOptions.withCrossFade())
                   .into(thumbView);

                sizeText.setText(String.valueOf(bucket.getBucketId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kept outside the try so the check mark is refreshed even when the name, cover or
            // thumbnail step throws. It reads the holder's bucket field, which the adapter sets to
            // the same object before this call.
            updateCheckedState();
        }

        /**
         * GONE rather than INVISIBLE, so unchecked rows lay out without space reserved for the
         * mark.
         */
        private void updateCheckedState() {
            if (bucket.getChecked()) {
                checkedIcon.setVisibility(View.VISIBLE);
            } else {
                checkedIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grid cell holder. The adapter sets media before bindMedia; onItemClick reads disableView to
     * reject greyed cells in replace mode.
     */
    private class GridItemHolder {

        private final ImageView thumbView;
        private final View failIcon;
        private final View checkedIcon;
        private final TextView checkedNumText; // 选中序号
        private final View selectedIcon;
        private final View disableView;

        private MediaModel media;

        GridItemHolder(View itemView) {
            thumbView = (ImageView) itemView.findViewById(R.id.meiyin_album_grid_item_thumb_iv);
            failIcon = itemView.findViewById(R.id.meiyin_album_grid_item_conform_fail_iv);
            checkedIcon = itemView.findViewById(R.id.meiyin_album_grid_item_checked_iv);
            checkedNumText = (TextView) itemView.findViewById(R.id.meiyin_album_grid_item_checked_num_tv);
            selectedIcon = itemView.findViewById(R.id.meiyin_album_grid_item_selected_iv);
            disableView = itemView.findViewById(R.id.meiyin_album_grid_item_disable_view);
        }

        /**
         * @param checked 状态
         * @param updateUI 是否更新 UI
         * @param selectedIndex 图片在已选列表中的位置（从0开始）
         */
        public void updateState(boolean checked, boolean updateUI, int selectedIndex) {
            if (multiSelect) {
                if (!userComment && goodsInfo.getType() == GoodsInfo.Type.CALENDAR) { // 日历功能
                    if (checked) { // 选中则显示图片在已选列表中的序号
                        checkedNumText.setText(String.valueOf(selectedIndex + 1));
                    } else if (updateUI) { // 取消选中后
                        // Removing one photo renumbers those after it, e.g. unchecking #2 of 4
                        // turns #3 and #4 into #2 and #3, so every cell must rebind rather than
                        // just this one.
                        photoAdapter.notifyDataSetChanged();
                    }
                    checkedNumText.setVisibility(checked ? View.VISIBLE : View.GONE);
                } else {
                    checkedIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
                }
            } else if (replaceSinglePhoto) { // 修改单张照片
                checkedNumText.setVisibility(checked ? View.VISIBLE : View.GONE);
                if (checked) {
                    checkedNumText.setText(String.valueOf(selectedIndex + 1));
                }
                // For an unchecked cell the index is -1, which never matches a replaceIndex of
                // zero or more, so it takes the else branch and gets no grey overlay.
                if (selectedIndex == replaceIndex) {
                    checkedNumText.setBackgroundResource(
                            R.drawable.meiyin_album_grid_item_checked_bg);
                    disableView.setVisibility(View.GONE);
                } else {
                    disableView.setVisibility(checked ? View.VISIBLE : View.GONE);
                    checkedNumText.setBackgroundResource(
                            R.drawable.meiyin_album_grid_item_disable_checked_bg);
                }
            } else { // 单选
                selectedIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        private void bindMedia() {
            int pos = MeituDiy.getSelection().indexOf(media.getPath());
            updateState(pos >= 0, false, pos);

            boolean validSize = true;
            if (!media.getSelected()) {
                // In comment mode a photo must also fit within 5000 by 5000 pixels and 8 * 1024 *
                // 1024 = 8388608 bytes, matching the checks selectMedia applies on tap.
                validSize = BitmapUtils.meetsMinSize(media.getPath(), minShortSide, minLongSide);
                if (userComment) {
                    validSize &=
                            BitmapUtils.withinMaxSize(media.getPath(), 5000, 5000)
                                    && BitmapUtils.withinFileSize(media.getPath(), 8 * 1024 * 1024) /*8M*/;
                }
                // The selected flag caches a passing check: once true, later binds skip the file
                // reads. While it stays false the check runs again on each bind.
                media.setSelected(validSize);
            }

            if (!validSize) {
                failIcon.setVisibility(View.VISIBLE);
            } else {
                failIcon.setVisibility(View.GONE);
            }

            Glide.with(MeiYinBaseAlbumActivity.this)
               .load(media.getPath())
               .apply(RequestOptions.centerCropTransform().placeholder(R.color.meiyin_color_f7f7f7))
               .listener(
                       new RequestListener<Drawable>() {
                           @Override
                           public boolean onLoadFailed(
                                   @Nullable GlideException e,
                                   Object model,
                                   Target<Drawable> target,
                                   boolean isFirstResource) {
                               // This runs on Glide's failure path. Returning false still lets
                               // Glide apply its normal failure handling to the target.
                               media.setChecked(true);
                               return false;
                           }

                           @Override
                           public boolean onResourceReady(
                                   Drawable resource,
                                   Object model,
                                   Target<Drawable> target,
                                   DataSource dataSource,
                                   boolean isFirstResource) {
                               return false;
                           }
                       })
               .transition(DrawableTransitionOptions.withCrossFade())
               .into(thumbView);
        }
    }

    // 获取相册集合任务
    private static class BucketLoadTask
            extends AsyncTask<Void, Void, List<BucketModel>> {

        private final WeakReference<MeiYinBaseAlbumActivity> activityRef;

        BucketLoadTask(WeakReference<MeiYinBaseAlbumActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected void onPreExecute() {
            MeiYinBaseAlbumActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Paired with setLoadingVisible(false) in onBucketsLoaded, which hides the
                // indicator once the list is ready.
                activity.showLoading(true, true);
            }
        }

        @Override
        protected List<BucketModel> doInBackground(Void... params) {
            return loadBucketsInBackground(params);
        }

        protected List<BucketModel> loadBucketsInBackground(Void... params) {
            // Uses the application context so the background query holds no reference to the
            // activity.
            return MediaProvider.loadBuckets(BaseApplication.getApplication());
        }

        /**
         * Refills bucketList in place. It shows the empty view when no albums exist and hides it
         * otherwise, restores the previously chosen album, and finally notifies the adapter. On a
         * first load the adapter's getView then auto-selects album 0.
         */
        protected void onBucketsLoaded(List<BucketModel> buckets) {
            MeiYinBaseAlbumActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.setLoadingVisible(false);
                activity.bucketList.clear();
                activity.bucketList.addAll(buckets);

                if (buckets.size() == 0) {
                    // A ViewStub can be inflated only once, so the inflated view is kept and only
                    // its visibility changes on later loads.
                    if (activity.emptyView == null) {
                        activity.emptyView = activity.emptyStub.inflate();
                    }
                    activity.emptyView.setVisibility(View.VISIBLE);
                } else if (activity.emptyView != null && activity.emptyView.isShown()) {
                    activity.emptyView.setVisibility(View.GONE);
                }
                selectPreviousBucket(activity);
                activity.bucketAdapter.notifyDataSetChanged();
            }
        }

        /**
         * After a reload the album objects are new instances, while onItemClick and
         * refreshBucketItems compare by identity. So the matching instance, found by first path,
         * replaces currentBucket and its media is reloaded. If no album matches, the choice is
         * cleared and firstLoad is re-armed so the adapter picks album 0 again.
         */
        private void selectPreviousBucket(MeiYinBaseAlbumActivity activity) {
            // 如果之前已经选中过相册，则重新选中该相册
            if (activity.currentBucket != null) {
                for (BucketModel bucketModel : activity.bucketList) {
                    if (activity.currentBucket
                               .getFirstPath()
                               .equals(bucketModel.getFirstPath())) {
                        activity.currentBucket = bucketModel;
                        activity.currentBucket.setChecked(true);

                        MediaLoadTask task =
                                new MediaLoadTask(new WeakReference<>(activity));
                        task.execute();
                        return;
                    }
                }
                // no match, clear previous bucket
                activity.currentBucket = null;
                activity.bucketAdapter.firstLoad = true;
            }
        }

        @Override
        protected void onPostExecute(List<BucketModel> bucketModels) {
            onBucketsLoaded(bucketModels);
        }
    }

    // 扫描目录下图片任务
    private static class MediaLoadTask extends AsyncTask<Void, Void, List<MediaModel>> {

        private WeakReference<MeiYinBaseAlbumActivity> activityRef;

        MediaLoadTask(WeakReference<MeiYinBaseAlbumActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected void onPreExecute() {
            MeiYinBaseAlbumActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.showLoading(true, true);
            }
        }

        @Override
        protected List<MediaModel> doInBackground(Void... params) {
            return loadMediaInBackground(params);
        }

        /**
         * Runs off the main thread and reads currentBucket there. A missing activity or no chosen
         * album yields null, and onMediaLoaded then only hides the loading indicator.
         */
        protected List<MediaModel> loadMediaInBackground(Void... params) {
            MeiYinBaseAlbumActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            if (activity.currentBucket == null) {
                return null;
            }

            return MediaProvider.loadMedia(
                    BaseApplication.getApplication(), activity.currentBucket.getThumbnailPath());
        }

        /**
         * Replaces mediaList in place. If a gallery change triggered this load, it prunes the
         * selection first, then refreshes the badge and price in multi-select and rebinds the
         * grid.
         */
        protected void onMediaLoaded(List<MediaModel> result) {
            MeiYinBaseAlbumActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.setLoadingVisible(false);
            if (result == null) {
                return;
            }
            activity.mediaList.clear();
            activity.mediaList.addAll(result);

            // After the stub has been inflated it is no longer attached, so isShown is false and
            // this branch does nothing; onBucketsLoaded handles the inflated empty view.
            if (result.size() > 0 && activity.emptyStub.isShown()) {
                activity.emptyStub.setVisibility(View.GONE);
            }

            // The flag is cleared before the work so the pruning happens once per MediaFilterTask
            // run. Holding the selection's lock keeps MediaFilterTask and detectFaces from
            // iterating the list while it is rebuilt. Example: selection [a.jpg, b.jpg] with b.jpg
            // deleted becomes [a.jpg].
            if (activity.needReloadSelection) {
                activity.needReloadSelection = false;

                // 过滤已不存在的已选图片
                synchronized (MeituDiy.getSelection()) {
                    final List<PhotoItem> photoList =
                            MeituDiy.getSelection().getPhotos();
                    final List<PhotoItem> filteredArray = new ArrayList<>();
                    for (PhotoItem item : photoList) {
                        if (!TextUtils.isEmpty(item.getPath())
                                && new File(item.getPath()).exists()) {
                            filteredArray.add(item);
                        }
                    }
                    MeituDiy.getSelection().getPhotos().clear();
                    MeituDiy.getSelection().getPhotos().addAll(filteredArray);
                }
            }

            // The pruning above may have shrunk the selection, so the count and, outside comment
            // mode, the price are recomputed.
            if (activity.multiSelect) {
                activity.updateSelectionBadge();
                if (!activity.userComment) {
                    activity.updatePriceText();
                }
            }

            activity.photoAdapter.notifyDataSetChanged();
            if (activity.photoAdapter.getCount() > 0) {
                // Scrolls back to the top so a newly opened album starts at its first photo.
                activity.photoGrid.smoothScrollToPositionFromTop(0, 0);
            }
        }

        @Override
        protected void onPostExecute(List<MediaModel> media) {
            onMediaLoaded(media);
        }
    }

    // 过滤图片存在性
    private static class MediaFilterTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<MeiYinBaseAlbumActivity> activityRef;

        MediaFilterTask(WeakReference<MeiYinBaseAlbumActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return queryExistingPaths(params);
        }

        protected Void queryExistingPaths(Void... params) {
            try {
                // Sleeps one millisecond before taking the selection lock; an interrupt is printed
                // and the task carries on.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long duration = System.currentTimeMillis();
            synchronized (MeituDiy.getSelection()) {
                final List<PhotoItem> array = MeituDiy.getSelection().getPhotos();
                List<PhotoItem> filteredArray = new ArrayList<>();
                StringBuilder selection = new StringBuilder();
                String[] selectionArgs = new String[array.size()];
                // Walks backwards so remove(i) never shifts an element that is still to be
                // visited.
                for (int i = array.size() - 1; i >= 0; i--) {
                    PhotoItem item = array.get(i);
                    if (item == null) {
                        array.remove(i);
                    }
                }
                selectionArgs = new String[array.size()];
                if (array.isEmpty()) {
                    return null;
                }

                // Builds one "DATA=?" clause per photo, joined by " or ", with selectionArgs in
                // the same order. For example, three photos give three placeholders and three path
                // arguments. An empty list has already returned, which avoids an empty WHERE
                // clause.
                for (int i = 0; i < array.size(); i++) {
                    PhotoItem item = array.get(i);
                    if (item != null) {
                        selectionArgs[i] = item.getPath();
                        selection.append(MediaStore.MediaColumns.DATA + "=? ");
                        if (i < array.size() - 1) {
                            selection.append(" or ");
                        }
                    }
                }

                List<String> existingPaths = new ArrayList<>();
                MeiYinBaseAlbumActivity activity = activityRef.get();
                // The content resolver comes from the activity. If it is gone, the selection keeps
                // everything except the removed nulls.
                if (activity == null || activity.isFinishing()) {
                    return null;
                }

                try {
                    Cursor cursor =
                            activity.getContentResolver()
                                    .query(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            new String[] {MediaStore.Images.Media.DATA},
                                            selection.toString(),
                                            selectionArgs,
                                            MediaStore.Images.Media.DATE_TAKEN + " desc");
                    if (cursor != null) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            existingPaths.add(
                                    cursor.getString(
                                            cursor.getColumnIndex(
                                                    MediaStore.Images.Media.DATA)));
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    // A failed query leaves the selection unpruned. onPostExecute still runs, so
                    // the bucket reload happens anyway.
                    return null;
                }

                // Exact string comparison against the returned DATA column; a selected photo whose
                // path differs in any character is dropped.
                for (int i = 0; i < array.size(); i++) {
                    PhotoItem item = array.get(i);
                    if (existingPaths.contains(item.getPath())) {
                        filteredArray.add(item);
                    }
                }

                array.clear();
                array.addAll(filteredArray);

                if (debugEnabled) {
                    Logger.debug(
                            "AlbumActivity",
                            "duration="
                                    + (System.currentTimeMillis() - duration)
                                    + "ms");
                }
                return null;
            }
        }

        /**
         * Runs on the main thread after pruning, whether or not it succeeded. It hands the same
         * weak reference to the next task so the chain never holds the activity strongly.
         */
        protected void onPathsFiltered(Void result) {
            if (activityRef == null) {
                return;
            }
            MeiYinBaseAlbumActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {

                if (activity.multiSelect) {
                    // 更新价格
                    if (!activity.userComment) {
                        activity.updatePriceText();
                    }
                    activity.updateSelectionBadge();
                }

                activity.needReloadSelection = true;

                BucketLoadTask task = new BucketLoadTask(activityRef);
                task.execute();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPathsFiltered(aVoid);
        }
    }

    // 图片列表适配器
    private class PhotoGridAdapter extends BaseListAdapter<MediaModel> {

        PhotoGridAdapter(Context context, List<MediaModel> listData) {
            super(context, listData);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            if (convertView == null) {
                convertView =
                        getInflater()
                                .inflate(
                                        R.layout.meiyin_album_photo_grid_item,
                                        parent,
                                        false);
                holder = new GridItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }
            holder.media = (MediaModel) getItem(position);
            holder.bindMedia();
            return convertView;
        }
    }

    // 相册列表适配器
    private class BucketAdapter extends BaseListAdapter<BucketModel> {

        /**
         * While true, the next getView call, for whatever position, checks album 0 and simulates a
         * tap on it. The tap goes through onItemClick, which sets currentBucket, loads its media
         * and closes the list. selectPreviousBucket re-arms it when the old album has vanished.
         */
        private boolean firstLoad = true;

        BucketAdapter(Context context, List<BucketModel> listData) {
            super(context, listData);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BucketItemHolder holder;
            if (convertView == null) {
                convertView =
                        getInflater()
                                .inflate(
                                        R.layout.meiyin_album_bucket_list_item,
                                        parent,
                                        false);
                holder = new BucketItemHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BucketItemHolder) convertView.getTag();
            }
            // Flipped to false before performItemClick so that any getView triggered during the
            // simulated click does not select again.
            if (firstLoad) {
                firstLoad = false;

                ((BucketModel) getItem(0)).setChecked(true);
                bucketListView.performItemClick(convertView, 0, getItemId(0));
            }
            holder.bucket = (BucketModel) getItem(position);
            holder.bindBucket(holder.bucket);
            return convertView;
        }
    }

    // 拍照回调接口
    private static class PickResultCallback
            implements MeiYinBaseActivity.ResultCallback {

        private final WeakReference<MeiYinBaseAlbumActivity> activityRef;

        PickResultCallback(MeiYinBaseAlbumActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onResult(String path) {
            MeiYinBaseAlbumActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isPickIntercepted(path)) return;
            Intent result = new Intent();
            result.putExtra("image_path", path);

            activity.setResult(RESULT_OK, result);
            activity.finish();
        }
    }

    // 监听照片增删变化回调
    private static class MediaChangeObserver extends ContentObserver {

        private final WeakReference<MeiYinBaseAlbumActivity> activityRef;

        private MediaChangeObserver(MeiYinBaseAlbumActivity activity) {
            super(new Handler(Looper.getMainLooper()));
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (debugEnabled) {
                Logger.debug(
                        "AlbumActivity",
                        "onChange() called with: selfChange = ["
                                + selfChange
                                + "], uri = ["
                                + uri
                                + "]");
            }

            MeiYinBaseAlbumActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // 500ms 内的连续图库变化通知只处理一次
            if (System.currentTimeMillis() - activity.lastChangeTime > 500) {
                activity.lastChangeTime = System.currentTimeMillis();
                if (debugEnabled) {
                    Logger.debug("AlbumActivity", "照片数据库有变化");
                }
                activity.requestStoragePermission(
                        () -> {
                            MediaFilterTask task =
                                    new MediaFilterTask(activityRef);
                            task.execute();
                        },
                        activity::showPermissionDenied);
            }
        }
    }

    // 背景模糊任务
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class BlurBackgroundTask extends AsyncTask<Void, Void, Drawable> {

        private Bitmap bitmap = null;

        BlurBackgroundTask() {}

        @Override
        protected void onPreExecute() {
            // The old cache is destroyed first so the snapshot reflects the grid as it looks now,
            // not an earlier frame.
            photoGrid.destroyDrawingCache();
            photoGrid.setDrawingCacheEnabled(true);
            photoGrid.buildDrawingCache();
            bitmap = photoGrid.getDrawingCache();
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return blurInBackground(params);
        }

        protected Drawable blurInBackground(Void... params) {
            long duration = System.currentTimeMillis();
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }

            if (isFinishing()) {
                return null;
            }

            try {
                // Downscaling to a third, e.g. 1080 by 1920 to 360 by 640, cuts the blur cost. The
                // later stretch to the background size also widens the blur.
                bitmap =
                        Bitmap.createScaledBitmap(
                                bitmap, bitmap.getWidth() / 3, bitmap.getHeight() / 3, false);
                if (renderScript == null || blurScript == null) {
                    // Both objects are created once and reused by later blurs; onDestroy releases
                    // them.
                    renderScript = RenderScript.create(MeiYinBaseAlbumActivity.this);
                    blurScript =
                            ScriptIntrinsicBlur.create(
                                    renderScript, Element.U8_4(renderScript));
                }
                Bitmap dstBitmap = Bitmap.createBitmap(bitmap);
                Allocation inAlloc = Allocation.createFromBitmap(renderScript, bitmap);
                Allocation outAlloc = Allocation.createFromBitmap(renderScript, dstBitmap);
                // 25 is the largest radius ScriptIntrinsicBlur accepts.
                blurScript.setRadius(25F);
                blurScript.setInput(inAlloc);
                blurScript.forEach(outAlloc);
                outAlloc.copyTo(dstBitmap);
                // Allocations are destroyed right after copying back so native memory is not held
                // between blurs.
                inAlloc.destroy();
                outAlloc.destroy();

                bitmap = dstBitmap;
                if (debugEnabled) {
                    Logger.debug(
                            "AlbumActivity",
                            "blur time = " + (System.currentTimeMillis() - duration) + "ms");
                }
                return new BitmapDrawable(getResources(), dstBitmap);
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            showBlurredBackground(drawable);
        }

        /**
         * Skipped if the list was closed before the blur finished. The view is made visible when
         * the fade-in starts, and the close path in toggleBucketList fades it out and hides it
         * again.
         */
        protected void showBlurredBackground(Drawable drawable) {
            if (drawable == null || !bucketListOpen) {
                return;
            }
            bucketBackground.setBackgroundDrawable(drawable);
            bucketBackground
                    .animate()
                    .alpha(1)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    bucketBackground.setVisibility(View.VISIBLE);
                                }
                            })
                    .start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_album_activity);

        findViews();

        replaceSinglePhoto =
                getIntent()
                        .getBooleanExtra("replace_single_photo", false);
        if (!replaceSinglePhoto) {
            MeituDiy.getSelection().clear();
        }
        replaceIndex = getIntent().getIntExtra("replace_photo_index", 0);
        showCamera = getIntent().getBooleanExtra("show_camera", true);
        requestStoragePermission(this::initLayout, this::showPermissionDenied);
        mediaObserver = new MeiYinBaseAlbumActivity.MediaChangeObserver(this);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    /**
     * Runs only once storage permission is granted. Screen size comes first because face checks
     * use it, and reading extras then starts album loading.
     */
    protected void initLayout() {
        updateScreenSize();
        readIntentExtras();
    }

    /**
     * Both buttons finish the screen and the dialog cannot be cancelled, so without permission the
     * user must either leave or go to the app's settings page.
     */
    private void showPermissionDenied() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_preview_lack_permission_title)
                .setMessage(R.string.meiyin_preview_lack_permission_describe)
                .setNegativeButton(R.string.meiyin_cancel, (dialog, which) -> finish())
                .setPositiveButton(R.string.meiyin_preview_going_setting, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    finish();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onResume() {
        super.onResume();
        activityResumed = true;

        if (multiSelect) {
            updateSelectionBadge();
            if (!userComment) {
                updatePriceText();
            }
        }

        if (photoAdapter != null
                && !userComment
                && goodsInfo != null
                && (needRefreshSelection || goodsInfo.getType() == GoodsInfo.Type.CALENDAR)) {
            refreshGridItems();
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            ToastHelper.getInstance()
                   .show(R.string.meiyin_album_external_storage_unmounted);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.meiyin_album, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.meiyin_menu_album_open_camera)
            .setVisible(!multiSelect && !replaceSinglePhoto && showCamera);
        menu.findItem(R.id.meiyin_menu_album_select_all)
            .setVisible(multiSelect && MeituDiy.PhotoSelection.showSelectAll);
        return !bucketListOpen && super.onPrepareOptionsMenu(menu);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.meiyin_menu_album_select_all) {
            boolean result = false;
            if (mediaList == null) {
                return result;
            }

            for (MediaModel item1 : mediaList) {
                Uri uri = item1.getUri();
                boolean exists =
                        MeituDiy.getSelection().indexOf(item1.getPath()) >= 0;
                // canAddMore is re-evaluated for every photo because the selection grows inside
                // this loop.
                boolean check =
                        MeituDiy.getSelection().canAddMore();
                if (!exists && check) {
                    if (!item1.getChecked()) {
                        int[] size = BitmapUtils.getImageSize(item1.getPath());
                        PhotoItem item2 = null;
                        if (goodsInfo == null) {
                            item2 = new PhotoItem(item1.getPath(), uri, false);
                        } else {
                            // The rotate flag compares the photo's dimensions with the goods
                            // type's ordinal, as selectMedia does for non-calendar goods.
                            item2 =
                                    new PhotoItem(
                                            item1.getPath(),
                                            uri,
                                            BitmapUtils.needRotate(
                                                    size[0],
                                                    size[1],
                                                    goodsInfo.getType().ordinal()));
                        }
                        MeituDiy.getSelection().add(item2);
                        if (debugEnabled) {
                            Logger.debug("AlbumActivity", "onItemClick uri:" + uri);
                        }
                    }
                } else if (!exists) { // 数量达到上限，则弹出Tips
                    String tip1 =
                            getResources()
                                    .getString(
                                            userComment
                                                    ? R.string.meiyin_album_max_number_when_user_comment
                                                    : R.string.meiyin_preview_max_number_tip,
                                            MeituDiy.getSelection().getMaxCount());
                    ToastHelper.getInstance().show(tip1);
                    break;
                }
            }

            if (!userComment) {
                updatePriceText();
            }
            updateSelectionBadge();
            refreshGridItems();
            return true;
        } else if (item.getItemId() == R.id.meiyin_menu_album_open_camera) {
            // The base activity runs the camera; the callback holds this screen weakly and returns
            // the captured path.
            requestCamera(new MeiYinBaseAlbumActivity.PickResultCallback(this));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == toolbar) {
            toggleBucketList(bucketListView.getTranslationY() != 0);

        } else if (v == completeButton) { // 完成按钮
            if (!MeituDiy.getSelection().isEmpty()) {

                if (!userComment) {

                    int count = MeituDiy.getSelection().getTotalCount();
                    if (goodsInfo.getType() == GoodsInfo.Type.CALENDAR) {
                        // Example: a calendar with 12 pages and 9 photos selected gives a shortage
                        // of 3, so the toast asks for 3 more and the preview is not opened.
                        int shortage =
                                skuBean.pageCustomDetailList.pages.size()
                                        - MeituDiy.getSelection().size();
                        if (shortage > 0) {
                            ToastHelper.getInstance()
                                   .show(
                                           getString(
                                                   R.string.meiyin_album_need_select_photo_2,
                                                   shortage));
                        } else {
                            MeiYinCalendarPreviewActivity.start(
                                    this, goodsInfo, skuBean);
                            // Blocks grid taps until onResume runs, so taps that land while the
                            // preview is starting are ignored.
                            activityResumed = false;
                        }

                    } else {

                        // 原价提示
                        if (promotionCalculator.getFreeCount() != 0
                                && MeituDiy.getSelection().canAddMore()
                                && count < promotionCalculator.getFreeCount()) { // 选中数量小于原价数量
                            // Warns when fewer photos are chosen than the promotion's free count
                            // and more could still be added. For example, a free count of 10 with
                            // 7 chosen shows 3 remaining. Confirming proceeds to preview anyway.
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.meiyin_album_less_than_free_count)
                                    .setMessage(
                                            getResources()
                                                    .getString(
                                                            R.string
                                                                    .meiyin_album_residue_free_count,
                                                            promotionCalculator.getFreeCount()
                                                                    - count))
                                    .setNegativeButton(R.string.meiyin_cancel, null)
                                    .setPositiveButton(
                                            R.string.meiyin_album_continue_confirm,
                                            (dialog, which) -> {
                                                goToPreview();
                                            })
                                    .create()
                                    .show();
                        } else {
                            goToPreview();
                        }
                    }
                } else {
                    List<PhotoItem> mPhotolist =
                            MeituDiy.getSelection().getPhotos();
                    // The comment-mode upload is handed to the base upload flow, which ends in
                    // uploadImages below.
                    upload(mPhotolist, 5); // 用户评论
                }
            } else {

                // Checked in order: no albums at all, then comment mode, then calendar, then the
                // generic message.
                int message;
                if (bucketList.size() == 0) {
                    message = R.string.meiyin_album_empty;
                } else if (userComment) {
                    message = R.string.meiyin_album_not_select_any_photo_when_user_comment;
                } else if (goodsInfo != null
                        && goodsInfo.getType() == GoodsInfo.Type.CALENDAR) {
                    message = R.string.meiyin_album_not_select_any_photo_1;
                } else {
                    message = R.string.meiyin_album_not_select_any_photo_0;
                }
                ToastHelper.getInstance().show(message);
            }
        }
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        if (parent == bucketListView) { // 相册列表
            BucketModel bucket = bucketList.get(position);
            if (currentBucket == bucket) {
                toggleBucketList(false);
                return;
            }

            if (currentBucket != null) {
                currentBucket.setChecked(false);
                // Must run while currentBucket still points at the old album, because
                // refreshBucketItems finds the row to redraw by identity with currentBucket.
                refreshBucketItems();
            }

            currentBucket = bucket;
            currentBucket.setChecked(true);
            refreshBucketItems();
            titleText.setText(currentBucket.getPath());

            MediaLoadTask task =
                    new MediaLoadTask(new WeakReference<>(this));
            task.execute();
            toggleBucketList(false);

        } else if (parent == photoGrid) {
            if (!activityResumed) {
                return;
            }

            if (mediaList.get(position).getChecked()) {
                ToastHelper.getInstance().show(R.string.meiyin_album_corrupted_image);
                return;
            }

            GridItemHolder holder = (GridItemHolder) view.getTag();
            if (replaceSinglePhoto && holder.disableView.getVisibility() == View.VISIBLE) {
                return;
            }

            boolean ok = selectMedia(mediaList.get(position));
            if (!replaceSinglePhoto) {
                // A newly added photo is last in the selection, so size − 1 is its order number.
                // Replace mode is skipped because selectMedia has already finished the screen.
                holder.updateState(ok, true, MeituDiy.getSelection().size() - 1);
            }
        }
    }

    @Override
    public void uploadImages(List<PhotoItem> items) {
        List<ImageUrlBean> result =
                new ArrayList<>();
        for (PhotoItem item : items) {
            result.add(new ImageUrlBean(item.getUploadUrl()));
        }

        String json = new Gson().toJson(result);
        if (debugEnabled) {
            Logger.debug("AlbumActivity:upload", "urls:" + json);
        }

        Intent intent = new Intent();
        intent.putExtra("image_path", json);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getUploadMode() {
        return MeituDiy.getSelection().size() != 1 ? 2 : 1;
    }

    @Override
    public void onBackPressed() {
        if (bucketListView.getTranslationY() != bucketHiddenOffset) {
            toggleBucketList(false);
        } else {
            FragmentManager fm = getFragmentManager();
            if (fm.getBackStackEntryCount() == 1) {
                fm.popBackStack();
            } else {
                if (replaceSinglePhoto || MeituDiy.getSelection().isEmpty()) {
                    finish();
                    if (multiSelect) {
                        FileUtils.deleteFile(FileUtils.TEMP_DIR);
                    }
                } else {
                    // 提示用户未完成操作
                    int negativeButton =
                            userComment
                                    ? R.string.meiyin_preview_continue_upload
                                    : R.string.meiyin_album_continue_print;
                    // The label held in negativeButton goes on the positive button, which only
                    // dismisses; the negative button is the one that really leaves.
                    final AlertDialog dialog =
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.meiyin_album_an_ethical_issue)
                                    .setMessage(R.string.meiyin_album_quit_affirm_describe)
                                    .setNegativeButton(
                                            R.string.meiyin_album_back_affirm,
                                            (dialog1, which) -> {
                                                finish();
                                                if (multiSelect) {
                                                    FileUtils.deleteFile(FileUtils.TEMP_DIR);
                                                }
                                            }
                                    )
                                    .setPositiveButton(negativeButton, null)
                                    .create();
                    dialog.show();
                }
            }
        }
    }

    public static String getImagePath(Intent data) {
        return data.getStringExtra("image_path");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getIntent().getBooleanExtra("extra_is_from_art", false)) {
            System.gc();
        }
        getContentResolver().unregisterContentObserver(mediaObserver);
        if (blurScript != null) {
            blurScript.destroy();
        }
        if (renderScript != null) {
            renderScript.destroy();
        }
    }

    /**
     * detectFaces returns true when at least one photo was newly checked. In that case the
     * checking dialog shows for 1.5 s before the preview opens, unless the user closed it in the
     * meantime. The delayed runnable is posted on completeButton.
     */
    private void goToPreview() {
        if (detectFaces()) {
            showFaceCheck(true);
            completeButton.postDelayed(
                    () -> {
                        if (skipPreview) {
                            skipPreview = false;
                            return;
                        }
                        showFaceCheck(false);
                        MeiYinPreviewActivity.start(MeiYinBaseAlbumActivity.this, goodsInfo);
                    },
                    1500);
        } else {
            MeiYinPreviewActivity.start(this, goodsInfo);
        }
    }

    // 人脸检测提示框
    private void showFaceCheck(boolean show) {
        if (show) {
            if (faceCheckDialog == null) {
                faceCheckDialog = new Dialog(this, R.style.MeiYin_Dialog);
                View brushContent = LayoutInflater.from(this).inflate(
                        R.layout.meiyin_album_checking_face_layout,
                        (ViewGroup) getWindow().getDecorView(),
                        false);
                faceBrushView =
                        brushContent.findViewById(R.id.meiyin_album_checking_face_brush_iv);
                ImageView processView =
                        (ImageView) brushContent.findViewById(R.id.meiyin_loading_dots_iv);
                brushContent
                        .findViewById(R.id.meiyin_album_checking_face_close_iv)
                        .setOnClickListener(v -> dismissFaceCheck());
                brushAnimation =
                        new TranslateAnimation(
                                0,
                                0,
                                getResources()
                                        .getInteger(
                                                R.integer.meiyin_brush_checking_translate_distance),
                                0);
                brushAnimation.setRepeatMode(Animation.REVERSE);
                brushAnimation.setFillAfter(true);
                brushAnimation.setDuration(
                        getResources()
                                .getInteger(R.integer.meiyin_brush_checking_duration_millis));
                brushAnimation.setRepeatCount(Integer.MAX_VALUE);
                AnimationDrawable loadingAnim = (AnimationDrawable) processView.getDrawable();
                loadingAnim.start();
                faceCheckDialog.setCanceledOnTouchOutside(false);
                // The back key goes through dismissFaceCheck so the pending preview is skipped.
                // Returning false lets the dialog handle the key as well.
                faceCheckDialog.setOnKeyListener(
                        (dialog, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dismissFaceCheck();
                            }
                            return false;
                        });
                faceCheckDialog.setContentView(
                        brushContent,
                        new ViewGroup.LayoutParams(
                                DeviceUtils.getScreenWidth(), DensityUtils.getScreenHeight()));
            }
            faceBrushView.startAnimation(brushAnimation);
            faceCheckDialog.show();

        } else {
            faceBrushView.clearAnimation();
            faceCheckDialog.dismiss();
        }
    }

    private void dismissFaceCheck() {
        skipPreview = true;
        showFaceCheck(false);
    }

    // 检查已选图片中的人脸是否超出页面边界，有待检查的图片时返回 true
    private boolean detectFaces() {
        if (goodsInfo == null) {
            return false;
        }
        int goodsType = goodsInfo.getType().ordinal();
        boolean checkFace = false;
        synchronized (MeituDiy.getSelection()) {
            for (PhotoItem item :
                    MeituDiy.getSelection().getPhotos()) {

                // -1 marks a photo not checked yet; finishFaceCheck below moves it out of that
                // state, so each photo is processed only once.
                if (item.getFaceCheckState() != -1) {
                    continue;
                }
                FaceDetector.Face[] faces = item.getFaces();
                int[] originalSize = BitmapUtils.getImageSize(item.getPath());
                PointF midPoint = new PointF();
                for (int j = 0; j < item.getFaceCount() && faces != null; j++) {
                    if (faces[j] == null) {
                        continue;
                    }

                    // A fresh copy per face, because imageSize is rescaled in place below and
                    // every face needs the original dimensions.
                    int[] imageSize = originalSize.clone();
                    Matrix matrix = new Matrix();
                    int[] pageSize =
                            BitmapUtils.fitPageSize(
                                    imageSize[0],
                                    imageSize[1],
                                    screenWidth,
                                    screenHeight,
                                    goodsType);
                    int pageWidth =
                            pageSize[0]
                                    * PhotoSizeUtils.getContentWidth(goodsType)
                                    / PhotoSizeUtils.getTotalWidth(goodsType);
                    int pageHeight =
                            pageSize[1]
                                    * PhotoSizeUtils.getContentHeight(goodsType)
                                    / PhotoSizeUtils.getTotalHeight(goodsType);
                    float pageScale, offsetX, offsetY;
                    boolean landscape = imageSize[0] > imageSize[1];
                    float pageMinEdge =
                            landscape
                                    ? PhotoSizeUtils.getContentHeight(goodsType)
                                    : PhotoSizeUtils.getContentWidth(goodsType);
                    float pageMaxEdge =
                            landscape
                                    ? PhotoSizeUtils.getContentWidth(goodsType)
                                    : PhotoSizeUtils.getContentHeight(goodsType);
                    // Example with an assumed content area of 1800 by 1200: a landscape 4000 by
                    // 3000 photo gives pageMinEdge 1200 and pageMaxEdge 1800. 4000 × 1800 > 3000 ×
                    // 1200, so zoomScale = 1800 / 3000 = 0.6, which is kept because it is below 1,
                    // and the image becomes 2400 by 1800.
                    float zoomScale =
                            imageSize[0] * pageMaxEdge > imageSize[1] * pageMinEdge
                                    ? pageMaxEdge / imageSize[1]
                                    : pageMinEdge / imageSize[0];

                    zoomScale = zoomScale > 1 ? 1 : zoomScale;
                    imageSize[0] = Math.round(imageSize[0] * zoomScale);
                    imageSize[1] = Math.round(imageSize[1] * zoomScale);
                    // Centers the zoomed image in the page. For example, an image of 2400 by 1800
                    // on a 600 by 400 page gives 2400 × 400 < 1800 × 600, so pageScale = 600 /
                    // 2400 = 0.25, offsetX = 0 and offsetY = (400 − 450) / 2 = −25.
                    if (imageSize[0] * pageHeight
                            > imageSize[1] * pageWidth) { // 缩放后高度占满
                        pageScale = pageHeight / (float) (imageSize[1]);
                        offsetX = (pageWidth - imageSize[0] * pageScale) * 0.5f;
                        offsetY = 0;
                    } else { // 缩放后宽度占满
                        pageScale = pageWidth / (float) (imageSize[0]);
                        offsetX = 0;
                        offsetY = (pageHeight - imageSize[1] * pageScale) * 0.5f;
                    }
                    matrix.setScale(pageScale, pageScale);
                    matrix.postTranslate(Math.round(offsetX), Math.round(offsetY));

                    // Faces were found on a reduced bitmap scaled by faceScale. Dividing by it
                    // returns to original pixels and multiplying by zoomScale reaches the zoomed
                    // image. Example: faceScale 0.25 and zoomScale 0.6 give 2.4, so a midpoint x
                    // of 500 maps to 1200.
                    float fixScale = zoomScale / item.getFaceScale();
                    faces[j].getMidPoint(midPoint);
                    // The rect runs from the origin to the midpoint, so after mapping its right
                    // and bottom edges are the midpoint's page coordinates, which faceRight and
                    // faceBottom recover.
                    RectF face =
                            new RectF(
                                    0, 0, midPoint.x * fixScale, midPoint.y * fixScale);
                    matrix.mapRect(face);
                    RectF img =
                            new RectF(0, 0, imageSize[0], imageSize[1]);
                    matrix.mapRect(img);

                    // img.width() / imageSize[0] equals pageScale, so this is the eye distance in
                    // page pixels.
                    float faceDistance =
                            faces[j].eyesDistance() * fixScale * img.width() / imageSize[0];

                    float faceRight = face.left + face.width();
                    float faceBottom = face.top + face.height();
                    boolean hasFace =
                            faceRight > pageWidth - faceDistance
                                    || faceRight < faceDistance
                                    || faceBottom > pageHeight - faceDistance * 1.8f
                                    || faceBottom < faceDistance * 1.8f;
                    if (hasFace) {
                        item.setFaceOutOfBounds(true);
                        break;
                    }
                }

                // Reached for every unchecked photo, including one whose faces array is still null
                // or empty, so such a photo is not checked again later.
                item.finishFaceCheck();
                checkFace = true;
            }
        }
        return checkFace;
    }

    /**
     * Subtracts fixed margins of 154 dp from the height and 35 dp from the width; the results
     * bound the page size used in detectFaces.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels - DeviceUtils.dip2px(154.0f);
        screenWidth = metrics.widthPixels - DeviceUtils.dip2px(35.0f);
    }

    // 判断图片裁剪到页面比例后的短边是否满足最小像素要求
    private boolean isPicConformed(int[] size) {
        if (goodsInfo == null) {
            return true;
        }
        int goodsType = goodsInfo.getType().ordinal();
        if (BitmapUtils.isLandscape(size[0], size[1])) {
            if (size[0] * PhotoSizeUtils.getContentWidth(goodsType)
                    > size[1] * PhotoSizeUtils.getContentHeight(goodsType)) {
                if (debugEnabled) {
                    Logger.debug("AlbumActivity:check", "height-->" + size[1]);
                }
                return size[1] >= minShortSide;
            }
            int height =
                    size[0]
                            * PhotoSizeUtils.getContentWidth(goodsType)
                            / PhotoSizeUtils.getContentHeight(goodsType);
            if (debugEnabled) {
                Logger.debug("AlbumActivity:check", "height-->" + height);
            }
            return height >= minShortSide;
        }
        if (size[1] * PhotoSizeUtils.getContentWidth(goodsType)
                > size[0] * PhotoSizeUtils.getContentHeight(goodsType)) {
            if (debugEnabled) {
                Logger.debug("AlbumActivity:check", "width-->" + size[0]);
            }
            return size[0] >= minShortSide;
        }
        int width =
                size[1]
                        * PhotoSizeUtils.getContentWidth(goodsType)
                        / PhotoSizeUtils.getContentHeight(goodsType);
        if (debugEnabled) {
            Logger.debug("AlbumActivity:check", "width-->" + width);
        }
        return width >= minShortSide;
    }

    // 刷新当前相册在相册列表中的选中状态
    private void refreshBucketItems() {
        int visibleChildCount = bucketListView.getChildCount();
        for (int i = 0; i < visibleChildCount; i++) {
            BucketItemHolder holder = (BucketItemHolder) bucketListView.getChildAt(i).getTag();
            if (holder != null && holder.bucket == currentBucket) {
                holder.updateCheckedState();
                break;
            }
        }
    }

    /**
     * Finds the views, sets up the toolbar and wires both click and item listeners to this
     * activity. The album list starts parked at bucketHiddenOffset. Both adapters are bound to the
     * shared lists that the load tasks refill.
     */
    private void findViews() {
        completeBar = findViewById(R.id.meiyin_rl_complete);
        titleText = (TextView) findViewById(R.id.meiyin_album_title_tv);
        expandIcon = (ImageView) findViewById(R.id.meiyin_album_expand_iv);
        totalMoneyText = (TextView) findViewById(R.id.meiyin_tv_all_money);
        bucketBackground = findViewById(R.id.meiyin_album_bucket_bg_iv);
        promotionTipText = (TextView) findViewById(R.id.meiyin_tv_promotion_tip);
        totalCountText = (TextView) findViewById(R.id.meiyin_tv_all_number);
        remainCountText = (TextView) findViewById(R.id.meiyin_album_remain_tv);
        completeButton = (LinearLayout) findViewById(R.id.meiyin_ll_complete_btn);
        bucketListView = (ListView) findViewById(R.id.meiyin_album_bucket_lv);
        photoGrid = (GridView) findViewById(R.id.meiyin_album_image_gv);
        emptyStub = (ViewStub) findViewById(R.id.meiyin_album_empty_lyt);
        setupToolbar(R.id.meiyin_album_tool_bar, null);
        toolbar.setOnClickListener(this);
        bucketBackground.setOnClickListener(this);
        bucketListView.setTranslationY(bucketHiddenOffset);
        bucketAdapter = new BucketAdapter(this, bucketList);
        bucketListView.setAdapter(bucketAdapter);
        bucketListView.setOnItemClickListener(this);
        photoAdapter = new PhotoGridAdapter(this, mediaList);
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(this);
    }

    /**
     * Decodes the mode and its limits, sets the selection's bounds, and configures the bottom bar.
     * It ends by starting BucketLoadTask. Missing extras, or missing goods or calendar data in
     * their modes, finish the screen before any loading starts.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            multiSelect =
                    extras.getBoolean("is_multi_select", false);
            if (multiSelect) {
                userComment =
                        extras.getBoolean("is_user_comment", false);
                if (!userComment) {
                    goodsInfo = extras.getParcelable("goods_info_bean");
                    if (goodsInfo == null) {
                        finish();
                        return;
                    }
                    if (goodsInfo.getType() == GoodsInfo.Type.CALENDAR) {
                        skuBean = extras.getParcelable("calendar_sku_bean");
                        if (skuBean == null) {
                            finish();
                            return;
                        }

                        String pageSize =
                                skuBean.customDetailData != null
                                        ? skuBean.customDetailData.pixelSize
                                        : null;
                        // pixelSize is read as "short,long". For example, "1800,1200" gives 1800
                        // and 1200; an empty value gives 1500 for both.
                        int singleMinShort =
                                TextUtils.isEmpty(pageSize) ? 1500 : IntParser.parseInt(pageSize.split(",")[0]);
                        int singleMinLong =
                                TextUtils.isEmpty(pageSize) ? 1500 : IntParser.parseInt(pageSize.split(",")[1]);
                        // The smaller side times the goods' percent, e.g. min(1800, 1200) = 1200
                        // at 80 gives 960, with integer truncation. Both minimums get that value,
                        // so orientation does not matter for calendars.
                        minShortSide =
                                (singleMinShort < singleMinLong
                                                ? singleMinShort
                                                : singleMinLong)
                                        * goodsInfo.minPixelPercent
                                        / 100;
                        minLongSide = minShortSide;
                    } else {
                        minShortSide = goodsInfo.getShortSide();
                        minLongSide = goodsInfo.getLongSide();
                    }
                    unitPrice = goodsInfo.getUnitPrice();
                    amountLimit = goodsInfo.getMaxPicAmount();
                    skuLimit = goodsInfo.getMinPicAmount();

                } else {
                    // Comment mode uses a fixed 300-pixel minimum and a count defaulting to 8 when
                    // the extra is absent.
                    minShortSide = 300;
                    minLongSide = 300;
                    amountLimit =
                            extras.getInt("amount_when_user_comment", 8);
                }
            } else {
                minShortSide = extras.getInt("pic_short");
                minLongSide = extras.getInt("pic_long");
                if (extras.getBoolean("is_full_screen", false)) {
                    getWindow()
                            .setFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            if (multiSelect) {
                // 未指定上限时默认最多 300 张
                MeituDiy.getSelection()
                            .setMaxCount(amountLimit > 0 ? amountLimit : 300);
                MeituDiy.getSelection().setMinCount(skuLimit > 0 ? skuLimit : 0);
                if (userComment) {
                    promotionTipText.setVisibility(View.INVISIBLE);
                    totalMoneyText.setVisibility(View.INVISIBLE);
                } else {
                    if (goodsInfo.getType() == GoodsInfo.Type.CALENDAR) {
                        remainCountText.setVisibility(View.VISIBLE);
                        promotionTipText.setVisibility(View.INVISIBLE);
                    } else {
                        promotionCalculator = new PromotionCalculator(goodsInfo);
                        updatePriceText();
                        promotionTipText.setVisibility(View.VISIBLE);
                        totalMoneyText.setVisibility(View.VISIBLE);
                    }
                }
                updateSelectionBadge();
                completeButton.setOnClickListener(this);
                completeBar.setVisibility(View.VISIBLE);
            } else {
                completeBar.setVisibility(View.INVISIBLE);
            }
            invalidateOptionsMenu();
            // Overrides the visibility set above: the bar ends VISIBLE in multi-select and GONE in
            // single select.
            completeBar.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
            new MeiYinBaseAlbumActivity.BucketLoadTask(new WeakReference<>(this)).execute();
        } else {
            finish();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void refreshGridItems() { // 通知图片列表更新选中状态
        if (photoGrid == null) {
            return;
        }
        int visibleChildCount = photoGrid.getChildCount();
        for (int i = 0; i < visibleChildCount; i++) {
            Object objectTag = photoGrid.getChildAt(i).getTag();
            if (objectTag != null) {
                ((GridItemHolder) objectTag).bindMedia();
            }
        }
        needRefreshSelection = false;
    }

    /**
     * Opening with no albums only shows a toast. The blurred backdrop needs API 17 or higher;
     * older devices just slide the list. The list and arrow animate on every call, but the toolbar
     * is faded only when the open state actually changes.
     */
    private void toggleBucketList(boolean open) {
        if (open && bucketList.size() == 0) {
            ToastHelper.getInstance().show(R.string.meiyin_album_empty);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (open) {
                // bucketListOpen is set further down in this same call, before the task can
                // deliver its result, so showBlurredBackground sees the list as open.
                BlurBackgroundTask task = new BlurBackgroundTask();
                task.execute();
            } else {
                bucketBackground
                        .animate()
                        .alpha(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        bucketBackground.setVisibility(View.GONE);
                                    }
                                })
                        .start();
            }
        }
        bucketListView
                .animate()
                .translationY(open ? 0 : bucketHiddenOffset)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();
        expandIcon
                .animate()
                .rotationX(open ? -180 : 0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(300)
                .start();
        if (bucketListOpen == open) {
            return;
        } else {
            bucketListOpen = open;
        }

        updateToolbarState(!bucketListOpen);
    }

    /**
     * Finds the toolbar's menu and navigation views by child position, falling back to private
     * fields through reflection, and caches them. Disabling fades both out over 400 ms;
     * re-invalidating the menu then runs onPrepareOptionsMenu, which hides items while the list is
     * open. Enabling restores them. Without a found nav button, the action bar's up arrow is
     * toggled instead.
     */
    private void updateToolbarState(boolean enable) {
        // 通过子视图位置或反射获取菜单视图
        if (menuView == null) {
            try {
                menuView = (ActionMenuView) toolbar.getChildAt(2);
            } catch (Exception e) {
                try {
                    Field field = toolbar.getClass().getDeclaredField("mMenuView");
                    field.setAccessible(true);
                    menuView = (ActionMenuView) field.get(toolbar);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

        if (menuView == null) {
            invalidateOptionsMenu();
        } else {
            if (enable) {
                menuView.setAlpha(1);
                invalidateOptionsMenu();
            } else {
                // invalidateOptionsMenu runs only after the fade, so the items stay in place while
                // they fade instead of vanishing at once.
                ObjectAnimator animator =
                        ObjectAnimator.ofFloat(menuView, "alpha", 1, 0).setDuration(400);
                animator.addListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                invalidateOptionsMenu();
                            }
                        });
                animator.start();
            }
        }

        // 通过子视图位置或反射获取导航按钮
        if (navButton == null) {
            try {
                navButton = (ImageButton) toolbar.getChildAt(0);
            } catch (Exception e) {
                try {
                    Field field = toolbar.getClass().getDeclaredField("mNavButtonView");
                    field.setAccessible(true);
                    navButton = (ImageButton) field.get(toolbar);
                } catch (Exception ex) {
                    // ignore
                }
            }
        }

        if (navButton == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enable);
            }
        } else {
            if (enable) {
                navButton.setAlpha(1);
                navButton.setEnabled(true);
            } else {
                ObjectAnimator.ofFloat(navButton, "alpha", 1, 0).setDuration(400).start();
                navButton.setEnabled(false);
            }
        }
    }

    /**
     * In multi-select, a tap on an unselected photo adds it if the page cap, count cap and, in
     * comment mode, size limits allow; a tap on a selected photo removes it. In single select it
     * returns the path and finishes, unless isPickAllowed says otherwise. The result is true only
     * when a multi-select tap left the photo newly selected.
     */
    public boolean selectMedia(MediaModel mediaModel) {

        Uri uri = mediaModel.getUri();
        String path = mediaModel.getPath();
        boolean exists =
                MeituDiy.getSelection().indexOf(path) >= 0;
        boolean check =
                MeituDiy.getSelection().canAddMore();
        boolean isValidPic = BitmapUtils.meetsMinSize(path, minShortSide, minLongSide);
        if (multiSelect) {
            if (!exists) {
                if (!userComment && goodsInfo.getType() == GoodsInfo.Type.CALENDAR) {
                    // Calendars cap the selection at the page count instead of canAddMore; e.g.
                    // with 12 pages a 13th tap shows the toast and adds nothing.
                    int max = skuBean.pageCustomDetailList.pages.size();
                    if (MeituDiy.getSelection().size() >= max) {
                        ToastHelper.getInstance()
                               .show(
                                       getString(
                                               R.string.meiyin_album_max_number_if_calendar,
                                               max));
                        return false;
                    }
                } else if (!check) {
                    String tip1 =
                            getResources()
                                    .getString(
                                            userComment
                                                    ? R.string.meiyin_album_max_number_when_user_comment
                                                    : R.string.meiyin_preview_max_number_tip,
                                            MeituDiy.getSelection().getMaxCount());
                    ToastHelper.getInstance().show(tip1);
                    return false;
                }

                PhotoItem item = null;
                if (userComment) { // 最大只能是5000*5000且不超过8M
                    if (!isValidPic) {
                        ToastHelper.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
                        return false;
                    }
                    if (!BitmapUtils.withinMaxSize(path, 5000, 5000)
                            || !BitmapUtils.withinFileSize(path, 8 * 1024 * 1024 /*8M*/)) {
                        ToastHelper.getInstance().show(R.string.meiyin_album_ui_pixel_conform_max_fail);
                        return false;
                    }
                    item = new PhotoItem(path, uri, false);
                } else {
                    // In goods modes an undersized photo is still added. The toast warns and the
                    // item is flagged low quality for later screens.
                    if (!isValidPic) {
                        ToastHelper.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
                    }
                    int[] size = BitmapUtils.getImageSize(path);
                    if (goodsInfo.getType() == GoodsInfo.Type.CALENDAR) { // 日历
                        item = new PhotoItem(path, uri, false);
                        item.setLowQuality(!isValidPic);
                    } else {
                        item =
                                new PhotoItem(
                                        path,
                                        uri,
                                        BitmapUtils.needRotate(
                                                size[0],
                                                size[1],
                                                goodsInfo.getType().ordinal()));

                        // Non-calendar goods judge quality by the cropped short side in
                        // isPicConformed. Face detection starts asynchronously through onFindFace
                        // so detectFaces has data later.
                        item.setLowQuality(!isPicConformed(size));
                        EventBus.getDefault()
                                .post(new FaceDetectEvent(item));
                    }
                }

                MeituDiy.getSelection().add(item);

                if (debugEnabled) {
                    Logger.debug("AlbumActivity", "onItemClick uri:" + uri);
                }

            } else { // 取消图片被选中的选取状态
                MeituDiy.getSelection().remove(path);
            }
            if (!userComment) {
                updatePriceText();
            }

            updateSelectionBadge();

        } else { // 单选结束此界面
            if (!isValidPic) {
                ToastHelper.getInstance().show(R.string.meiyin_album_add_min_size);
            }
            // The base hook returns false, so the path is returned. A subclass returning true
            // keeps the screen open without setting a result.
            if (!isPickAllowed(path)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("image_path", path);
                setResult(RESULT_OK, resultIntent);

                // Replacing with a photo already in the selection returns RESULT_CANCELED.
                // Otherwise the entry is swapped in place, e.g. replaceIndex 2 in [a, b, c, d]
                // picking e gives [a, b, e, d].
                if (replaceSinglePhoto) {
                    if (exists) {
                        setResult(RESULT_CANCELED, resultIntent);
                    } else {
                        PhotoItem item = new PhotoItem(path, uri, false);
                        item.setLowQuality(!isValidPic);
                        MeituDiy.getSelection().getPhotos().remove(replaceIndex);
                        MeituDiy.getSelection().getPhotos().add(replaceIndex, item);
                    }
                }

                finish();
            }
        }
        // Non-short-circuit ANDs of three booleans. A removal gives false because exists is true,
        // and any single-select tap gives false.
        return !exists & check & multiSelect;
    }

    /**
     * Applies at most one promotion, then at most one coupon on the remaining paid count. It shows
     * the resulting price and a tip with the number of discounted photos. Example: unit price 2.5,
     * 10 photos and a per-count promotion of 2 give 8 paid at 20.0. A 5.0 amount coupon then gives
     * 15.0 and 6 paid, so the tip shows 4.
     */
    public void updatePriceText() {
        if (goodsInfo.getType() == GoodsInfo.Type.CALENDAR) {
            return;
        }

        int count = MeituDiy.getSelection().getTotalCount();
        if (unitPrice <= 0) {
            unitPrice = 0;
        }

        PromotionBean promotionBean = promotionCalculator.findPromotion(count);
        int payCount; // 需付费张数
        // -1 marks "no discount applied yet"; if neither a promotion nor a known coupon type sets
        // a price, it is replaced below by the plain count times unit price.
        float price; // 总价，-1 表示尚未计算
        int discountCount = 0; // 优惠张数
        if (promotionBean != null) {
            if ("zhang".equals(promotionBean.denominationType)) { // 按张数满减
                payCount = count - (int) (promotionBean.denomination);
                if (payCount > 0) {
                    price = payCount * unitPrice;
                } else {
                    price = 0;
                }
                discountCount += promotionBean.denomination;
            } else { // 按金额满减
                float total = count * unitPrice;
                price = total - promotionBean.denomination > 0
                        ? total - promotionBean.denomination
                        : 0;
                // Converts the money discount into whole photos, e.g. a discount of 6.0 at unit
                // price 2.5 counts as 2.
                payCount = count - (int) (promotionBean.denomination / unitPrice);
                discountCount += (int) (promotionBean.denomination / unitPrice);
            }
        } else {
            payCount = count;
            price = -1;
        }

        Coupon coupon = promotionCalculator.findCoupon(payCount);
        if (coupon != null) {
            switch (coupon.discountType) {
                case 1:
                case 11:
                case 21:
                    { // 金额券
                        // The paid count is recomputed from the discounted price, e.g. 15.0 / 2.5
                        // gives 6, so the discounted count is everything else: 10 − 6 = 4.
                        float total = payCount * unitPrice;
                        if (total - IntParser.parseFloat(coupon.discountValue) > 0) {
                            price = total - IntParser.parseFloat(coupon.discountValue);
                        } else {
                            price = 0;
                        }
                        // 加上极小值避免浮点误差导致张数少算
                        payCount = (int) ((0.00001f + price) / unitPrice);
                        discountCount = count - payCount;
                        break;
                    }
                case 2:
                case 12:
                case 22:
                    // 张数券
                    payCount = (int) (payCount - IntParser.parseFloat(coupon.discountValue));
                    if (payCount > 0) {
                        price = payCount * unitPrice;
                    } else {
                        price = 0;
                    }
                    discountCount = (int) (discountCount + IntParser.parseFloat(coupon.discountValue));
                    break;
                default:
                    break;
            }
        }

        if (price == -1) {
            if (payCount > 0) {
                price = payCount * unitPrice;
            } else {
                price = 0;
            }
            promotionTipText.setText(null);
        } else if (count <= discountCount) {
            if (count > 0) {
                promotionTipText.setText(
                        getResources()
                                .getString(R.string.meiyin_album_coupon_count, count));
            } else {
                promotionTipText.setText(null);
            }
        } else if (discountCount > 0) {
            promotionTipText.setText(
                    getResources()
                            .getString(
                                    R.string.meiyin_album_coupon_count,
                                    discountCount));
        }

        // The formatted price is cut to at most six characters, e.g. "1234.56" becomes "1234.5".
        String priceText = priceFormat.format(price);
        if (priceText.length() > 6) {
            priceText = priceText.substring(0, 6);
        }
        totalMoneyText.setText(
                getString(R.string.meiyin_album_all_money_tv, priceText));
        totalMoneyText.setVisibility(userComment ? View.INVISIBLE : View.VISIBLE);
    }

    // 删除图片后刷新 图库选中状态
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onRemovePhoto(PreviewRefreshEvent event) {
        EventBus.getDefault().removeStickyEvent(PreviewRefreshEvent.class);
        needRefreshSelection = true;
    }

    // 用于进入相册计算人脸信息
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindFace(FaceDetectEvent event) {
        PhotoItem item = event.getPhoto();
        int[] size = BitmapUtils.getImageSize(item.getPath());

        Bitmap faceBitmap = BitmapUtils.decodeBitmap(item.getPath(), 1000, 1000, true);
        if (faceBitmap == null) {
            return;
        } else {
            // FaceDetector requires an even bitmap width, so one column is cropped off an
            // odd-width bitmap.
            if (faceBitmap.getWidth() % 2 != 0) {
                faceBitmap =
                        Bitmap.createBitmap(
                                faceBitmap,
                                0,
                                0,
                                faceBitmap.getWidth() - 1,
                                faceBitmap.getHeight());
            }
        }

        long time = System.currentTimeMillis();
        final int maxCount = 100;
        final FaceDetector.Face[] faces = new FaceDetector.Face[maxCount];
        FaceDetector detector =
                new FaceDetector(faceBitmap.getWidth(), faceBitmap.getHeight(), maxCount);
        int amount = detector.findFaces(faceBitmap, faces);
        PointF midPoint = new PointF();

        for (int i = 0; i < amount; i++) {

            float faceSize = faces[i].eyesDistance();
            faces[i].getMidPoint(midPoint);
            // Same margins as detectFaces: a face closer than one eye distance to either side, or
            // 1.8 eye distances to the top or bottom, is discarded.
            boolean illegal =
                    midPoint.x < faceSize
                            || midPoint.y < faceSize * 1.8f
                            || faceBitmap.getWidth() - midPoint.x < faceSize
                            || faceBitmap.getHeight() - midPoint.y < faceSize * 1.8f;

            if (illegal) {
                faces[i] = null;
            }
            float symbolScale = faceBitmap.getWidth() * 1.0f / size[0];
            float realFaceSize = faceSize / symbolScale;
            // Estimates the face area as two eye distances wide by 3.6 tall, in original pixels,
            // relative to the whole image. For example, on a 4000 by 3000 image, faces with an eye
            // distance below about 86.6 pixels fall under 0.0045 and are discarded.
            float scale = (realFaceSize * realFaceSize * 4 * 1.8f) / (size[0] * size[1]);

            if (scale < 0.0045) {
                faces[i] = null;
            }
            if (debugEnabled && faces[i] != null) {
                Logger.debug(
                        "jdoe_image_face",
                        "[AlbumActivity]  第"
                                + i
                                + "张脸坐标： x："
                                + midPoint.x / (faceBitmap.getWidth() * 1.0f / size[0])
                                + " y:"
                                + midPoint.y / (faceBitmap.getWidth() * 1.0f / size[0])
                                + " eyesDistance:"
                                + realFaceSize);
            }
        }

        item.setFaces(faces);
        // The count includes discarded faces, which stay as null entries; detectFaces skips the
        // nulls.
        item.setFaceCount(amount);

        // Ratio of the reduced bitmap's width to the original's, e.g. 1000 / 4000 = 0.25;
        // detectFaces divides by it to return to original pixels.
        item.setFaceScale(faceBitmap.getWidth() / (float) (size[0]));

        if (debugEnabled) {
            Logger.debug(
                    "jdoe_image_face",
                    "[AlbumActivity]  人脸数目："
                            + amount
                            + " 花费时间："
                            + (System.currentTimeMillis() - time)
                            + " 设定maxCount:"
                            + maxCount);
        }
    }

    /**
     * Calendar mode shows how many photos are still needed, or how many are chosen once the pages
     * are filled, with the number in bold. In every mode the count badge is hidden at zero and
     * shows the selection size otherwise.
     */
    public void updateSelectionBadge() {
        int numSelected;
        SpannableString remainStr;
        numSelected = MeituDiy.getSelection().size();

        if (!userComment && goodsInfo.getType() == GoodsInfo.Type.CALENDAR) { // 已选/未选数量的显示
            int shortage = skuBean.pageCustomDetailList.pages.size() - numSelected;
            if (numSelected == 0) {
                remainStr =
                        new SpannableString(
                                getString(R.string.meiyin_album_need_select_photo_0, shortage));
                // The bold span covers one character for values under 10 and two otherwise, at the
                // offsets where the number sits in these string resources.
                if (shortage < 10) {
                    remainStr.setSpan(new StyleSpan(Typeface.BOLD), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    remainStr.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                if (shortage == 0) {
                    remainStr =
                            new SpannableString(
                                    getString(R.string.meiyin_album_has_select_photo, numSelected));
                    if (numSelected < 10) {
                        remainStr.setSpan(new StyleSpan(Typeface.BOLD), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        remainStr.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    remainStr =
                            new SpannableString(
                                    getString(R.string.meiyin_album_need_select_photo_1, shortage));
                    if (shortage < 10) {
                        remainStr.setSpan(new StyleSpan(Typeface.BOLD), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        remainStr.setSpan(new StyleSpan(Typeface.BOLD), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            remainCountText.setText(remainStr);
        }
        // 没有选择任何照片时隐藏选择数字
        if (numSelected <= 0) {
            totalCountText.setText("");
            totalCountText.setVisibility(View.GONE);
        } else {
            totalCountText.setVisibility(View.VISIBLE);
            totalCountText.setText(String.valueOf(numSelected));
        }
    }

    /**
     * Hook for subclasses: returning true keeps selectMedia from returning the picked path in
     * single select.
     */
    public boolean isPickAllowed(String selected) {
        return false;
    }

    /**
     * Hook for subclasses: returning true stops a camera result from being returned.
     */
    public boolean isPickIntercepted(String selected) {
        return false;
    }
}
