/*
 * Shows a two-column list of templates and goods, with header and footer banner carousels,
 * pull-to-refresh, a photo toggle and a share/save dialog. onCreate reads the arguments and
 * subscribes to four TemplateViewModel LiveData streams; onViewCreated builds the list, adapter,
 * banners and toggle delegate; pullData asks the view model for data, whose replies reach the
 * adapter, the banners and the loading indicators through those observers. Because LiveData only
 * delivers to started owners, observers can safely use views assigned in onViewCreated. Taps route
 * through onItemClick by view id, and the share flow passes from the dialog to onShareClick, then
 * SNSShareHelper, then the coupon dialog in onResume.
 */
package com.renvozo.meiyin.app.template.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.preview.LoadPreviewBitmapExecutor;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.share.SNSShareHelper;
import com.renvozo.meiyin.app.share.ShareAndSaveDialog;
import com.renvozo.meiyin.app.template.GuideViewManager;
import com.renvozo.meiyin.app.template.MeiyinTemplateGoodsActivity;
import com.renvozo.meiyin.app.template.TemplateUtil;
import com.renvozo.meiyin.app.template.adapter.BannerAdapter;
import com.renvozo.meiyin.app.template.adapter.GoodsListAdapter;
import com.renvozo.meiyin.app.template.decoration.GoodsItemDecoration;
import com.renvozo.meiyin.app.template.decoration.TemplateGoodsItemDecoration;
import com.renvozo.meiyin.app.template.delegate.ToggleViewDelegate;
import com.renvozo.meiyin.app.template.holder.TemplateHolder;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.app.template.viewmodel.TemplateViewModel;
import com.renvozo.meiyin.app.template.widget.MeiyinViewpagerIndicator;
import com.renvozo.meiyin.app.template.widget.ShareCouponDialogUtil;
import com.renvozo.meiyin.app.web.MeiYinAboutMeActivity;
import com.renvozo.meiyin.network.NetworkState;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerViewFooter;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.meiyin.widget.viewpager.MeiyinImageLoopViewPager;

import java.util.Map;

/**
 * 模板首页
 */
