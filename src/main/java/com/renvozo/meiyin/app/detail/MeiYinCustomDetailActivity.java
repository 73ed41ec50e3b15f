package com.renvozo.meiyin.app.detail;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.upload.MeiYinUploadActivity;
import com.renvozo.meiyin.app.common.upload.utils.ImageUploader;
import com.renvozo.meiyin.app.design.activity.DesignLaunchParams;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.app.detail.event.ClickMoreCommentEvent;
import com.renvozo.meiyin.app.detail.event.CloseProgressBarEvent;
import com.renvozo.meiyin.app.detail.event.DesignExitAnimEvent;
import com.renvozo.meiyin.app.detail.event.DesignViewReadyEvent;
import com.renvozo.meiyin.app.detail.event.UpdateToolbarGoodsViewEvent;
import com.renvozo.meiyin.app.detail.event.UploadGoodsImageEvent;
import com.renvozo.meiyin.app.detail.viewmodel.DetailViewModel;
import com.renvozo.meiyin.app.template.holder.GoodsHolder;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.meiyin.bean.DescImageBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.flavor.detail.StockManager;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.NetworkState;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 商品详情页: hosts the preview of the goods (the customisable previews of MeiYinGoodsCustomFragment
 * for custom goods, the picture carousel of MeiYinGoodsPhotoFragment otherwise), the goods info with
 * coupons, the latest comments, the description pictures and the buy bar. It uploads the design the
 * custom fragment renders for a purchase, and takes the design page's result back to that fragment.
 */
public class MeiYinCustomDetailActivity extends MeiYinUploadActivity {

    private static final String TAG = "MeiYinCustomDetailActivity";
    private static final boolean DEBUG = MeiYin.isDebug();

    private static final String EXTRA_DETAIL_PARAMS = "detail_params";
    private static final String SAVED_GOODS_BEAN = "saved_goods_bean";

    private static final String TAG_PREVIEW = "tag_preview";
    private static final String TAG_GOODS_INFO = "tag_goods_info";
    private static final String TAG_COMMENT_LIST = "tag_comment_list";
    private static final String TAG_ALL_COMMENT = "tag_all_comment";

    private DetailLaunchParams mDetailLaunchParams;
    private GoodsBean mGoodsBean;
    private DetailViewModel mDetailViewModel;

    private NestedScrollView mScrollView;
    private View mPreviewContainer;
    private LinearLayout mDescContainer;
    private View mAllCommentContainer;
    private ImageView mToolbarGoodsIv;
    private TextView mDesignTv;
    private TextView mBuyTv;

    /**
     * EventBus stays registered over the next pause when set, so the page still hears the SKU
     * page and the design page it is opening (see keepEventBus).
     */
    private boolean mKeepEventBus;

    /**
     * The design page's last drag layout picture and the side it shows, handed once to the
     * preview of that side (see getDragLayoutScreenShot).
     */
    private Bitmap mDragLayoutScreenShot;
    private int mScreenShotSidePosition;

    public static void launch(Activity activity, DetailLaunchParams params) {
        if (activity == null || params == null || TextUtils.isEmpty(params.goodsId)) {
            TraceLog.e(TAG, "缺少参数：DetailLaunchParams 或 goodsId");
            return;
        }
        Intent intent = new Intent(activity, MeiYinCustomDetailActivity.class);
        intent.putExtra(EXTRA_DETAIL_PARAMS, params);
        activity.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "goods-detail";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDetailLaunchParams = getIntent().getParcelableExtra(EXTRA_DETAIL_PARAMS);
        if (mDetailLaunchParams == null || TextUtils.isEmpty(mDetailLaunchParams.goodsId)) {
            finish();
            return;
        }
        setContentView(R.layout.meiyin_custom_detail_activity);
        initToolBar(R.id.meiyin_custom_detail_tool_bar, null);
        mScrollView = findViewById(R.id.meiyin_custom_detail_sv);
        mPreviewContainer = findViewById(R.id.meiyin_custom_detail_preview_fl);
        mDescContainer = findViewById(R.id.meiyin_custom_detail_desc_ll);
        mAllCommentContainer = findViewById(R.id.meiyin_custom_detail_all_comment_fl);
        mToolbarGoodsIv = findViewById(R.id.meiyin_custom_detail_tool_bar_goods_iv);
        mDesignTv = findViewById(R.id.meiyin_custom_detail_design_tv);
        mBuyTv = findViewById(R.id.meiyin_custom_detail_buy_tv);

        View homeIv = findViewById(R.id.meiyin_custom_detail_home_iv);
        if (mDetailLaunchParams.showHome) {
            homeIv.setVisibility(View.VISIBLE);
            homeIv.setOnClickListener(v -> {
                if (!isProcessing(500)) {
                    Launcher.launchHome(this);
                }
            });
        }
        // The goods picture in the toolbar shows only once the preview has scrolled away.
        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> updateToolbarGoodsView());