public class TemplateFragment extends BaseTemplateFragment implements SwipeRefreshLayout.OnRefreshListener,
        SNSShareHelper.SNSShareActionListener, ShareAndSaveDialog.OnShareClickListener,
        ToggleViewDelegate.LogEventListener, ToggleViewDelegate.PicturePickedListener,
        RecyclerBaseAdapter.OnItemClickListener<TemplateBean> {

    /**
     * Read once when the class is loaded.
     */
    protected static final boolean DEG = MeiYin.isDebug();
    /**
     * 数据适配器
     */
    protected GoodsListAdapter mAdapter;

    /** 底部广告 **/
    private MeiyinViewpagerIndicator mFooterBannerIndicator;
    /**
     * Auto-scroll is paused and resumed by the footer's visibility listener and by
     * onPause/onResume.
     */
    private MeiyinImageLoopViewPager mFooterBannerViewPager;
    private RecyclerViewFooter mFooterView;

    /**
     * Looked up in onViewCreated and null-checked at every use, so the layout may omit it.
     */
    private SwipeRefreshLayout mRefreshLayout;

    /** ToggleView **/
    protected ToggleViewDelegate mToggleDelegate;
    /** 图片加载辅助类 **/
    private LoadPreviewBitmapExecutor mPreviewBitmapExecutor;
    /**
     * From the arguments; when non-empty it sets the page name, is passed to the adapter and to
     * requestData, and stops pullData from initializing the toggle delegate.
     */
    private String mCategoryId;
    /** 选择的自定义照片路径 **/
    protected String mCustomImagePath;

    /** 需要分享的快照 **/
    private Bitmap mShareSnapShot;

    /** 是否已保存大图到相册 **/
    private boolean mHasSavedAlbum;
    /** 分享工具类 **/
    private SNSShareHelper mShareHelper;
    /** 分享与保存弹窗 **/
    private ShareAndSaveDialog mShareDialog;
    /** 操作中对应的模板 */
    private TemplateBean mCurrentBean;

    /**
     * Obtained through ViewModelProviders.of(this), so it is scoped to this fragment and survives
     * configuration changes.
     */
    private TemplateViewModel mTemplateViewModel;

    /**
     * Only ever set to true, in onStop, so reportLog reports the toggle only after the fragment
     * has been stopped at least once, not on its first resume.
     */
    private boolean mHasStopped = false;

    /**
     * Set on the share worker thread just before sharing; cleared by onShareFailed, or by onResume
     * once the coupon dialog is shown.
     */
    private boolean mIsShareAction;

    public static final String SHARED_PREFERENCE_KEY_SHOW_GUIDE_COUNT = "guide_count";


    public TemplateFragment() {
        // Stays true until the first template list arrives, so a RUNNING state shows the progress
        // bar only for the initial load and not for refreshes.
        mMtFamilyLoading = true;
    }

    /**
     * The argument keys must match those read in onCreate, onCreateOptionsMenu and
     * onPicturePicked.
     */
    public static TemplateFragment newInstance(String path, String categoryId, boolean isShowMenu) {
        TemplateFragment fragment = new TemplateFragment();
        Bundle args = new Bundle();
        args.putString("custom_photo_path", path);
        args.putBoolean("is_show_menu", isShowMenu);
        args.putString("category_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getPageName() {
        // Category lists report a page name; the home list reports an empty one.
        if (!TextUtils.isEmpty(mCategoryId)) {
            return "template-category-list";
        }
        return "";
    }

    public LoadPreviewBitmapExecutor getPreviewBitmapExecutor() {
        return mPreviewBitmapExecutor;
    }

    public void notifyItemChanged(int position) {
        // RecyclerView throws if notified while it computes layout, so the change is dropped in
        // that case rather than deferred.
        if (!mRecyclerView.isComputingLayout()) {
            mAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The delegate is created in onViewCreated; results that arrive before that reach only the
        // base class.
        if (mToggleDelegate != null) {
            mToggleDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCustomImagePath = args.getString("custom_photo_path");
            mCategoryId = args.getString("category_id");
        }
        // Previews are decoded for the pixel size of one list item.
        int width = DimenUtil.getPixel(R.dimen.meiyin_template_list_item_size);
        mPreviewBitmapExecutor = new LoadPreviewBitmapExecutor(width);
        // Paired with GuideViewManager.destroy() in onDestroy.
        GuideViewManager.getInstance().initShowGuideView();
        setHasOptionsMenu(true);
        // Sets a 5000 ms timeout on requests made through this fragment's Glide request manager.
        Glide.with(this).applyDefaultRequestOptions(new RequestOptions().timeout(5000));


        mTemplateViewModel = ViewModelProviders.of(this).get(TemplateViewModel.class);
        // Before the list is handed to the adapter, each bean with customInfo gets the current
        // photo path, so a re-pull after onPicturePicked renders items with the new photo. The
        // first delivery also ends the initial-load state.
        mTemplateViewModel.getTemplateLiveList().observe(this, dataList -> {
            if (dataList == null) {
                return;
            }
            for (TemplateBean bean : dataList) {
                if (bean.customInfo != null) {
                    bean.customInfo.customBitmapPath = mCustomImagePath;
                }
            }
            mAdapter.resetData(dataList);
            setProgressBarVisible(false);
            mMtFamilyLoading = false;
        });
        // Each emission builds a new adapter; the page listener indexes the same bannerList it was
        // built with.
        mTemplateViewModel.getHeaderLiveList().observe(this, bannerList -> {
            if (bannerList == null) {
                return;
            }
            BannerAdapter adapter = new BannerAdapter(bannerList);
            mHeaderBannerViewPager.setOnPageSelectedListener(index -> {
                if (TextUtils.equals("sdk", "app") && isAdded() && !isHidden()) {
                    Map<String, String> params = new ArrayMap<>();
                    params.put("bannerID", bannerList.get(index).bannerId);
                    MeiYin.logEvent("meiyin_taoban_banner_view", params);
                }
            });
            setupHeaderView(adapter);
        });
        mTemplateViewModel.getFooterLiveList().observe(this, bannerList -> {
            if (bannerList == null) {
                return;
            }
            BannerAdapter adapter = new BannerAdapter(bannerList);
            mFooterBannerViewPager.setAdapter(adapter);
            // The indicator is sized from the adapter's data count, not from its item count.
            mFooterBannerIndicator.setViewPager(mFooterBannerViewPager, adapter.getDataCount());
        });
        mTemplateViewModel.getNetworkState().observe(this, networkState -> {
            if (networkState == null) {
                return;
            }
            onNetworkStateChanged(networkState);
        });
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Bundle args = getArguments();
        // With no arguments no menu is inflated; with arguments the menu shows unless is_show_menu
        // is false.
        if (args != null) {
            boolean isShowMenu = args.getBoolean("is_show_menu", true);
            if (isShowMenu) {
                inflater.inflate(R.menu.meiyin_template_goods, menu);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_template_fragment, container, false);
    }


    @Override
    public void onDestroy() {
        // Releases the guide view manager, pending preview callbacks and the toggle delegate.
        super.onDestroy();
        GuideViewManager.getInstance().destroy();
        mPreviewBitmapExecutor.clearCallBacks();
        if (mToggleDelegate != null) {
            mToggleDelegate.destroy();
        }
    }

    @Override
    public void onItemClick(final View view, final int position, final TemplateBean bean) {
        // Taps are dropped while MeiYinBaseActivity.isProcessing(500L) reports true, the same
        // guard used for menu items.
        if (MeiYinBaseActivity.isProcessing(500L)) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        // Share tap: the dialog and share helper are created once and reused; dismissing the
        // dialog clears mHasSavedAlbum so the next opening can save again.
        if (view.getId() == R.id.meiyin_template_list_item_share_tv) {
            mCurrentBean = bean;
            if (mShareDialog == null) {
                mShareDialog = new ShareAndSaveDialog((MeiYinBaseActivity) getActivity(), this);
                mShareDialog.setOnDismissListener(dialog -> mHasSavedAlbum = false);
                mShareHelper = new SNSShareHelper((MeiYinBaseActivity) getActivity());
                mShareHelper.setSNSShareActionListener(this);
                mShareHelper.setShowProgress(false);
            }
            TemplateHolder holder = null;
            // The holder is null when the item is not laid out, and a failed cast is caught, so in
            // both cases the dialog is not shown.
            try {
                holder = (TemplateHolder) mRecyclerView.findViewHolderForAdapterPosition(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (holder == null) {
                return;
            }
            // The snapshot combines a capture of the goods image with the bean's main heading, and
            // is kept for onShareClick.
            mShareSnapShot = BitmapUtil.getShareSnapShot(getContext(), BitmapUtil
                    .screenShot(holder.mGoodsIv, 780), mCurrentBean.mainHeading);
            mShareDialog.setShareSnapShot(mShareSnapShot);
            mShareDialog.show();

            // The same map is reused, so the second event carries both the goods id and the page
            // name.
            Map<String, String> params = new ArrayMap<>();
            params.put("商品ID", bean.goodsId);
            if (TextUtils.equals("sdk", "app")) {
                MeiYin.logEvent("meiyin_taoban_share", params);
            }
            params.put("分享页面",
                    "套版页");
            MeiYin.logEvent("mtdz_share_float_show", params);
        } else if (view.getId() == R.id.meiyin_template_goods_item_layout
                || view.getId() == R.id.meiyin_template_goods_buy_tv) {
            // Goods cells and their buy button only follow linkUrl, and only when it is non-empty.
            if (!TextUtils.isEmpty(bean.linkUrl)) {
                SchemeUtil.handleUri(getActivity(), Uri.parse(bean.linkUrl));
            }

            if (TextUtils.equals("sdk", "app")) {
                MeiYin.logEvent("meiyin_taoban_goods",
                        TemplateUtil.getGoodsEventParams(bean, position, mCategoryId));
            }
        } else if (view.getId() == R.id.meiyin_template_list_item_ll
                || view.getId() == R.id.meiyin_template_list_item_buy_tv) {
            // Template cells route by linkPage: templateList opens the goods list for
            // linkCategoryID, customDetail opens the detail page with the current photo, and
            // anything else falls back to linkUrl. The guide view is hidden after each such tap.
            mCurrentBean = bean;
            if ("templateList".equals(bean.linkPage)) {
                MeiyinTemplateGoodsActivity.launch(getActivity(), mCustomImagePath, bean.linkCategoryID);
            } else if ("customDetail".equals(bean.linkPage)) {
                DetailLaunchParams params = new DetailLaunchParams.Builder(mCurrentBean.goodsId)
                        .setCustomPhotoPath(mCustomImagePath).build();
                MeiYinCustomDetailActivity.launch(getActivity(), params);
            } else if (!TextUtils.isEmpty(bean.linkUrl)) {
                SchemeUtil.handleUri(getActivity(), Uri.parse(bean.linkUrl));
            }
            GuideViewManager.getInstance().hideGuideView();
            if (TextUtils.equals("sdk", "app")) {
                MeiYin
                        .logEvent("meiyin_taoban_goods",
                                TemplateUtil.getGoodsEventParams(bean, position, mCategoryId));
            }
        }
    }

    @Override
    public void onLogEvent(final boolean isShow, final Map<String, String> params) {
        // isShow picks between the show and the click event for the same params.
        if (isShow) {
            MeiYin.logEvent("mtdz_tabpage_home_change_pic_show", params);
        } else {
            MeiYin.logEvent("mtdz_tabpage_home_change_pic_click", params);
        }
    }

    /**
     * RUNNING shows progress only during the initial load. FAILED shows the full-screen error when
     * the list is empty, and otherwise a toast; it then falls through to SUCCESS to stop the
     * refresh spinner. Example: a refresh fails with 10 items listed, so the user gets a toast,
     * the progress bar is hidden and the spinner stops.
     */
    protected void onNetworkStateChanged(@NonNull NetworkState networkState) {
        switch (networkState.getStatus()) {
            case RUNNING:
                if (mMtFamilyLoading) {
                    setProgressBarVisible(true, true);
                }
                break;
            case FAILED:
                if (mAdapter == null || mAdapter.getItemCount() == 0) {
                    setNetworkErrorVisible(true);
                } else {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                }
                setProgressBarVisible(false);
                if (mRefreshLayout == null) {
                    break;
                }
                // falls through to stop refreshing
            case SUCCESS:
                if (mRefreshLayout != null) {
                    mRefreshLayout.setRefreshing(false);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true while throttled, so the tap is consumed rather than passed on.
        if (MeiYinBaseActivity.isProcessing(500L)) {
            return true;
        }
        if (item.getItemId() == R.id.meiyin_menu_me) {
            MeiYinAboutMeActivity.launch(getActivity(), false);
            if (TextUtils.equals("sdk", "app")) {
                MeiYin.logEvent("meiyin_taoban_wode");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A banner is paused only when its container is not hidden, which mirrors the checks in
        // onResume.
        if (!mHeaderView.isHidden()) {
            mHeaderBannerViewPager.pause();
        }
        if (!mFooterView.isHidden()) {
            mFooterBannerViewPager.pause();
        }
        Glide.with(this).pauseRequests();
    }

    @Override
    public void onPicturePicked(String picture) {
        // Writing the path into the arguments keeps it when the fragment is recreated; pullData
        // then refetches, and the list observer stamps the new path onto the beans.
        if (getArguments() != null) {
            getArguments().putString("custom_photo_path", picture);
        }
        if (mAdapter != null) {
            mAdapter.setCustomPicPath(picture);
        }
        mCustomImagePath = picture;
        pullData();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.meiyin_menu_me);
        if (item != null) {
            // The "me" item is shown only when these two literals are equal.
            item.setVisible(TextUtils.equals("sdk", "app"));
        }
    }

    @Override
    public void onRefresh() {
        pullData();
        if (null != getView()) {
            // FLAG_IGNORE_VIEW_SETTING makes the haptic pulse fire even when the view has haptic
            // feedback disabled.
            getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mHeaderView.isHidden()) {
            mHeaderBannerViewPager.resume();
        }
        if (!mFooterView.isHidden()) {
            mFooterBannerViewPager.resume();
        }
        // Runs on return from the share target; mCurrentBean is the bean set by the share tap.
        if (mIsShareAction) {
            ShareCouponDialogUtil.showCouponDialog((MeiYinBaseActivity) getActivity(), mCurrentBean.goodsId,
                    true);
            mIsShareAction = false;
        }

        if (Glide.with(this).isPaused()) {
            Glide.with(this).resumeRequests();
        }
        // reportLog is skipped while the fragment is hidden.
        if (!isHidden()) {
            reportLog();
        }
        // If the share dialog is still open when the user returns, the show event is logged again.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            Map<String, String> params = new ArrayMap<>();
            params.put("商品ID", mCurrentBean.goodsId);
            params.put("分享页面",
                    "套版页");
            MeiYin.logEvent("mtdz_share_float_show", params);
        }
    }

    @Override
    public void onShareClick(String shareType) {
        // Without a snapshot from onItemClick there is nothing to save or share.
        if (mShareSnapShot == null) {
            return;
        }
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if ("save_album".equals(shareType)) {
            // A repeat save in the same dialog session only toasts success. Otherwise the storage
            // permission is requested: on grant the save runs on a new thread, and on denial a
            // dialog offers to open the app settings.
            if (mHasSavedAlbum) {
                CustomToast.getInstance().show(R.string.meiyin_save_success);
            } else {
                requestStoragePermissionTo(() -> {
                    // The save runs on a worker thread, and the flag is set only after that
                    // write succeeds.
                    new Thread(() -> {
                        String path = BitmapUtil.saveSnapShot(getContext(), mShareSnapShot, true);
                        if (!TextUtils.isEmpty(path)) {
                            mHasSavedAlbum = true;
                        }
                    }).start();
                }, () -> new AlertDialog.Builder(context)
                        .setTitle(R.string.meiyin_preview_lack_permission_title)
                        .setMessage(R.string.meiyin_preview_lack_permission_describe)
                        .setNegativeButton(R.string.meiyin_cancel, null)
                        .setPositiveButton(R.string.meiyin_preview_going_setting, (dialog, which) -> {
                            // Opens this app's details screen through a package: URI, which the
                            // user needs in order to grant the permission.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            startActivity(intent);
                        })
                        .setCancelable(false)
                        .create()
                        .show()
                );
            }
            // Logged whether or not the save happens or succeeds.
            Map<String, String> params = new ArrayMap<>();
            params.put("商品ID", mCurrentBean.goodsId);
            params.put("分享页面", "套版页");
            MeiYin.logEvent("mtdz_share_save_click", params);

        } else {
            // Any other share type saves a non-album copy on a worker thread, then passes that
            // path to the share helper. The flag is set first, so onResume shows the coupon dialog
            // when the user comes back.
            if (mShareSnapShot != null) {
                new Thread(() -> {
                    String path = BitmapUtil
                            .saveSnapShot(context, mShareSnapShot, false);
                    mIsShareAction = true;
                    mShareHelper.share(path, null, shareType, null);
                }).start();
            }
        }
    }

    @Override
    public void onShareFailed(String platform, int errorCode) {
        // A failed share clears the flag, so no coupon dialog appears on resume.
        mIsShareAction = false;
    }

    @Override
    public void onShareStart(String platform) {

    }

    @Override
    public void onShareSuccess(String platform) {
        String sharePlatformString = null;
        // Maps platform ids to analytics names; an unknown id leaves the value null in the logged
        // map.
        switch (platform) {
            case "wechat_friend":
                sharePlatformString = "WeChat";
                break;
            case "wechat_moments":
                sharePlatformString = "moment";
                break;
            case "weibo":
                sharePlatformString = "weibo";
                break;
            case "qzone":
                sharePlatformString = "qqzone";
                break;
            case "qq":
                sharePlatformString = "qq";
                break;
            case "meipai":
                sharePlatformString = "meipai";
                break;
            default:
                break;
        }
        Map<String, String> params = new ArrayMap<>();
        params.put("商品ID", mCurrentBean.goodsId);
        params.put("分享页面",
                "套版页");
        params.put("分享到的平台",
                sharePlatformString);
        MeiYin.logEvent("mtdz_shareicon_click", params);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHasStopped = true;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Refresh is optional in the layout; the spinner uses the app's accent color.
        mRefreshLayout = view.findViewById(R.id.meiyin_template_refresh_layout);
        if (mRefreshLayout != null) {
            mRefreshLayout.setOnRefreshListener(this);
            mRefreshLayout.setColorSchemeColors(
                    getResources().getColor(R.color.meiyin_color_ff3267));
        }

        mRecyclerView = view.findViewById(R.id.meiyin_template_goods_list_rv);
        // Two spans. Positions 0 through getTemplateCount() inclusive take the full width, and the
        // rest take half. Example: with a count of 3, positions 0 to 3 are one per row, and from 4
        // on they are two per row.
        GridLayoutManager layoutManger = new GridLayoutManager(getContext(), 2);
        layoutManger.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position <= mAdapter.getTemplateCount()) {
                    return 2;
                }
                return 1;
            }
        });
        // Created here so that it sees the category and photo path read in onCreate.
        mAdapter = new GoodsListAdapter(mCategoryId, mCustomImagePath, this);
        mRecyclerView.setLayoutManager(layoutManger);

        // A cache size of 0 sends off-screen views straight to the recycled pool, so they are
        // rebound when they scroll back.
        mRecyclerView.setItemViewCacheSize(0);
        mRecyclerView.addItemDecoration(new TemplateGoodsItemDecoration(mAdapter));
        mRecyclerView.setOnItemClickListener(this);
        // Inserted at index 0, so GoodsItemDecoration is applied before
        // TemplateGoodsItemDecoration.
        mRecyclerView.addItemDecoration(new GoodsItemDecoration(mAdapter), 0);

        mFooterView = view.findViewById(R.id.meiyin_template_goods_list_footer);
        mFooterBannerViewPager =
                mFooterView.findViewById(R.id.meiyin_template_list_footer_banner_vp);
        mFooterBannerIndicator =
                mFooterView.findViewById(R.id.meiyin_template_list_viewpager_indicator);
        // The footer is attached before the adapter is set.
        mFooterView.attachTo(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        // Footer auto-scroll runs only while the footer is visible.
        mFooterView.setOnVisibilityChangedListener(visibility -> {
            if (visibility) {
                mFooterBannerViewPager.resume();
            } else {
                mFooterBannerViewPager.pause();
            }
        });

        mHeaderView = view.findViewById(R.id.meiyin_template_goods_list_header);
        mHeaderBannerViewPager =
                mHeaderView.findViewById(R.id.meiyin_template_list_header_banner_vp);
        mHeaderBannerIndicator =
                mHeaderView.findViewById(R.id.meiyin_template_list_header_viewpager_indicator);
        // Called only after the header view, pager and indicator fields have all been assigned.
        initHeaderView();

        // The toggle delegate reports back through this fragment's picture and log listeners.
        mToggleDelegate = ToggleViewDelegate.create(view.findViewById(R.id.meiyin_toggle_template), this, "tpl_list");
        mToggleDelegate.setPicturePickedListener(this);
        mToggleDelegate.setLogEventListener(this);
    }

    @Override
    protected void pullData() {
        // The toggle delegate is initialized only on the home list (no category) while the list is
        // empty, so a refresh with items already listed skips it.
        if ((mAdapter == null || mAdapter.getItemCount() == 0) && mToggleDelegate != null && TextUtils.isEmpty(mCategoryId)) {
            mToggleDelegate.init();
        }
        // Results come back asynchronously through the observers registered in onCreate.
        mTemplateViewModel.requestData(mCategoryId);
    }

    @Override
    public void reportLog() {
        // Reports the toggle as shown only after a stop, that is, when the user returns to the
        // page.
        if (mHasStopped && mToggleDelegate != null) {
            mToggleDelegate.reportToggleShow(true);
        }
    }
}