        mDetailViewModel = ViewModelProviders.of(this).get(DetailViewModel.class);
        mDetailViewModel.getNetworkState().observe(this, this::onNetworkStateChanged);
        mDetailViewModel.getGoodsLiveData().observe(this, goodsBean -> {
            if (goodsBean != null) {
                onGoodsLoaded(goodsBean);
            }
        });
        initRecommend();

        GoodsBean goodsBean = savedInstanceState != null ? savedInstanceState.getParcelable(SAVED_GOODS_BEAN) : null;
        if (goodsBean == null) {
            goodsBean = mDetailLaunchParams.goodsBean;
        }
        if (goodsBean != null) {
            onGoodsLoaded(goodsBean);
        } else {
            pullData();
        }
    }

    @Override
    protected void pullData() {
        mDetailViewModel.requestGoodsData(mDetailLaunchParams.goodsId, mDetailLaunchParams.customPhotoPath);
    }

    private void onNetworkStateChanged(NetworkState networkState) {
        if (networkState == null) {
            return;
        }
        switch (networkState.getStatus()) {
            case RUNNING:
                setProgressBarVisible(true);
                break;
            case SUCCESS:
                setProgressBarVisible(false);
                break;
            case FAILED:
                setProgressBarVisible(false);
                // The server's message is shown when it sent one; the page offers a retry either way.
                if (!TextUtils.isEmpty(networkState.getMsg())) {
                    CustomToast.getInstance().show(networkState.getMsg());
                }
                setNetworkErrorVisible(true);
                break;
        }
    }

    private void onGoodsLoaded(GoodsBean goodsBean) {
        // The goods arrive once; a later delivery (e.g. a LiveData replay) changes nothing.
        if (mGoodsBean != null) {
            return;
        }
        mGoodsBean = goodsBean;
        if (mDetailLaunchParams.goodsBean == null) {
            mDetailLaunchParams.goodsBean = goodsBean;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments the framework restored after recreation are kept; only missing ones are added.
        if (fragmentManager.findFragmentByTag(TAG_PREVIEW) == null) {
            Fragment preview;
            if (goodsBean.isCustom()) {
                preview = MeiYinGoodsCustomFragment.newInstance(goodsBean, mDetailLaunchParams);
            } else {
                ArrayList<String> imgUrls = new ArrayList<>();
                if (goodsBean.imgs != null) {
                    for (GoodsBean.ImgsBean img : goodsBean.imgs) {
                        if (img != null && !TextUtils.isEmpty(img.picUrl)) {
                            imgUrls.add(img.picUrl);
                        }
                    }
                }
                preview = MeiYinGoodsPhotoFragment.newInstance(imgUrls, goodsBean.tagPic);
            }
            fragmentManager.beginTransaction()
                    .add(R.id.meiyin_custom_detail_preview_fl, preview, TAG_PREVIEW)
                    .commitAllowingStateLoss();
        }
        if (fragmentManager.findFragmentByTag(TAG_GOODS_INFO) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.meiyin_custom_detail_goods_info_fl,
                            MeiYinGoodsDetailFragment.newInstance(goodsBean, mDetailLaunchParams.isFromEffect),
                            TAG_GOODS_INFO)
                    .commitAllowingStateLoss();
        }
        if (goodsBean.comments != null && !goodsBean.comments.isEmpty()
                && fragmentManager.findFragmentByTag(TAG_COMMENT_LIST) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.meiyin_custom_detail_comment_list_fl,
                            MeiYinCommentFragment.newInstance(goodsBean.goodsId, goodsBean.comments),
                            TAG_COMMENT_LIST)
                    .commitAllowingStateLoss();
        }
        // The design page's materials are fetched early so the custom fragment can preload them
        // and pass them on when the design page opens.
        if (goodsBean.isCustom()) {
            mDetailViewModel.requestDesignData(goodsBean.goodsId);
        }
        initDescImages(goodsBean.descImgList);
        initBuyBar(goodsBean);
    }

    /**
     * The goods recommended with this one, two a row under the description; each opens its own
     * detail page with the same photo.
     */
    private void initRecommend() {
        RecyclerView recommendRv = findViewById(R.id.meiyin_custom_detail_recommend_rv);
        recommendRv.setLayoutManager(new GridLayoutManager(this, 2));
        RecyclerBaseAdapter<TemplateBean> adapter = new RecyclerBaseAdapter<TemplateBean>() {
            @Override
            protected RecyclerBaseHolder<TemplateBean> getViewHolder(ViewGroup parent, int viewType) {
                return GoodsHolder.newInstance(parent);
            }
        };
        adapter.setOnItemClickListener((view, position, bean) -> {
            if (!isProcessing(500)) {
                launch(this, new DetailLaunchParams.Builder(bean.goodsId)
                        .setCustomPhotoPath(bean.customInfo.customBitmapPath).build());
            }
        });
        recommendRv.setAdapter(adapter);
        // The list starts with an Integer 0 ahead of the goods (see DetailViewModel).
        mDetailViewModel.getRecommendLiveData().observe(this,
                list -> adapter.resetData(new ArrayList<TemplateBean>(list.subList(1, list.size()))));
        mDetailViewModel.requestRecommendData(mDetailLaunchParams.goodsId, mDetailLaunchParams.customPhotoPath);
    }

    /**
     * The description pictures, one under the other at the screen width. A picture with a link
     * opens it when clicked.
     */
    private void initDescImages(List<DescImageBean> descImgList) {
        mDescContainer.removeAllViews();
        if (descImgList == null) {
            return;
        }
        for (DescImageBean descImage : descImgList) {
            if (descImage == null || TextUtils.isEmpty(descImage.getOriginalUrl())) {
                continue;
            }
            if (TextUtils.isEmpty(descImage.getLimitUrl())) {
                descImage.setLimitUrl(ImageUrlUtil.getMaxWidthImageUrl(descImage.getOriginalUrl(), DimenUtil.SCREEN_WIDTH, true));
            }
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
            DescImageBean.PixParser parser = descImage.obtainParser();
            // With a known size the height is reserved before the picture loads, e.g. 750×1000 on a
            // 1080 px screen gives 1440 px.
            int height = parser.isValid() && parser.getWidth() > 0
                    ? (int) ((long) DimenUtil.SCREEN_WIDTH * parser.getHeight() / parser.getWidth())
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            mDescContainer.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            if (!TextUtils.isEmpty(descImage.link)) {
                final String link = descImage.link;
                imageView.setOnClickListener(v -> {
                    if (!isProcessing(500)) {
                        SchemeUtil.handleUri(this, Uri.parse(link));
                    }
                });
            }
            Glide.with((Activity) this).load(descImage.getLimitUrl()).into(imageView);
        }
    }

    private void initBuyBar(GoodsBean goodsBean) {
        final View.OnClickListener buyClickListener = v -> {
            if (!isProcessing(500)) {
                onBuyClick();
            }
        };
        if (goodsBean.isCustom()) {
            mDesignTv.setVisibility(View.VISIBLE);
            mDesignTv.setOnClickListener(v -> {
                MeiYinGoodsCustomFragment customFragment = getCustomFragment();
                if (customFragment != null && !isProcessing(500)) {
                    customFragment.launchDesignActivity(true);
                }
            });
        }
        mBuyTv.setText(R.string.meiyin_custom_detail_to_buy);
        if ("soldout".equals(goodsBean.status)) {
            // subscribed 0 offers the arrival notice, 1 shows it as already subscribed.
            StockManager.handleSoldOut(this, mBuyTv, goodsBean.goodsId, buyClickListener, goodsBean.subscribed);
        } else if ("offshelf".equals(goodsBean.status)) {
            mBuyTv.setEnabled(false);
            mBuyTv.setOnClickListener(null);
        } else {
            mBuyTv.setEnabled(true);
            mBuyTv.setOnClickListener(buyClickListener);
        }
    }

    private void onBuyClick() {
        if (mGoodsBean == null) {
            return;
        }
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (customFragment != null) {
            customFragment.clickBuyBtn();
        } else if (mGoodsBean.isPhotoLomo()) {
            // Prints start with picking the photos.
            mGoodsBean.initPhotoDataIfNeed();
            MeiYinAlbumActivity.launch(this, mGoodsBean);
        } else {
            // The SKU page answers in onActivityResult with the chosen goods as SKU_DATA.
            setProgressBarVisible(true);
            keepEventBus();
            WebLaunchUtils.launchSkuFromNative(this, mGoodsBean.goodsId, mGoodsBean.mainHeading,
                    "0", "", "", "detail", "");
        }
    }

    private void onSkuSelected(String skuData) {
        if (TextUtils.isEmpty(skuData)) {
            return;
        }
        if (mGoodsBean.isSeal()) {
            // A seal is made in the design page for the chosen SKU, whose sku model the SKU page hands
            // over (custom_detail_data); the design page's seal preview goes on to the order.
            WebSkuBean webSkuBean = new Gson().fromJson(skuData, WebSkuBean.class);
            ArrayList<GoodsBean.SkuModel> skuModels = new ArrayList<>();
            if (webSkuBean.customDetailData != null) {
                skuModels.add(webSkuBean.customDetailData);
            }
            MeiYinDesignActivity.launch(this, new DesignLaunchParams.Builder(mGoodsBean.goodsId, skuModels, mGoodsBean.config)
                    .designType(MeiYinDesignActivity.DESIGN_TYPE_SEAL)
                    .webSkuBean(webSkuBean)
                    .build());
            return;
        }
        if (mGoodsBean.isPhotoCustom()) {
            // Calendar and specified-number goods: a photo for each page the SKU page hands over
            // (page_custom_detail_list) is picked in the album, which goes on to their preview.
            mGoodsBean.initPhotoDataIfNeed();
            MeiYinAlbumActivity.launch(this, mGoodsBean, new Gson().fromJson(skuData, WebSkuBean.class));
            return;
        }
        CustomGoodsOrder order = new Gson().fromJson(skuData, CustomGoodsOrder.class);
        MeiYin.loginTo(this, new LoginToOrder(this, order));
    }

    /**
     * Opens the order confirmation for the goods chosen on the SKU page once logged in.
     */
    private static class LoginToOrder extends BaseLoginFinishCallback<MeiYinCustomDetailActivity> {
        private final CustomGoodsOrder mOrder;

        private LoginToOrder(MeiYinCustomDetailActivity activity, CustomGoodsOrder order) {
            super(activity);
            mOrder = order;
        }

        @Override
        public void onLoginSuccess(MeiYinCustomDetailActivity activity) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            MeiYinOrderConfirmActivity.launch(activity, mOrder);
        }
    }

    private MeiYinGoodsCustomFragment getCustomFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
        return fragment instanceof MeiYinGoodsCustomFragment ? (MeiYinGoodsCustomFragment) fragment : null;
    }

    /**
     * Keeps EventBus registered while the page is paused next, so it still hears the SKU page
     * (CloseProgressBarEvent) and the design page (DesignViewReadyEvent, DesignExitAnimEvent) it
     * is opening. The next pause uses it up.
     */
    public void keepEventBus() {
        mKeepEventBus = true;
    }

    /**
     * The design page's picture of its drag layout, returned once for the sku model of the side
     * the design page showed last, or null.
     */
    public Bitmap getDragLayoutScreenShot(GoodsBean.SkuModel skuModel) {
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (mDragLayoutScreenShot == null || mDragLayoutScreenShot.isRecycled()
                || customFragment == null || skuModel == null
                || customFragment.getSkuModel(mScreenShotSidePosition) != skuModel) {
            return null;
        }
        Bitmap screenShot = mDragLayoutScreenShot;
        mDragLayoutScreenShot = null;
        return screenShot;
    }

    /**
     * The top bar while it is on screen, for the design page's opening animation.
     */
    public View getVisibleTopBarContainer() {
        if (mToolBar != null && mToolBar.getVisibility() == View.VISIBLE && mToolBar.getWidth() > 0) {
            return mToolBar;
        }
        return null;
    }

    /**
     * Shows the current goods picture in the top bar once the preview has scrolled out of view.
     */
    private void updateToolbarGoodsView() {
        if (mToolbarGoodsIv == null || mPreviewContainer == null || mScrollView == null) {
            return;
        }
        boolean previewGone = mScrollView.getScrollY() >= mPreviewContainer.getBottom() && mPreviewContainer.getBottom() > 0;
        if (!previewGone) {
            mToolbarGoodsIv.setVisibility(View.GONE);
            return;
        }
        int size = mToolbarGoodsIv.getLayoutParams().height > 0 ? mToolbarGoodsIv.getLayoutParams().height : DimenUtil.dp2px(36);
        Bitmap shot = null;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
        if (fragment instanceof MeiYinGoodsCustomFragment) {
            shot = ((MeiYinGoodsCustomFragment) fragment).getGoodsShot(size);
        } else if (fragment instanceof MeiYinGoodsPhotoFragment) {
            shot = ((MeiYinGoodsPhotoFragment) fragment).getFirstPhotoShot(size);
        }
        if (shot != null) {
            mToolbarGoodsIv.setImageBitmap(shot);
            mToolbarGoodsIv.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateToolbarGoodsView(UpdateToolbarGoodsViewEvent event) {
        updateToolbarGoodsView();
    }

    /**
     * The custom fragment posts the rendered design, previews and design zip here for upload; the
     * result goes back to it in onUploadSuccess.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUploadGoodsImage(UploadGoodsImageEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.upLoadImages == null || event.upLoadImages.isEmpty()) {
            return;
        }
        startUploadImage(event.upLoadImages, ImageUploader.TYPE_CUSTOM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseProgressBar(CloseProgressBarEvent event) {
        setProgressBarVisible(false);
    }

    /**
     * The design page has covered the preview with its opening animation, so the preview is
     * hidden until the page comes back (onResume).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesignViewReady(DesignViewReadyEvent event) {
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (customFragment != null) {
            customFragment.setPreviewVpVisible(false);
        }
    }

    /**
     * The design page's result travels in this event rather than through setResult; it is handed
     * to the custom fragment as the result of request 1010.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDesignExitAnim(DesignExitAnimEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.mData == null) {
            return;
        }
        mDragLayoutScreenShot = event.mDragLayoutScreenShot;
        mScreenShotSidePosition = event.mData.getIntExtra(MeiYinDesignActivity.EXTRA_SIDE_POSITION, 0);
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (customFragment != null) {
            customFragment.onActivityResult(RequestCode.LAUNCH_DESIGN, RESULT_OK, event.mData);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickMoreComment(ClickMoreCommentEvent event) {
        if (mGoodsBean == null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_ALL_COMMENT);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.meiyin_custom_detail_all_comment_fl,
                            MeiYinCommentWrapperFragment.newInstance(mGoodsBean.goodsId), TAG_ALL_COMMENT)
                    .commitAllowingStateLoss();
        } else if (fragment instanceof MeiYinCommentWrapperFragment && fragment.getView() != null) {
            ((MeiYinCommentWrapperFragment) fragment).refreshIfNeed();
        }
        mAllCommentContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the comment list that covers the page.
        if (mAllCommentContainer != null && mAllCommentContainer.getVisibility() == View.VISIBLE) {
            mAllCommentContainer.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SKU page (1007) and the design page (1010) were started from this activity on the
        // custom fragment's behalf, so their results go on to it.
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (customFragment != null) {
            customFragment.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == RequestCode.OPEN_SKU) {
            setProgressBarVisible(false);
            if (resultCode == RESULT_OK && data != null) {
                onSkuSelected(data.getStringExtra("SKU_DATA"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (customFragment != null) {
            customFragment.setPreviewVpVisible(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A keepEventBus request holds for this one pause only.
        if (mKeepEventBus) {
            mKeepEventBus = false;
        } else if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mGoodsBean != null) {
            outState.putParcelable(SAVED_GOODS_BEAN, mGoodsBean);
        }
    }

    @Override
    public int getUploadProgressTextType() {
        return TYPE_PROGRESS_TEXT_PERCENT;
    }

    @Override
    public void onUploadSuccess(List<ImageBean> result) {
        MeiYinGoodsCustomFragment customFragment = getCustomFragment();
        if (customFragment != null) {
            customFragment.onUploadSuccess(result);
        }
    }

    @Override
    public void onUploadFailed() {
        super.onUploadFailed();
        setProgressBarVisible(false);
    }
}
