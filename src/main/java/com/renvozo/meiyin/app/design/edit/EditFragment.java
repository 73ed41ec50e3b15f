/*
 * Runs the bottom editing panel of a design screen. It has three parts: a row of entry tabs built
 * from material entries, a pager of sticker, template and combination pages linked to a category
 * strip, and a horizontal style strip whose art and hand-drawn adapters render effects onto the
 * current photo. Input arrives through the EditContract.View methods (initEditTabData, both
 * setPhoto overloads, the progress and list callbacks). Output leaves through EventBus posts such
 * as SetPhotoEvent, StyleChangedEvent and ConfirmEvent, and through calls on the EditAdapter.
 * setEditAdapter must run before initEditTabData and before any click, because nearly every path
 * reads mEditAdapter. mSelectedStyleId, mOriginPhotoPath and mOriginalBitmap are shared by the
 * style adapters and the result callbacks, which drop results for a style that is no longer
 * selected.
 */
package com.renvozo.meiyin.app.design.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
import com.renvozo.meiyin.app.design.activity.DesignLaunchParams;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.activity.event.LaunchAlbumEvent;
import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.edit.adapters.CategoryAdapter;
import com.renvozo.meiyin.app.design.edit.adapters.CombinationPagerAdapter;
import com.renvozo.meiyin.app.design.edit.adapters.MaterialViewPagerAdapter;
import com.renvozo.meiyin.app.design.edit.adapters.StickerPagerAdapter;
import com.renvozo.meiyin.app.design.edit.adapters.TemplatePagerAdapter;
import com.renvozo.meiyin.app.design.edit.event.ArtChangedEvent;
import com.renvozo.meiyin.app.design.edit.event.CancelStyleEvent;
import com.renvozo.meiyin.app.design.edit.event.ClickStickerEvent;
import com.renvozo.meiyin.app.design.edit.event.ClickTextEntryEvent;
import com.renvozo.meiyin.app.design.edit.event.ConfirmEvent;
import com.renvozo.meiyin.app.design.edit.event.DownLoadSketchModelEvent;
import com.renvozo.meiyin.app.design.edit.event.MaterialCategoryCheckedEvent;
import com.renvozo.meiyin.app.design.edit.event.SelectTemplateEvent;
import com.renvozo.meiyin.app.design.edit.event.SetPhotoEvent;
import com.renvozo.meiyin.app.design.edit.event.SketchChangedEvent;
import com.renvozo.meiyin.app.design.edit.event.SketchPhotoChanged;
import com.renvozo.meiyin.app.design.edit.event.StyleChangedEvent;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.app.design.edit.model.StickerPageBean;
import com.renvozo.meiyin.app.design.edit.widget.EditTabView;
import com.renvozo.meiyin.app.design.edit.widget.MaterialViewPager;
import com.renvozo.meiyin.app.design.edit.widget.ViewWrapper;
import com.renvozo.meiyin.app.morematerial.MeiYinMoreMaterialActivity;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.network.download.DownloadLiveData;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.LoadingUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.decoration.RecyclerItemDecoration;
import com.renvozo.meiyin.widget.CustomLinearLayoutManager;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 主编辑页 Fragment
 */
public class EditFragment extends Fragment implements EditContract.View {

    /**
     * TAG and DEG gate the TraceLog output, so the traces are produced only when MeiYin reports a
     * debug build.
     */
    private static final String TAG = "EditFragment";
    private static final boolean DEG = MeiYin.isDebug();
    /**
     * One duration in milliseconds for the toolbar slide, the pager height change and the panel
     * slides. The top-bar screenshot slides in half of it, 150 ms.
     */
    private static final int DURATION_EDIT_TRANSITION = 300;
    /**
     * Lower bound for how long the loading overlay stays up once an art style starts. If a result
     * arrives 600 ms after setLoadingVisibility(true), onApplyArtDone delays the hide by the
     * remaining 900 ms.
     */
    private static final int DURATION_MIN_SHOW_MILLIS = 1500;
    private DesignLaunchParams mDesignParams;
    /**
     * Carries style results and delayed loading hides. onDestroy removes every pending post, so a
     * delayed hide cannot touch views after the fragment is gone.
     */
    private Handler mHandler = new Handler();
    /**
     * The params are stored under "design_param" and read back in onCreateView. A fragment created
     * any other way has mDesignParams null, and initData then skips all auto-apply setup.
     */
    public static EditFragment newInstance(DesignLaunchParams params) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("design_param", params);
        EditFragment fragment = new EditFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    //****************以下为UI******************
    private LinearLayout mEditItemContainer;
    private RecyclerView mStyleRecyclerView;
    /**
     * Style-strip adapters keyed by style entry id. The map is created in initEditTabData and
     * filled in the photo callback of setPhoto, with at most two entries, one per style tab.
     */
    private SparseArray<StyleBaseAdapter> mStyleAdapters;
    private TextView mStyleTab1;
    private TextView mStyleTab2;

    //****************底部素材/贴纸******************
    private View mEditStyleView;
    private View mEditMaterialView;
    private RecyclerView mCategoryRv;
    private CategoryAdapter mCategoryAdapter = new CategoryAdapter();
    private MaterialViewPager mMaterialViewPager;
    private ViewWrapper mViewPagerWrapper;
    /**
     * Pager heights swapped in by setMaterialType: template and combination pages use a fixed
     * dimension, sticker pages fit two item rows plus three gaps.
     */
    private int mMaterialRvHeight,mStickerRvHeight;
    /**
     * The same 10 dp spacing separates style items, and setStyleAreaVisible leaves it out of the
     * distance it slides the style strip when hiding it.
     */
    private RecyclerItemDecoration mMaterialItemDecoration = new RecyclerItemDecoration(DeviceUtil.dip2px(MATERIAL_DECORATION_SPACING_IN_DP));
    public static final int MATERIAL_DECORATION_SPACING_IN_DP = 10;
    public static final int STICKER_DECORATION_SPACING_IN_DP = 5;

    //****************贴纸******************
    private StickerPagerAdapter mStickerPagerAdapter;
    /**
     * Sticker pages: index 0 is always the hot page (category id -2) and the rest are downloaded
     * categories. mStickerCategoryData holds the same bean objects for the category strip, so the
     * two lists must be changed together.
     */
    private List<MaterialPageBean<StickerOrTemplateBean>> mStickerPageBeans = new ArrayList<>();
    private List<MaterialPageBean> mStickerCategoryData = new ArrayList<>();
    //****************模板********************
    private TemplatePagerAdapter mTemplatePageAdapter;
    /**
     * Template pages: index 0 is the hot page (-2) and index 1 the downloaded or history page
     * (-1). That is why the download paths jump the pager to item 1.
     */
    private List<MaterialPageBean<StickerOrTemplateBean>> mTemplatePageBeans = new ArrayList<>(2);
    private List<MaterialPageBean> mTemplateCategoryData = new ArrayList<>(2);
    //****************套图********************
    private CombinationPagerAdapter mCombinationAdapter;
    /**
     * Combination pages use the same layout as template pages: hot at 0, downloaded at 1.
     */
    private List<MaterialPageBean<CombinationBean>> mCombinationPageBeans = new ArrayList<>(2);
    private List<MaterialPageBean> mCombinationCategoryData = new ArrayList<>(2);

    //****************定制工具栏******************
    private Toolbar mToolBar;
    private ImageView mTopBarScreenShotIv;
    private EditAdapter mEditAdapter;

    //****************其他******************
    private Bitmap mOriginalBitmap;
    /**
     * Kept only so onDestroy can recycle it and so the hand-drawn style can be offered. A null
     * value disables the freehand adapter.
     */
    private NativeBitmap mOriginalNativeBitmap;
    private List<CustomBean.MaterialEntry> mStyleEntryList;
    private String mOriginPhotoPath;
    private String mPhotoImageType;
    private long mApplyStyleStartTime;
    /**
     * The freehand style entry, captured while building the style adapters. checkSketchModelEnable
     * returns false until it is set.
     */
    private CustomBean.MaterialEntry mSketchStyleBean;
    /**
     * 0 means no style applied (original photo). Every style result callback compares its styleId
     * with this value, so a result for a style the user has already left is ignored.
     */
    private int mSelectedStyleId;
    private String mCurrentStylePackageUrl;
    private String mCurrentStyleType;
    private Bitmap mBeatifyBitmap;
    private boolean mSketchModelEnable;
    /**
     * Set when a delayed loading hide is scheduled. Any later setLoadingVisibility call clears it,
     * which cancels that scheduled hide.
     */
    private boolean mIsNeedHide;
    /**
     * Pending selections from restoreEditState, applied only when the template or combination
     * pager adapter is created later in setMaterialLayoutType.
     */
    private int mRestoreSelectTemplateId;
    private int mRestoreSelectCombinationId;
    private boolean mIsRestoreSelectTemplateHot;
    private boolean mIsRestoreSelectCombinationHot;
    /**
     * Material ids from the launch params. They are passed to the more-material screen and to
     * every EffectViewModel query that loads downloaded materials.
     */
    private int[] mEffectMaterialIds;
    /**
     * Id picked on the more-material screen that could not be applied yet. The initDownload*
     * observers consume it when a matching item shows up, then reset it to 0.
     */
    private int mIdFromMoreMaterial;
    private boolean mMoreMaterialSelectPhoto;
    /**
     * True from the setPhoto(path, force) request until the photo callback finishes. Style item
     * clicks are ignored during that window.
     */
    private boolean mIsPreparePhoto;
    private boolean mInitDownloadCombination;
    private boolean mInitDownloadSticker;
    private boolean mInitDownloadTemplate;
    private List<CustomBean.MaterialEntry> mMaterialEntryList;
    private int mDefaultSelectIndex;
    private CustomBean.MaterialEntry mSelectedMaterialEntry;
    private boolean mIsStyleVisible;
    /**
     * Index of the entry tab to select automatically once the photo or SKU is ready. -1 means
     * nothing is pending, and it is reset to -1 once consumed.
     */
    private int mAutoApplyEntryIndex = -1;
    /**
     * Album tab that was clicked while no photo existed. onSelectedPhoto selects it after the user
     * picks a photo.
     */
    private int mAlbumTabIndex = -1;
    private  int mDownloadMaterialID;
    private boolean mIsAutoApplyMaterial;
    private String mAutoApplyMaterialType;
    private StickerOrTemplateBean mAutoApplyStickerBean;
    /**
     * Records that the photo callback ran while an auto-apply was still pending. onSkuPrepared
     * waits for it before auto-selecting a template or combination entry.
     */
    private boolean mHasInitPhoto;
    /**
     * First usable material of each hot category, captured in initEditTabData. checkHotData uses
     * it to request the hot page contents on demand.
     */
    private CustomBean.Material mHotStickerMaterial;
    private CustomBean.Material mHotTemplateMaterial;
    private CustomBean.Material mHotCombinationMaterial;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Arguments are read here rather than in onCreate. initData, which runs from
        // onViewCreated, depends on mDesignParams already being set.
        if (getArguments() != null) {
            mDesignParams = getArguments().getParcelable("design_param");
        }
        return inflater.inflate(R.layout.meiyin_custom_fragment_design_edit, container, false);
    }

    /**
     * initViews must run first, because initData moves mToolBar and may replay initEditTabData,
     * which needs the tab container.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // 初始化控件
        initViews(view);
        //初始化数据
        initData();
    }

    @Override
    public void onResume() {
        // Resumes the Glide requests that onPause paused, so style previews that were interrupted
        // continue loading.
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Glide.with(this).isPaused()) {
            Glide.with(this).resumeRequests();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() == null) {
            return;
        }
        Glide.with(this).pauseRequests();
    }

    @Override
    public void onDestroy() {
        // The native bitmap handed in by the photo callback is released here if it has not been
        // recycled already.
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        if (mOriginalNativeBitmap != null && !mOriginalNativeBitmap.isRecycled()) {
            mOriginalNativeBitmap.recycle();
        }
    }

    private void initData() {
        // Sticker height example: with an item height of 100 px and 5 dp at 15 px, the pager is 2
        // × 100 + 3 × 15 = 245 px.
        mMaterialRvHeight = (int) getResources().getDimension(R.dimen.meiyin_design_edit_material_recycler_height);
        //两行，三个间距
        mStickerRvHeight = (int) (getResources().getDimension(R.dimen.meiyin_design_sticker_item_height) * 2 + DimenUtil.dp2px(STICKER_DECORATION_SPACING_IN_DP) * 3);
        // Two auto-apply modes come from the launch params: a ready sticker bean, or a material id
        // with a type string to find later among the downloaded templates, stickers or
        // combinations.
        if (mDesignParams != null) {
            mEffectMaterialIds = mDesignParams.suitableMaterialIds;
            mDownloadMaterialID = mDesignParams.materialId;
            mAutoApplyStickerBean = mDesignParams.autoApplySticker;
            if (mAutoApplyStickerBean != null) {
                // is sticker
                mAutoApplyMaterialType = "sticker";
                mIsAutoApplyMaterial = true;
                // The sticker counts as downloaded (progress 100) only if its preview file already
                // exists locally; otherwise progress -1 marks it for download.
                String icon = SDCardUtil.getStickerPath(mAutoApplyStickerBean.preview);
                boolean exists = new File(icon).exists();
                mAutoApplyStickerBean.progress = exists ? 100 : -1;
                // Cancels the upward offset set in initViews, so the toolbar is shown at once
                // instead of waiting for the enter animation.
                mToolBar.setTranslationY(0);
            } else if (mDownloadMaterialID > 0) {
                // 贴纸、模板或套图
                mAutoApplyMaterialType = mDesignParams.materialType;
                mIsAutoApplyMaterial = true;
            }
        }
        // initEditTabData may have been called before the view existed, and then it only cached
        // its arguments. Both lists being non-null means such a call happened, so it is replayed
        // now.
        if (mStyleEntryList != null && mMaterialEntryList != null) {
            initEditTabData(mMaterialEntryList, mStyleEntryList, mDefaultSelectIndex);
        }
    }

    private void initViews(View view) {
        Activity activity = getActivity();
        // Views cannot be looked up once the activity is gone or finishing. Every later field
        // stays null and the callers check getActivity() before using them.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The toolbar and its screenshot overlay belong to the activity layout, not to this
        // fragment's view.
        mToolBar = getActivity().findViewById(R.id.meiyin_custom_goods_top_bar);
        mTopBarScreenShotIv = getActivity().findViewById(R.id.meiyin_enter_top_bar_screen_shot_iv);
        mEditItemContainer = view.findViewById(R.id.meiyin_custom_design_edit_container);

        //滤镜列表View
        mStyleRecyclerView = view.findViewById(R.id.meiyin_custom_design_style_rv);
        mStyleRecyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mStyleRecyclerView.addItemDecoration(mMaterialItemDecoration);
        mStyleRecyclerView.setHasFixedSize(true);
        mStyleRecyclerView.setItemViewCacheSize(0);

        // Starts the toolbar one toolbar height above its place. startTransitionAnim later slides
        // it to 0 for the enter transition.
        mToolBar.setTranslationY(-((MeiYinBaseActivity) getActivity()).getToolbarHeight());

        //滤镜条区域
        mEditStyleView = view.findViewById(R.id.meiyin_design_edit_style_ll);
        //底部素材贴纸区域
        mEditMaterialView = view.findViewById(R.id.meiyin_design_edit_material_ll);
        //Category分类标签列表
        mCategoryRv = view.findViewById(R.id.meiyin_design_edit_material_category_tv);
        mCategoryRv.setItemViewCacheSize(0);
        mCategoryRv.setHasFixedSize(true);
        mCategoryRv.setHorizontalScrollBarEnabled(false);
        mCategoryRv.setLayoutManager(new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mCategoryRv.setAdapter(mCategoryAdapter);
        //Category点击将跳转到指定页
        mCategoryAdapter.setOnItemClickListener((v, position, itemData) -> {
            // Jumps without animation. The pager's page-selected listener then updates the
            // category highlight, so both strips stay in step.
            mMaterialViewPager.setCurrentItem(position, false); //切换至指定页
        });
        //素材列表ViewPager
        mMaterialViewPager = view.findViewById(R.id.meiyin_design_edit_material_vp);
        mViewPagerWrapper = new ViewWrapper(mMaterialViewPager);
        // Runs for every page change. It scrolls the category strip to the page, highlights its
        // category, and on the hot page (position 0) checks whether hot data still has to be
        // fetched.
        mMaterialViewPager.setOnPageSelectedListener((position, itemData) -> {
            mCategoryRv.smoothScrollToPosition(position); //与Category联动
            if (position > 0 && mMaterialViewPager.getAdapter() == mStickerPagerAdapter) {
                // Compared before setSelectId updates the highlight, so the subcategory event is
                // logged only when the category really changes and only for sticker pages past the
                // hot page.
                if (mCategoryAdapter.getSelectId() != itemData.categoryId) {
                    MeiYin.logEvent("mtdz_design_stickerspic_click", "贴纸二级分类ID",
                            String.valueOf(mStickerPagerAdapter.getItem(position).categoryId));
                }
            }
            mCategoryAdapter.setSelectId(itemData.categoryId);   //更新选中效果
            if (position == 0) {  //如果是热门Tab，检测是否需要加载热门数据
                checkHotData();
            }
        });

        // Swaps the style strip between the art and hand-drawn adapters. Tags are the style
        // entries set in setPhoto, so an untagged tab has not been filled yet, and clicking the
        // active tab does nothing.
        View.OnClickListener mOnStickerEntryClickListener = v -> {
            if (v.getTag() == null) {
                return;
            }
            if (v.isSelected()) {
                return;
            }
            CustomBean.MaterialEntry tag = (CustomBean.MaterialEntry) v.getTag();

            StyleBaseAdapter adapter = mStyleAdapters.get(tag.id);
            mStyleRecyclerView.setAdapter(adapter);
            // Scrolls so the current item has up to two items before it. mCurrentPosition 5
            // scrolls to 3, while 1 or 2 scroll to 0.
            int position = adapter.mCurrentPosition - 2 > 0 ? adapter.mCurrentPosition - 2 : 0;
            mStyleRecyclerView.scrollToPosition(position);
            mStyleTab1.setSelected(v == mStyleTab1);
            mStyleTab2.setSelected(v == mStyleTab2);
        };

        mStyleTab1 = view.findViewById(R.id.meiyin_design_edit_album_tab_1);
        mStyleTab1.setOnClickListener(mOnStickerEntryClickListener);
        mStyleTab2 = view.findViewById(R.id.meiyin_design_edit_album_tab_2);
        mStyleTab2.setOnClickListener(mOnStickerEntryClickListener);

        //MoreTab
        View moreView = view.findViewById(R.id.meiyin_design_edit_material_more_tv);
        // Maps the selected entry type to a more-material type id and a log label. Sticker is the
        // default for any type other than combination or template.
        moreView.setOnClickListener(v13 -> {
            if (mSelectedMaterialEntry == null) {
                return;
            }
            int moreType = EffectMaterialType.STICKER.getTypeId();
            String type = "sticker";
            if (TextUtils.equals(mSelectedMaterialEntry.type, "combination")) {
                moreType = EffectMaterialType.COMBINATION.getTypeId();
                type = "combo";
            } else if (TextUtils.equals(mSelectedMaterialEntry.type, "template")) {
                moreType = EffectMaterialType.TEMPLATE.getTypeId();
                type = "template";
            }
            String goodsId = mEditAdapter.getGoodsId();
            // The more-material screen opens only when a goods id is known, but the click is
            // logged in every case.
            if (!TextUtils.isEmpty(goodsId)) {
                // The minimum photo size is derived from the launch photoCheckPercent, and its
                // first and second elements are passed on as separate arguments.
                int size[] = mEditAdapter.getMinimumPhotoSize(mDesignParams.photoCheckPercent);
                MeiYinMoreMaterialActivity.launch(getActivity(),
                        moreType,
                        goodsId,
                        mEffectMaterialIds,
                        size[0],
                        size[1],
                        mEditAdapter.isPhotoNotNull());
            }
            MeiYin.logEvent("mtdz_design_more_click", "tab名", type);
        });
    }

    private void checkHotData() {
        // Requests hot data only for the pager now showing, only when its hot material is known,
        // and only while page 0 is still empty, so repeat visits do not fetch again. Page 0 exists
        // whenever the hot material is set, because initEditTabData creates both together.
        if (mMaterialViewPager.getAdapter() == mStickerPagerAdapter) {
            if (mHotStickerMaterial != null) {
                MaterialPageBean bean = mStickerPageBeans.get(0);
                if (CollectionUtils.isEmpty(bean.materialList)) {
                    EventBus.getDefault().post(new MaterialCategoryCheckedEvent(mHotStickerMaterial, "sticker"));
                }
            }
        } else if (mMaterialViewPager.getAdapter() == mTemplatePageAdapter) {
            if (mHotTemplateMaterial != null) {
                MaterialPageBean bean = mTemplatePageBeans.get(0);
                if (CollectionUtils.isEmpty(bean.materialList)) {
                    EventBus.getDefault().post(new MaterialCategoryCheckedEvent(mHotTemplateMaterial, "template"));
                }
            }
        } else {
            if (mHotCombinationMaterial != null) {
                MaterialPageBean bean = mCombinationPageBeans.get(0);
                if (CollectionUtils.isEmpty(bean.materialList)) {
                    EventBus.getDefault().post(new MaterialCategoryCheckedEvent(mHotCombinationMaterial, "combination"));
                }
            }
        }
    }

    @Override
    public void initEditTabData(List<CustomBean.MaterialEntry> materialEntryList, List<CustomBean.MaterialEntry> styleEntryList, int defaultSelectIndex) {
        // Arguments are cached before the activity check, so initData can replay this call once
        // the view is ready.
        mMaterialEntryList = materialEntryList;
        mStyleEntryList = styleEntryList;
        mDefaultSelectIndex = defaultSelectIndex;
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        //底部Tab栏已经初始化则不再初始化
        if (mEditItemContainer.getChildCount() > 0) {
            return;
        }
        //编辑Tab Entry
        View.OnClickListener mOnEntryClickListener = v -> {
            if (MeiYinBaseActivity.isProcessing(500) || mEditAdapter.isProgressBarVisible()) {
                return;
            }
            if (v.isSelected()) {
                return;
            }
            //点击的Tab下标
            int tag = (int) v.getTag();
            onClickMaterialEntry(tag, true);
        };
        //底部Tab栏布局参数
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        for (int i = 0; i < materialEntryList.size(); i++) {
            CustomBean.MaterialEntry materialEntry = materialEntryList.get(i);
            // Only the first entry of the sticker, template and combination types builds pages. A
            // later entry of the same type is skipped by continue, and its tab view is not added
            // either.
            if (TextUtils.equals("sticker", materialEntry.type)) {
                if (mStickerPageBeans.size() > 0) {
                    continue;
                }
                // Remembers the tab index of the entry whose type matches the pending auto-apply
                // type, for the deferred selection below or in onSkuPrepared.
                if (TextUtils.equals(mAutoApplyMaterialType, "sticker")) {
                    mAutoApplyEntryIndex = i;
                }
                // Page ids follow the pager layout: -2 is the hot page and, for templates and
                // combinations, -1 is the downloaded page.
                MaterialPageBean<StickerOrTemplateBean> categoryHotBean = new MaterialPageBean<>(-2);
                mStickerPageBeans.add(categoryHotBean);
                mStickerCategoryData.add(categoryHotBean);
                if (!CollectionUtils.isEmpty(materialEntry.childList)) {
                    mHotStickerMaterial = materialEntry.childList.get(0);
                }
            } else if (TextUtils.equals("template", materialEntry.type)) {
                if (mTemplatePageBeans.size() > 0) {
                    continue;
                }
                if (TextUtils.equals(mAutoApplyMaterialType, "template")) {
                    mAutoApplyEntryIndex = i;
                }
                MaterialPageBean<StickerOrTemplateBean> categoryHotBean = new MaterialPageBean<>(-2);
                mTemplateCategoryData = new ArrayList<>(2);
                mTemplatePageBeans.add(categoryHotBean);
                mTemplateCategoryData.add(categoryHotBean);
                MaterialPageBean<StickerOrTemplateBean> categoryHisBean = new MaterialPageBean<>(-1);
                mTemplatePageBeans.add(categoryHisBean);
                mTemplateCategoryData.add(categoryHisBean);

                // The hot template is the first child that fits the design's orientation, as
                // judged by isValidMaterial.
                if (!CollectionUtils.isEmpty(materialEntry.childList)) {
                    for (CustomBean.Material material : materialEntry.childList) {
                        if (isValidMaterial(material.vertical)) {
                            mHotTemplateMaterial = material;
                            break;
                        }
                    }
                }
            } else if (TextUtils.equals("combination", materialEntry.type)) {
                if (mCombinationPageBeans.size() > 0) {
                    continue;
                }
                if (TextUtils.equals(mAutoApplyMaterialType, "combination")) {
                    mAutoApplyEntryIndex = i;
                }
                MaterialPageBean<CombinationBean> categoryHotBean = new MaterialPageBean<>(-2);
                mCombinationPageBeans.add(categoryHotBean);
                mCombinationCategoryData.add(categoryHotBean);
                MaterialPageBean<CombinationBean> categoryHisBean = new MaterialPageBean<>(-1);
                mCombinationPageBeans.add(categoryHisBean);
                mCombinationCategoryData.add(categoryHisBean);

                if (!CollectionUtils.isEmpty(materialEntry.childList)) {
                    mHotCombinationMaterial = materialEntry.childList.get(0);
                }
            }
            EditTabView view = new EditTabView(getActivity());
            view.setData(materialEntry.name, materialEntry.picUrl, materialEntry.tabAppearance);
            view.setOnClickListener(mOnEntryClickListener);
            view.setTag(i);
            mEditItemContainer.addView(view, llp);
        }
        // A sticker auto-apply waits one post so the tab views are attached before the entry is
        // selected. Otherwise the default tab, when non-negative, is selected at once.
        if (mIsAutoApplyMaterial && mAutoApplyEntryIndex >= 0
                && TextUtils.equals(mAutoApplyMaterialType, "sticker")) {
            mEditItemContainer.post(() -> {
                onClickMaterialEntry(mAutoApplyEntryIndex, false);
                mAutoApplyEntryIndex = -1;
            });
        } else if (defaultSelectIndex >= 0) {
            onClickMaterialEntry(defaultSelectIndex, false);
        }
        // Created only after the possible default tab click above. It is filled later by the photo
        // callback, which the setPhoto call below triggers.
        mStyleAdapters = new SparseArray<>(styleEntryList.size());
        //设置相册图片
        setPhoto(mEditAdapter.getPhotoPath(), true);

        checkSketchModelEnable();

        startTransitionAnim(true);
    }

    private boolean isValidMaterial(int vertical) {
        // For design type 4 the material's vertical flag must match the custom area's shape. A
        // ratio of 0.75 (under 1) requires vertical == 1, while a ratio of 1.5 requires 0. Every
        // other design type accepts any material.
        if (4 == mDesignParams.designType) {
            return vertical == (mEditAdapter.getCustomAreaRatio() < 1 ? 1 : 0);
        }
        return true;
    }

    /**
     * 检测模型是否存在并可用
     */
    private boolean checkSketchModelEnable() {
        // Returns true only when the sketch model zip on disk matches the entry's modelMd5 and the
        // extracted MPH file exists. The result is cached in mSketchModelEnable.
        if (mSketchStyleBean == null) {
            return false;
        }
        if (mSketchModelEnable) {
            return true;
        }
        File sketchZipFile = new File(SDCardUtil.getSketchModelZipPath());
        if (sketchZipFile.exists()) {
            String MD5 = BitmapUtil.getFileMD5(sketchZipFile);
            if (!TextUtils.isEmpty(MD5) && MD5.equals(mSketchStyleBean.modelMd5)
                    && new File(SDCardUtil.getSketchMPHPath()).exists()) {
                mSketchModelEnable = true;
            } else {
                EventBus.getDefault().post(new DownLoadSketchModelEvent(mSketchStyleBean.modelUrl));
                SDCardUtil.deleteDir(new File(SDCardUtil.getSketchModelPath()));
            }
        } else {
            EventBus.getDefault().post(new DownLoadSketchModelEvent(mSketchStyleBean.modelUrl));
        }
        return mSketchModelEnable;
    }

    @Override
    public void showGuidePopupWindow() {

    }


    public void onClickMaterialEntry(int index, boolean needMtaLog) {
        if (DEG) {
            TraceLog.d(TAG, "onClickMaterialEntry() called with: index = [" + index + "]");
        }
        boolean isMaterialTab = true;
        // The EditAdapter switches to the entry and returns it. Album, text and material entries
        // each need a different panel.
        CustomBean.MaterialEntry mMaterialEntry = mEditAdapter.setCurrentMaterialEntry(index);
        if ("album".equals(mMaterialEntry.type)) {
            isMaterialTab = false;
            // With no photo yet, the album tab is remembered and the album picker is opened. The
            // tab is not marked selected until onSelectedPhoto calls this method again.
            if (mEditAdapter.isPhotoNotNull()) {
                setMaterialLayoutType(mMaterialEntry.type);
                isMaterialTab = true;
            } else {
                mAlbumTabIndex = index;
                EventBus.getDefault().post(new LaunchAlbumEvent());
            }
        } else if ("text".equals(mMaterialEntry.type)) {
            // Text entries only post an event. The previous tab stays selected and the panel is
            // not changed.
            isMaterialTab = false;
            EventBus.getDefault().post(new ClickTextEntryEvent(mMaterialEntry.id));
        } else {
            setMaterialLayoutType(mMaterialEntry.type);
        }
        //设置选中
        if (isMaterialTab) {
            mSelectedMaterialEntry = mMaterialEntry;
            // Child order matches the index only while no entry was skipped as a duplicate type in
            // initEditTabData.
            int itemCount = mEditItemContainer.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                mEditItemContainer.getChildAt(i).setSelected(i == index);
            }
        }
        if (needMtaLog) {
            // Shared analytics parameters: the goods id when known, plus the SDK version.
            Map<String, String> params = new HashMap<>();
            if (mEditAdapter.getGoodsId() != null) {
                params.put("商品ID", mEditAdapter.getGoodsId());
            }
            params.put("版本", MeiYin.SDK_VERSION);
            if ("album".equals(mMaterialEntry.type)) {
                if (TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent("meiyin_sheji_xiangce");
                } else {
                    MeiYin.logEvent("mtdz_design_photo_click", params);
                }
            } else if ("sticker".equals(mMaterialEntry.type)) {
                if (TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent("meiyin_sheji_sucai");
                } else {
                    MeiYin.logEvent("mtdz_design_sticker_click", params);
                }
            } else if ("text".equals(mMaterialEntry.type)) {
                if (TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent("meiyin_sheji_ziti");
                } else {
                    MeiYin.logEvent("mtdz_design_text_click", params);
                }
            } else if ("template".equals(mMaterialEntry.type)) {
                if (TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent("meiyin_sheji_moban");
                } else {
                    MeiYin.logEvent("mtdz_design_template_click", params);
                }
            } else if ("combination".equals(mMaterialEntry.type)) {
                if (!TextUtils.equals("sdk", "app")) {
                    MeiYin.logEvent("mtdz_design_combo_click", "商品ID", mEditAdapter.getGoodsId());
                }
            }
        }
    }

    /**
     * 重置非当前风格列表的选中状态
     */
    private void onStyleChanged() {
        // Calls reset on every style adapter except the one on screen. Only the visible strip
        // keeps a selection, and the hidden adapters return to positions 1/1.
        RecyclerView.Adapter currentAdapter = mStyleRecyclerView.getAdapter();
        for (int i = 0; i < mStyleAdapters.size(); i++) {
            StyleBaseAdapter adapter = mStyleAdapters.get(mStyleAdapters.keyAt(i));
            if (adapter == currentAdapter) {
                continue;
            } else {
                adapter.reset();
            }
        }
    }

    /**
     * 刷新素材下载状态，下载完成后应用风格
     */
    private void onStyleDownloadProgressChanged(MaterialModel model, DownloadStatus downEntity) {
        // The style strip may not exist if initViews returned early, so progress updates are then
        // dropped.
        if (mStyleRecyclerView == null) {
            return;
        }
        if (DEG) {
            TraceLog.v(TAG, "download status:" + downEntity);
        }
        // A failed download sets progress -1. The next click then finds the package not downloaded
        // and starts the download again.
        if (downEntity.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
            model.progress = -1;
        } else {
            model.progress = downEntity.getProgress();
        }
        // Art packages are usable as soon as they are downloaded, while hand-drawn packages must
        // first be unzipped. Each path renders only if its style is still the selected one.
        if (downEntity.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
            if (DEG) {
                TraceLog.i(TAG, "updateDownloadProgress() : applyStyle");
            }
            if (model.type == MaterialModel.TYPE_ART_PIC && model.data.getId() == mSelectedStyleId) {
                EventBus.getDefault().post(new StyleChangedEvent(
                        mOriginalBitmap,
                        model,
                        SDCardUtil.getArtPicLocalPath(mOriginPhotoPath, mSelectedStyleId),
                        mPhotoImageType));
            }
        } else if (downEntity.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
            if (model.type == MaterialModel.TYPE_SKETCH && model.data.getId() == mSelectedStyleId) {
                // Rendering the sketch also needs the face model, and checkSketchModelEnable
                // starts a model download if the model is missing.
                if (checkSketchModelEnable()) {
                    EventBus.getDefault().post(new SketchChangedEvent(mOriginPhotoPath,
                            SDCardUtil.getSketchPackagePath(String.valueOf(model.data.getId())),
                            SDCardUtil.getSketchImageCachePath(String.valueOf(model.data.getId()), mOriginPhotoPath),
                            model.data.getId()));
                }
            }
        }
    }


    @Override
    public void setEditAdapter(EditAdapter adapter) {
        // Must run before initEditTabData and before any click handler runs, since those read this
        // adapter without null checks.
        mEditAdapter = adapter;
    }

    @Override
    public void startTransitionAnim(final boolean enterTransition) {
        // Without the activity, toolbar, screenshot view or fragment view there is nothing to
        // animate, so only the guide hook runs.
        if (getActivity() == null || getActivity().isFinishing() || mToolBar == null || getView() == null || mTopBarScreenShotIv == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                showGuidePopupWindow();
            }
            return;
        }
        Bitmap topBarScreenShot = ((MeiYinDesignActivity) getActivity()).getTopBarScreenShot();
        // On enter, a screenshot of the previous top bar covers the toolbar while the two slide
        // past each other. A recycled screenshot is skipped.
        if (topBarScreenShot != null && enterTransition) {
            if (!topBarScreenShot.isRecycled()) {
                mTopBarScreenShotIv.setImageBitmap(topBarScreenShot);
                mTopBarScreenShotIv.setVisibility(View.VISIBLE);
            }
        }
        // The animation starts in the first pre-draw pass, after layout, so getHeight() returns
        // real sizes for the toolbar and the screenshot.
        getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mToolBar
                        .animate()
                        .translationY(enterTransition ? 0 : -mToolBar.getHeight())
                        .setDuration(DURATION_EDIT_TRANSITION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                showGuidePopupWindow();
                            }
                        })
                        .start();
                mTopBarScreenShotIv.animate().translationY(enterTransition ? -mTopBarScreenShotIv.getHeight() : 0).setDuration(DURATION_EDIT_TRANSITION / 2).start();
                // Removing the listener makes the animation start once. Returning false cancels
                // this frame, so the pre-animation state is not drawn first.
                getView().getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while a style is loading; cancelLoading then reverts to the last
        // applied style.
        return cancelLoading();
    }

    @Override
    public void setLoadingVisibility(boolean show) {
        // Clearing the flag here means any show or hide cancels a delayed hide scheduled by
        // onApplyArtDone. A show also restarts the minimum-display timer.
        mIsNeedHide = false;
        if (show) {
            mApplyStyleStartTime = System.currentTimeMillis();
        }
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The overlay is attached to the window's decor view, and tapping it cancels the style
        // being applied.
        LoadingUtil.setLoadingVisibility((ViewGroup) getActivity().getWindow().getDecorView(), show, v -> cancelLoading());
    }

    /**
     * 取消风格处理
     */
    private boolean cancelLoading() {
        // A style is loading when the adapter's requested position differs from the last applied
        // one. Reverting re-runs the last position without logging.
        final StyleBaseAdapter adapter = (StyleBaseAdapter) mStyleRecyclerView.getAdapter();
        if (adapter != null && adapter.isLoading()) {
            adapter.restoreLastApply();
            return true;
        }
        return false;
    }

    //设置底部素材/贴纸View区域可见性
    @Override
    public void setMaterialVisibility(boolean visible) {
        if (getView() == null) {
            return;
        }
        // Slides the whole fragment view down by the configured height to hide it, or back to 0 to
        // show it. clearAnimation drops any view animation still attached before the new one
        // starts.
        getView().clearAnimation();
        getView().animate()
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .translationY(visible ? 0 : MeiYin.getApplication().getResources().getDimension(R.dimen.meiyin_custom_edit_window_translate_height))
                .start();
    }

    @Override
    public void onStyleProcessFailed(final int styleId) {
        // Failures for a style the user has already left are ignored. The revert and the toast are
        // run through mHandler.
        if (mSelectedStyleId == styleId) {
            mHandler.post(() -> {
                setLoadingVisibility(false);
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).restoreLastApply();
                CustomToast.getInstance().show(R.string.meiyin_custom_run_style_detector_failed);
            });
        }
    }

    private void setMaterialLayoutType(String type) {
        // Album hides the material pager and shows the style strip, provided style adapters exist.
        // Every other type shows the pager.
        boolean hide = "album".equals(type);
        if (!hide) {
            if ("sticker".equals(type)) {
                // Each pager adapter is created on first use only. Pending restore selections are
                // applied to it, and loading of downloaded materials starts once.
                if (mStickerPagerAdapter == null) {
                    mStickerPagerAdapter = new StickerPagerAdapter(mStickerPageBeans);
                    initDownloadStickerData();
                }
                setMaterialType(mStickerPagerAdapter, mStickerCategoryData, mStickerRvHeight);
            } else if ("template".equals(type)) {
                if (mTemplatePageAdapter == null) {
                    mTemplatePageAdapter = new TemplatePagerAdapter(mTemplatePageBeans, mEditAdapter.getGoodsId());
                    if (mRestoreSelectTemplateId > 0) {
                        mTemplatePageAdapter.restoreSelectedState(mRestoreSelectTemplateId, mIsRestoreSelectTemplateHot);
                    }
                    initDownloadTemplateData();
                }
                setMaterialType(mTemplatePageAdapter, mTemplateCategoryData, mMaterialRvHeight);
            } else if ("combination".equals(type)) {
                if (mCombinationAdapter == null) {
                    mCombinationAdapter = new CombinationPagerAdapter(mCombinationPageBeans, mEditAdapter.getGoodsId());
                    if (mRestoreSelectCombinationId > 0) {
                        mCombinationAdapter.restoreSelectedState(mRestoreSelectCombinationId, mIsRestoreSelectCombinationHot);
                    }
                    initDownloadCombinationData();
                }
                setMaterialType(mCombinationAdapter, mCombinationCategoryData, mMaterialRvHeight);
            }
            checkHotData();
        }
        //设置滤镜区域
        setStyleAreaVisible(hide && mStyleAdapters.size() > 0);
        //设置素材区域
        setMaterialAreaVisible(!hide);
    }

    /**
     * 隐藏Loading并应用处理后的图片
     */
    private void hideLoadingAnim(Bitmap cmpBitmap, int filterType) {
        // filterType 0 is an art result, which goes through replaceArtPic and ArtChangedEvent. Any
        // other value sets the bitmap on the photo directly. The loading overlay is hidden in both
        // cases.
        if (mEditAdapter.isPhotoNotNull() && cmpBitmap != null) {
            mBeatifyBitmap = cmpBitmap;
            if (filterType == 0) {
                replaceArtPic();
            } else {
                mEditAdapter.setPhotoImage(mBeatifyBitmap, false);
            }
        }
        setLoadingVisibility(false);
    }


    private void setStyleTabData(int tabIndex, int index) {
        // A negative index means the restored style id was not found among the entries, so the
        // selection falls back to 0 (original photo).
        if (index < 0) {
            mSelectedStyleId = 0;
        }
        // performClick goes through the tab listener, which installs that tab's adapter. The
        // scroll then keeps two items before the selection, so index 4 scrolls to 2.
        View view = tabIndex == 1 ? mStyleTab2 : mStyleTab1;
        view.performClick();
        if (index > 0) {
            int position = index - 2 > 0 ? index - 2 : 0;
            mStyleRecyclerView.scrollToPosition(position);
        }
    }

    // 手绘处理成功
    @Override
    public void onSketchApply(final int styleId, final Bitmap sketchBitmap) {
        // Results for a style that is no longer selected are dropped. The cached sketch path is
        // reported before the UI work, which runs through mHandler.
        if (mSelectedStyleId == styleId) {
            mBeatifyBitmap = sketchBitmap;
            String picPath = SDCardUtil.getSketchImageCachePath(String.valueOf(styleId), mOriginPhotoPath);
            EventBus.getDefault().post(new ConfirmEvent(true, styleId, picPath));
            mCurrentStyleType = "freehand";
            mHandler.post(() -> {
                hideLoadingAnim(sketchBitmap, 1);
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).onApplyFinish();
            });
        }
    }

    // 风格处理成功
    @Override
    public void onApplyArtDone(final int styleId, final Bitmap changedBitmap) {
        // Example: a style started at t = 0 and finished at 600 ms hides the loading overlay after
        // a further 900 ms. If setLoadingVisibility runs in that gap, mIsNeedHide is cleared and
        // the delayed hide and confirm are skipped.
        if (styleId == mSelectedStyleId) {
            final String picPath = SDCardUtil.getArtPicLocalPath(mOriginPhotoPath, mSelectedStyleId);
            long diff = System.currentTimeMillis() - mApplyStyleStartTime;
            if (diff < DURATION_MIN_SHOW_MILLIS) {
                mIsNeedHide = true;
                mHandler.postDelayed(() -> {
                    if (mIsNeedHide) {
                        hideLoadingAnim(changedBitmap, 0);
                        EventBus.getDefault().post(new ConfirmEvent(true, styleId, picPath));
                        mCurrentStyleType = "art";
                    }
                }, DURATION_MIN_SHOW_MILLIS - diff);
            } else {
                hideLoadingAnim(changedBitmap, 0);
                EventBus.getDefault().post(new ConfirmEvent(true, styleId, picPath));
                mCurrentStyleType = "art";
            }
            ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).onApplyFinish();
        }
    }

    /**
     * 替换原图为艺术效果图片
     */
    private void replaceArtPic() {
        ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).onApplyFinish();
        // Marks the current position as applied on the visible adapter, then hands the rendered
        // bitmap to the listeners of ArtChangedEvent.
        EventBus.getDefault().post(new ArtChangedEvent(mBeatifyBitmap));
    }

    /**
     * 是否有风格入口
     */
    private boolean hasStyleEntry() {
        // An empty or missing style entry list counts as no style entry. SetPhotoEvent receives
        // the negated value as its last argument.
        return mStyleEntryList != null && mStyleEntryList.size() > 0;
    }

    /**
     * 设置图片
     *
     * @param photoPath 原图路径
     */
    @Override
    public void setPhoto(final String photoPath, final Bitmap changeBitmap, final NativeBitmap nativeBitmap, final FaceData faceData, boolean forceShow) {
        // Results of the photo request. The work is moved onto the UI thread because views and
        // style adapters are changed.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // While an auto-apply is pending, only the deferred entry selection runs: a positive index
        // with a photo present selects the entry and clears it, otherwise mHasInitPhoto tells
        // onSkuPrepared the photo step has run. Style setup and the bitmap fields are skipped in
        // this path.
        activity.runOnUiThread(mAutoApplyEntryIndex >= 0 ? () -> {
            mEditItemContainer.post(() -> {
                if (mAutoApplyEntryIndex > 0 && mEditAdapter.isPhotoNotNull()) {
                    onClickMaterialEntry(mAutoApplyEntryIndex, false);
                    mAutoApplyEntryIndex = -1;
                } else {
                    mHasInitPhoto = true;
                }
                mEditAdapter.setChangeSideEnable(true);
            });
        } : () -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            mOriginalBitmap = changeBitmap;
            mOriginalNativeBitmap = nativeBitmap;
            // 是否可用于美化
            boolean enableBeautify = mOriginalNativeBitmap != null;
            // With forceShow and an earlier photo path, the old path and selected style are kept;
            // otherwise the new path replaces them and every adapter is reset.
            resetStyleData(photoPath, forceShow);
            // The style strip is hidden when there is no bitmap, when there are no style entries,
            // or when the only entry is freehand and cannot be used without a native bitmap.
            if ((mOriginalBitmap == null || mStyleEntryList == null || mStyleEntryList.isEmpty()) ||
                    (mStyleEntryList.size() == 1 && "freehand".equals(mStyleEntryList.get(0).type) && !enableBeautify)) {
                mIsStyleVisible = false;
            } else {
                mIsStyleVisible = true;
                mStyleTab1.setVisibility(View.GONE);
                mStyleTab2.setVisibility(View.GONE);
                int sticker = 0;
                int index = -1;
                boolean hasSketch = false;
                // At most two style entries are used, one per tab: tab 1 for index 0 and tab 2 for
                // index 1. A skipped freehand entry leaves its tab hidden.
                for (int i = 0; i < mStyleEntryList.size(); i++) {
                    if (i >= 2) {
                        break;
                    }
                    final CustomBean.MaterialEntry entry = mStyleEntryList.get(i);
                    StyleBaseAdapter adapter;
                    if ("freehand".equals(entry.type)) {
                        mSketchStyleBean = entry;
                        if (enableBeautify) {
                            adapter = new SketchAdapter();
                            hasSketch = true;
                        } else {
                            continue;
                        }
                    } else {
                        adapter = new ArtAdapter();
                    }
                    adapter.updateMaterialList(entry.childList);
                    mStyleAdapters.put(entry.id, adapter);
                    // Restores the selection inside the rebuilt adapter. Position 0 is the reset
                    // tile, so child j maps to position j + 1; a match at child 2 selects position
                    // 3 on tab i.
                    if (mSelectedStyleId != 0) {
                        for (int j = 0; j < entry.childList.size(); j++) {
                            if (entry.childList.get(j).id == mSelectedStyleId) {
                                sticker = i;
                                index = j + 1;
                                adapter.mCurrentPosition = j + 1;
                                adapter.mLastPosition = j + 1;
                                break;
                            }
                        }
                    }

                    TextView tabView = i == 0 ? mStyleTab1 : mStyleTab2;
                    tabView.setVisibility(View.VISIBLE);
                    tabView.setTag(entry);
                    tabView.setText(entry.name);
                }
                setStyleTabData(sticker, index);
                if (hasSketch) {
                    // Hands the photo, its face data and the native bitmap to the sketch pipeline,
                    // so hand-drawn styles can be rendered for this photo.
                    EventBus.getDefault().post(new SketchPhotoChanged(getActivity(), photoPath, faceData, mOriginalNativeBitmap));
                }
            }
            // The style strip shows only when styles are available and the current entry is the
            // album tab.
            setStyleAreaVisible(mIsStyleVisible && mEditAdapter.getCurrentMaterialEntry() != null && "album".equals(mEditAdapter.getCurrentMaterialEntry().type));
            // Derived from mOriginPhotoPath, which may still be the earlier path when
            // resetStyleData kept the old state.
            mPhotoImageType = BitmapUtil.getImageType(mOriginPhotoPath);
            mEditAdapter.setChangeSideEnable(true);
            mIsPreparePhoto = false;
        });
    }

    /**
     * 通知上层设置图片
     *
     * @param path        文件路径
     * @param forceChange 是否保留之前的风格数据
     */
    @Override
    public void setPhoto(String path, boolean forceChange) {
        // Blocks style clicks until the photo callback clears this flag.
        mIsPreparePhoto = true;
        Bitmap bitmap = null;
        // The earlier bitmap is reused only when forceChange is set and a previous photo exists.
        // Otherwise it is dropped and the photo is loaded again.
        if (!forceChange || TextUtils.isEmpty(mOriginPhotoPath)) {
            mOriginalBitmap = null;
        } else {
            bitmap = mOriginalBitmap;
        }
        EventBus.getDefault().post(new SetPhotoEvent(path, bitmap, mOriginalNativeBitmap, forceChange, !hasStyleEntry()));
        // An empty path without forceChange means the photo was removed: style state is cleared,
        // the strip is hidden, and the album tab loses its highlight.
        if (TextUtils.isEmpty(path) && !forceChange) {
            resetStyleData(null, false);
            setStyleAreaVisible(false);
            if (mSelectedMaterialEntry != null && TextUtils.equals("album", mSelectedMaterialEntry.type)) {
                int itemCount = mEditItemContainer.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    mEditItemContainer.getChildAt(i).setSelected(false);
                }
            }
            mStyleRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * 双面Tab切换时处理选中相册的显示
     */
    @Override
    public void onSideChanged(boolean frontSide) {
        // Switching to the back side while the album tab is current moves the selection back to
        // the default tab, provided a default exists.
        if (mDefaultSelectIndex >= 0 &&
                mEditAdapter.getCurrentMaterialEntry() != null &&
                "album".equals(mEditAdapter.getCurrentMaterialEntry().type) && !frontSide) {
            onClickMaterialEntry(mDefaultSelectIndex, false);
        }
    }

    @Override
    public void applyDownloadMaterial(int materialCategoryId, boolean selectPhoto, String download) {
        // Remembered for the download observers, which apply a material with a photo only when the
        // more-material screen did not choose one.
        mMoreMaterialSelectPhoto = selectPhoto;
        // Stickers only need the category page shown. If the category page does not exist yet, the
        // id stays in mIdFromMoreMaterial for initDownloadStickerData.
        if (mMaterialViewPager.getAdapter() == mStickerPagerAdapter) {
            mIdFromMoreMaterial = materialCategoryId;
            mCategoryAdapter.setSelectId(materialCategoryId);
            int position = mStickerPagerAdapter.getItemPosition(materialCategoryId);
            if (position >= 0) {
                if (mMaterialViewPager.getCurrentItem() != position) {
                    mMaterialViewPager.setCurrentItem(position, false);
                }
            }
        } else if (mMaterialViewPager.getAdapter() == mTemplatePageAdapter) {
            // When the adapter cannot apply the template yet, because downloaded data is not
            // loaded, the id is kept for the download observer. On success the downloaded page
            // (index 1) is shown.
            boolean isAutoApplyTemplate = mTemplatePageAdapter.autoApplyTemplate(materialCategoryId, selectPhoto);
            if (!isAutoApplyTemplate) {
                mIdFromMoreMaterial = materialCategoryId;
            } else {
                mMaterialViewPager.setCurrentItem(1, false);
            }
        } else if (mMaterialViewPager.getAdapter() == mCombinationAdapter) {
            boolean isAutoApplyCombination = mCombinationAdapter.autoApplyCombination(materialCategoryId, selectPhoto);
            if (!isAutoApplyCombination) {
                mIdFromMoreMaterial = materialCategoryId;
            } else {
                mMaterialViewPager.setCurrentItem(1, false);
            }
        }
        // A downloaded sticker file is wrapped in a bean marked complete (progress 100) and
        // auto-added, and posted as a sticker click so it lands on the design.
        if (!TextUtils.isEmpty(download)) {
            StickerOrTemplateBean bean = new StickerOrTemplateBean();
            bean.parentId = materialCategoryId;
            bean.localPath = download;
            bean.preview = download;
            bean.isAutoAdd = true;
            bean.isFromDownload = true;
            bean.progress = 100;
            EventBus.getDefault().post(new ClickStickerEvent(bean));
        }
    }

    @Override
    public void updateTemplateProgress(StickerOrTemplateBean bean, DownloadStatus downloadStatus) {
        if (mTemplatePageAdapter != null) {
            mTemplatePageAdapter.updateDownloadProgress(bean);
            // Once a template download finishes it is applied right away, with both local file
            // paths.
            if (downloadStatus.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                onSelectTemplate(bean, bean.localPath, bean.secondLocalPath);
            }
        }
    }

    @Override
    public void onSelectTemplate(StickerOrTemplateBean template, String... path) {
        // Nothing is applied without a photo. The event is posted before the pager adapter
        // highlights the template.
        if (mEditAdapter.isPhotoNotNull()) {
            EventBus.getDefault().post(new SelectTemplateEvent(template, path));
            mTemplatePageAdapter.onSelectTemplate(template);
        }

    }

    @Override
    public void onCombinationDisable() {
        if (mCombinationAdapter != null) {
            mCombinationAdapter.onSelectCombinationBean(null);
        }
    }

    @Override
    public void onSelectCombination(CombinationBean bean) {
        if (mCombinationAdapter != null) {
            mCombinationAdapter.onSelectCombinationBean(bean);
        }
    }

    @Override
    public void onSelectedPhoto(String path, boolean toSelectGenericPage) {
        //原图选择获取
        setPhoto(path, false);
        CustomBean.MaterialEntry currentMaterialEntry = mEditAdapter.getCurrentMaterialEntry();
        if (TextUtils.equals(currentMaterialEntry.type, "combination")) {
            if (mCombinationAdapter != null) {
                mCombinationAdapter.selectCurrentItem();
            }
        } else if (TextUtils.equals(currentMaterialEntry.type, "template")) {
            if (mTemplatePageAdapter != null) {
                mTemplatePageAdapter.selectCurrentItem();
            }
        } else if (TextUtils.equals(currentMaterialEntry.type, "album")) {
            // The album tab clicked before a photo existed is selected now, unless it is already
            // the selected entry.
            if (currentMaterialEntry != mSelectedMaterialEntry && mAlbumTabIndex >= 0) {
                onClickMaterialEntry(mAlbumTabIndex, false);
            }
        }
    }

    @Override
    public void updateStickerProgress(StickerOrTemplateBean bean) {
        // Sticker progress reaches the adapter only while the sticker pager is on screen.
        if (mMaterialViewPager.getAdapter() instanceof StickerPagerAdapter) {
            ((StickerPagerAdapter) mMaterialViewPager.getAdapter()).updateDownloadProgress(bean);
        }
    }

    @Override
    public void updateCombinationProgress(CombinationBean bean, DownloadStatus downloadStatus) {
        if (mCombinationAdapter != null) {
            mCombinationAdapter.updateDownloadProgress(bean);
        }
    }

    @Override
    public void updateStickerOrTemplateList(List<StickerOrTemplateBean> dataList, String type) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // A null list means the request failed: a toast is shown and the null list is still
            // handed to the adapter. Exceptions from the adapters are caught and printed.
            if (dataList == null) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
            try {
                if (TextUtils.equals(type, "template")) {
                    if (mMaterialViewPager.getAdapter() == mTemplatePageAdapter) {
                        mTemplatePageAdapter.updateHotData(dataList);
                    }
                } else if(TextUtils.equals(type, "sticker")) {
                    // Each hot sticker gets its local path from its preview name. Stickers already
                    // on disk are marked complete (progress 100).
                    if (dataList != null) {
                        for (StickerOrTemplateBean stickerBean : dataList) {
                            if (!TextUtils.isEmpty(stickerBean.preview)) {
                                stickerBean.localPath = SDCardUtil.getStickerPath(stickerBean.preview);
                                File file = new File(stickerBean.localPath);
                                if (file.exists()) {
                                    stickerBean.progress = 100;
                                }
                            }
                        }
                    }
                    mStickerPagerAdapter.updateHotData(dataList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void updateCombinationList(List<CombinationBean> dataList, CustomBean.Material hotTagMaterial) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The failure toast is shown on the calling thread, before the UI-thread update that
        // passes the possibly null list to the adapter.
        if (dataList == null) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
        }
        getActivity().runOnUiThread(() -> {
           mCombinationAdapter.updateHotData(dataList);
        });


    }

    @Override
    public void onRemoveTemplate() {
        if (mTemplatePageAdapter != null) {
            mTemplatePageAdapter.onTemplateRemoved();
        }
    }

    @Override
    public void onSkuPrepared() {
        // Runs once the SKU is ready, only while an auto-apply is pending. The pending index is
        // cleared only on the branches that do not return early.
        if (mIsAutoApplyMaterial && mAutoApplyEntryIndex >= 0) {
            if (TextUtils.equals(mAutoApplyMaterialType, "sticker")) {
                // A sticker auto-apply posts the prepared bean as a click and ends the auto-apply
                // mode.
                if (mAutoApplyStickerBean == null) {
                    return;
                }
                EventBus.getDefault().post(new ClickStickerEvent(mAutoApplyStickerBean));
                mIsAutoApplyMaterial = false;
            } else {
                // A template, or a combination launched with a photo path, must wait until the
                // photo callback has run and a photo exists. It returns here without clearing the
                // index, so a later call can retry.
                if ((TextUtils.equals(mAutoApplyMaterialType, "template") ||
                        (TextUtils.equals(mAutoApplyMaterialType, "combination") && !TextUtils.isEmpty(mDesignParams.photoPath)))
                        && (!mHasInitPhoto || !mEditAdapter.isPhotoNotNull())) {
                    return;
                }
                onClickMaterialEntry(mAutoApplyEntryIndex, false);
            }
            mAutoApplyEntryIndex = -1;
        }
    }

    @Override
    public DragViewState getSaveState() {
        // Only a selected style (non-zero id) produces a saved state, of category Style.
        if (mSelectedStyleId != 0) {
            DragViewState dragViewState = new DragViewState();
            dragViewState.materialId = mSelectedStyleId;
            dragViewState.imagePath = mOriginPhotoPath;
            dragViewState.category = DragLayout.Category.Style;
            dragViewState.effectType = mCurrentStyleType;
            dragViewState.effectUrl = mCurrentStylePackageUrl;
            return dragViewState;
        }
        return null;
    }

    @Override
    public void restoreEditState(List<DragViewState> saveDateList) {
        // Everything restorable is cleared first, so state without a matching entry in the list
        // ends up unselected.
        mSelectedStyleId = 0;
        mCurrentStylePackageUrl = null;
        mRestoreSelectCombinationId = 0;
        mRestoreSelectTemplateId = 0;
        mOriginPhotoPath = null;
        mOriginalBitmap = null;

        boolean initCombination = false;
        boolean hasTemplate = false;
        if (saveDateList != null) {
            for (DragViewState dragViewState : saveDateList) {
                if (dragViewState.category == DragLayout.Category.Template) {
                    // Order materials are skipped for selection. Without an adapter yet, the id is
                    // stored until setMaterialLayoutType creates one. Hot means the material did
                    // not come from a download.
                    if (!dragViewState.isOrderMaterial) {
                        if (mTemplatePageAdapter != null) {
                            mTemplatePageAdapter.restoreSelectedState((int) dragViewState.materialId, !dragViewState.isFromDownload);
                        } else {
                            mRestoreSelectTemplateId = (int) dragViewState.materialId;
                            mIsRestoreSelectTemplateHot = !dragViewState.isFromDownload;
                        }
                    }
                    hasTemplate = true;
                } else if (dragViewState.category == DragLayout.Category.Style) {
                    // Restoring a style brings back its id, source photo, original bitmap, effect
                    // type and package url. The next photo callback then finds the id again among
                    // the style items.
                    mSelectedStyleId = (int) dragViewState.materialId;
                    mOriginPhotoPath = dragViewState.imagePath;
                    mOriginalBitmap = mEditAdapter.getOriginalBitmap(mOriginPhotoPath);
                    mCurrentStylePackageUrl = dragViewState.effectUrl;
                    mCurrentStyleType = dragViewState.effectType;
                } else if (dragViewState.isValidCombination &&(
                        dragViewState.category == DragLayout.Category.Combination_Template ||
                        dragViewState.category == DragLayout.Category.Combination_Sticker)) {
                    if (mCombinationAdapter != null) {
                        mCombinationAdapter.restoreSelectedState((int) dragViewState.materialId, !dragViewState.isFromDownload);
                    } else {
                        mRestoreSelectCombinationId = (int) dragViewState.materialId;
                        mIsRestoreSelectCombinationHot = !dragViewState.isFromDownload;

                    }
                    initCombination = true;
                }
            }
        }
        // With no template in the saved state, the template pager selection is cleared. With no
        // valid combination, the combination selection is cleared too.
        if (!hasTemplate && mTemplatePageAdapter != null) {
            mTemplatePageAdapter.onSelectTemplate(0, false);
        }
        if (!initCombination) {
            onCombinationDisable();
        }
    }

    private void initDownloadTemplateData() {
        // The query is observed once. The observer may fire again whenever the stored downloads
        // change, and each time rebuilds the page from the full list.
        if (!mInitDownloadTemplate) {
            EffectViewModel model = ViewModelProviders.of(this).get(EffectViewModel.class);
            model.getDownloadTemplatesByIds(mEffectMaterialIds).observe(this, dataList -> {
                mInitDownloadTemplate = true;
                if (!CollectionUtils.isEmpty(dataList)) {
                    int index = 0;
                    StickerOrTemplateBean select = null;
                    // Applies with a photo unless the more-material screen chose one. A launch
                    // auto-apply overrides this and applies with a photo only when the launch
                    // carried no photo path.
                    boolean applyThis = !mMoreMaterialSelectPhoto;
                    boolean autoLoadMore = mIdFromMoreMaterial > 0 && mSelectedMaterialEntry != null && "template".equals(mSelectedMaterialEntry.type);
                    for (int i = 0; i < dataList.size(); i++) {
                        StickerOrTemplateBean bean = dataList.get(i);
                        // Each template's config is parsed against the custom area ratio before
                        // the adapter sees it.
                        bean.parseTemplateConfig(mEditAdapter.getCustomAreaRatio());
                        // When several templates match, the last one wins. Both pending ids are
                        // cleared, so later emissions do not apply it again.
                        if ((bean.id == mDownloadMaterialID && mIsAutoApplyMaterial) || (bean.id == mIdFromMoreMaterial && autoLoadMore)) {
                            if (bean.id == mDownloadMaterialID && mIsAutoApplyMaterial) {
                                applyThis = TextUtils.isEmpty(mDesignParams.photoPath);
                            }
                            mIsAutoApplyMaterial = false;
                            mIdFromMoreMaterial = 0;
                            select = bean;
                            index = i;
                        }
                    }
                    mTemplatePageAdapter.updateDownloadData(dataList);

                    if (select != null) {
                        // The downloaded page is index 1, so the pager moves there before the
                        // matched template is set.
                        if (mMaterialViewPager.getCurrentItem() != 1) {
                            mMaterialViewPager.setCurrentItem(1, false);
                        }
                        mTemplatePageAdapter.setTemplate(index, select, applyThis);
                    }
                } else {
                    mTemplatePageAdapter.setNoDownloadData();
                }

            });
        }
    }

    private void initDownloadStickerData() {
        if (!mInitDownloadSticker) {
            EffectViewModel model = ViewModelProviders.of(this).get(EffectViewModel.class);
            model.getDownloadStickersByIds(mEffectMaterialIds).observe(this, dataList -> {
                mInitDownloadSticker = true;
                if (dataList == null) {
                    return;
                }
                // On a repeat emission the category pages are rebuilt, keeping only the hot page
                // at index 0.
                if (mStickerPageBeans.size() > 1) {
                    MaterialPageBean<StickerOrTemplateBean> hotCategoryBean = mStickerPageBeans.get(0);
                    mStickerPageBeans.clear();
                    mStickerCategoryData.clear();
                    mStickerPageBeans.add(hotCategoryBean);
                    mStickerCategoryData.add(hotCategoryBean);
                }
                int itemPosition = -1;
                boolean autoApply = mIsAutoApplyMaterial && TextUtils.equals("sticker", mAutoApplyMaterialType);
                boolean autoLoadMore = mIdFromMoreMaterial > 0 && mSelectedMaterialEntry != null && "sticker".equals(mSelectedMaterialEntry.type);
                for (int i = 0; i < dataList.size(); i++) {
                    StickerPageBean category = dataList.get(i);
                    String stickerPathFmt = StorageUtil.FILES_PATH_EFFECT_STICKER + "%d" + File.separator + "%s";
                    // Sticker ids are made unique across categories: in category 12, sticker id 7
                    // becomes 12007, while ids of 1000 or more are left unchanged.
                    final int base = category.categoryId * 1000;
                    // Page position is i + 1 because the hot page occupies index 0.
                    if (autoApply && mDownloadMaterialID == category.categoryId
                            || autoLoadMore && mIdFromMoreMaterial == category.categoryId) {
                        itemPosition =  i + 1;
                        mIdFromMoreMaterial = 0;
                    }
                    for (StickerOrTemplateBean sticker : category.materialList) {
                        sticker.parentId = category.categoryId;
                        if (sticker.id < 1000) {
                            sticker.id += base;
                        }
                        // Preview and local path both become the file under
                        // StorageUtil.FILES_PATH_EFFECT_STICKER, then the category id, then the
                        // preview name. The thumbnail becomes a file URI of the same form, and
                        // empty names become null.
                        String sticPath = TextUtils.isEmpty(sticker.preview) ? null :
                                String.format(Locale.US, stickerPathFmt, sticker.parentId, sticker.preview);
                        sticker.preview = sticPath;
                        sticker.localPath = sticPath;
                        sticker.thumbnail = TextUtils.isEmpty(sticker.thumbnail) ? null : Uri.fromFile(new File(String.format(Locale.US, stickerPathFmt,
                                sticker.parentId, sticker.thumbnail))).toString();
                        sticker.isFromDownload = true;
                    }

                    MaterialPageBean<StickerOrTemplateBean> categoryData = new MaterialPageBean<>(category.categoryId, category.tabThumbnail, category.materialList);
                    mStickerPageBeans.add(categoryData);
                    mStickerCategoryData.add(categoryData);
                }
                // The adapters are told about the rebuilt lists only while the sticker pager is on
                // screen. Otherwise they pick the lists up when setMaterialType swaps them in.
                if (mMaterialViewPager.getAdapter() == mStickerPagerAdapter) {
                    mStickerPagerAdapter.notifyDataSetChanged();
                    mCategoryAdapter.notifyDataSetChanged();
                    if (itemPosition > 0) {
                        mMaterialViewPager.setCurrentItem(itemPosition, false);
                    }
                }
            });
        }
    }


    private void initDownloadCombinationData() {
        if (!mInitDownloadCombination) {
            EffectViewModel model = ViewModelProviders.of(this).get(EffectViewModel.class);
            model.getDownloadCombinationsByIds(mEffectMaterialIds).observe(this, dataList -> {
                mInitDownloadCombination = true;
                if (dataList != null && !dataList.isEmpty()) {
                    int applyThis = -1;
                    boolean applyPhoto = !mMoreMaterialSelectPhoto;
                    boolean applyMore = mIdFromMoreMaterial > 0 && mSelectedMaterialEntry != null && "combination".equals(mSelectedMaterialEntry.type);
                    for (int i = 0; i < dataList.size(); i++) {
                        CombinationBean bean = dataList.get(i);
                        // A combination counts as downloaded only when its JSON config parses
                        // against the area ratio and its local path. When several combinations
                        // match a pending id, the last one wins.
                        String path = StorageUtil.getCombinationPath(bean.id, false);
                        if (bean.parseConfig(bean.jsonData, mEditAdapter.getCustomAreaRatio(), path)) {
                            bean.isDownload = true;
                        }
                        if ((bean.id == mDownloadMaterialID && mIsAutoApplyMaterial) ||
                                (bean.id == mIdFromMoreMaterial && applyMore)) {
                            if (bean.id == mDownloadMaterialID && mIsAutoApplyMaterial) {
                                applyPhoto = TextUtils.isEmpty(mDesignParams.photoPath);
                            }
                            mIsAutoApplyMaterial = false;
                            mIdFromMoreMaterial = 0;
                            applyThis = i;
                        }
                    }
                    mCombinationAdapter.updateDownloadData(dataList);
                    // The match is applied on the downloaded page (index 1). applyPhoto follows
                    // the same rule as for templates.
                    if (applyThis >= 0 && getActivity() != null) {
                        mMaterialViewPager.setCurrentItem(1, false);
                        mCombinationAdapter.setCombination(applyThis, dataList.get(applyThis), applyPhoto);
                    }
                } else {
                    mCombinationAdapter.setNoDownloadData();
                }
            });
        }
    }


    /**
     * 重置编辑数据
     *
     * @param photoPath        原图片路径
     * @param keepOldEditState 是否保留旧的编辑状态
     */
    private void resetStyleData(String photoPath, boolean keepOldEditState) {
        // Old state survives only when it was asked for and a previous photo path exists.
        // keepOldEditState true with no earlier path still resets everything to the new path.
        if (!keepOldEditState || TextUtils.isEmpty(mOriginPhotoPath)) {
            mOriginPhotoPath = photoPath;
            mSelectedStyleId = 0;
            mBeatifyBitmap = null;
            mCurrentStylePackageUrl = null;
            if (mStyleAdapters != null) {
                for (int i = 0; i < mStyleAdapters.size(); i++) {
                    StyleBaseAdapter adapter = mStyleAdapters.get(mStyleAdapters.keyAt(i));
                    adapter.reset();
                }
            }
        }
    }


    private void setMaterialType(MaterialViewPagerAdapter adapter, List<MaterialPageBean> data, int height) {
        mCategoryAdapter.setData(data);
        mMaterialViewPager.setAdapter(adapter);
        // The height animates through the wrapper only when it changes while the panel is shown
        // (translation 0). Otherwise the new height is set directly.
        if (mMaterialViewPager.getLayoutParams().height != height && mEditMaterialView.getTranslationY() == 0) {
            ObjectAnimator.ofInt(mViewPagerWrapper, "height", mMaterialViewPager.getLayoutParams().height, height).setDuration(DURATION_EDIT_TRANSITION).start();
        } else {
            mMaterialViewPager.getLayoutParams().height = height;
        }
    }


    /**
     * 设置素材/贴纸编辑区域可见性(编辑面板Tab菜单)
     */
    private void setMaterialAreaVisible(boolean visible) {
        // Translation 0 means shown. The panel slides only when the requested state differs from
        // the current one, and hides by moving down its own height.
        boolean softVisibilityChanged = visible && mEditMaterialView.getTranslationY() != 0 || !visible && mEditMaterialView.getTranslationY() == 0;
        if (softVisibilityChanged) {
            mEditMaterialView.animate()
                    .setDuration(DURATION_EDIT_TRANSITION)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(visible ? 0 : mEditMaterialView.getHeight())
                    .start();
            mEditMaterialView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置滤镜区域可见性
     */
    private void setStyleAreaVisible(boolean visible) {
        // Same rule as the material panel, but hiding moves the strip down its height less the 10
        // dp item spacing.
        boolean softVisibilityChanged = visible && mEditStyleView.getTranslationY() != 0 || !visible && mEditStyleView.getTranslationY() == 0;
        if (softVisibilityChanged) {
            mEditStyleView.animate()
                    .setDuration(DURATION_EDIT_TRANSITION)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(visible ? 0 : mEditStyleView.getHeight() - DeviceUtil.dip2px(MATERIAL_DECORATION_SPACING_IN_DP))
                    .start();
        }
    }

    public static void smoothScrollToPosition(int position, RecyclerView recyclerView) {  // item展示可视范围最左最右各保留2个
        // Keeps two items of context on the side the user is nearing. With visible items 4 to 9
        // out of 20, position 5 scrolls to 3 and position 8 scrolls to 10; results are clamped to
        // the item range.
        int min = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int max = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        if (position - min < 3) {
            position -= 2;
            if (position < 0) {
                position = 0;
            }
        } else if (max - position < 2) {
            position += 2;
            if (position >= recyclerView.getAdapter().getItemCount()) {
                position = recyclerView.getAdapter().getItemCount() - 1;
            }
        }
        if (position >= 0 && recyclerView.getAdapter() != null && position < recyclerView.getAdapter().getItemCount()) {
            recyclerView.smoothScrollToPosition(position);
        }

    }

    @Override
    public void onSketchModelDownloadFinish(boolean success) {
        // A sketch is waiting only if the hand-drawn strip is showing, a real item (not position
        // 0) is requested, and it has not been applied yet.
        boolean isLoading = mStyleRecyclerView.getAdapter() instanceof SketchAdapter && ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).mCurrentPosition != 0 && ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).isLoading();
        if (success) {
            // On success the waiting item is applied again. On failure it is reverted and a
            // network toast is shown.
            mSketchModelEnable = true;
            if (isLoading) {
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).startApply();
            }
        } else {
            setLoadingVisibility(false);
            if (isLoading) {
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).restoreLastApply();
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
        }
    }

    /**
     * Holds the model last bound, so a holder can be refreshed after its model's progress changes.
     */
    private abstract static class MaterialViewHolder<T extends Unique, MT extends MaterialModel<T>> extends RecyclerView.ViewHolder {
        MT mMaterialModel;

        MaterialViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void updateContent(MT materialModel);
    }


    /**
     * Stable ids come from each model's data id, so every item in the list must have a distinct
     * id. The reset tile uses -1.
     */
    protected abstract static class MaterialAdapter<T extends Unique, MT extends MaterialModel<T>> extends RecyclerView.Adapter<MaterialViewHolder<T, MT>> {
        List<MT> mMaterialList = new ArrayList<>();

        MaterialAdapter() {
            super();
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return mMaterialList.size();
        }

        @Override
        public long getItemId(int position) {
            return mMaterialList.get(position).data.getId();
        }

        @Override
        public void onBindViewHolder(@NonNull MaterialViewHolder<T, MT> holder, int position) {
            MT model = mMaterialList.get(position);
            holder.updateContent(model);
        }
    }

    /**
     * Position 0 is the reset tile. mCurrentPosition is the requested item and mLastPosition the
     * last applied one; they differ while a style is loading, which is what isLoading reports.
     */
    private abstract class StyleBaseAdapter extends MaterialAdapter<CustomBean.Material, MaterialModel<CustomBean.Material>> {

        int mCurrentPosition = 1;
        int mLastPosition = 1;

        @NonNull
        @Override
        public StyleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_design_edit_style_item, parent, false);
            final StyleViewHolder holder = new StyleViewHolder(view);
            // Clicks are debounced by 400 ms, need a photo, and wait until a pending photo request
            // has finished.
            holder.itemView.setOnClickListener(v -> {
                if (MeiYinBaseActivity.isProcessing(400)) {
                    return;
                }
                if (!mEditAdapter.isPhotoNotNull()) {
                    CustomToast.getInstance().show(R.string.meiyin_process_failed);
                    return;
                }
                if (mIsPreparePhoto) {
                    return;
                }
                onItemClicked(holder, holder.getAdapterPosition(), true);
            });
            return holder;
        }

        abstract String getDownloadPath(CustomBean.Material item);

        abstract int getType();

        abstract void onItemClicked(StyleViewHolder holder, final int position, boolean needTask);

        /**
         * Rebuilds the list with the reset tile (id -1, empty path) first. Each item is marked
         * downloaded (progress 100) when its package file exists, otherwise -1.
         */
        void updateMaterialList(List<CustomBean.Material> dataList) {
            mMaterialList.clear();
            CustomBean.Material resetMaterial = new CustomBean.Material(-1);
            mMaterialList.add(new MaterialModel<>(resetMaterial, getType(), "", 0));
            for (int i = 0; i < dataList.size(); ++i) {
                CustomBean.Material item = dataList.get(i);
                String path = getDownloadPath(item);
                boolean exists = new File(path).exists();
                mMaterialList.add(new MaterialModel<>(item, getType(), path, exists ? 100 : -1));
            }
        }

        void reset() {
            mCurrentPosition = 1;
            mLastPosition = 1;
            notifyDataSetChanged();
        }

        boolean isLoading() {
            return mCurrentPosition != mLastPosition;
        }

        /**
         * Passing needTask false skips the "already selected" shortcut and the analytics, so the
         * last applied style is forced to run again.
         */
        void restoreLastApply() {
            onItemClicked(null, mLastPosition, false);
        }

        void startApply() {
            onItemClicked(null, mCurrentPosition, false);
        }

        void onApplyFinish() {
            mLastPosition = mCurrentPosition;
        }
    }

    /**
     * Binds one style tile. Id -1 shows the reset icon, id 0 the no-effect icon, and any other id
     * loads its preview through Glide. The selection mark follows mSelectedStyleId.
     */
    private class StyleViewHolder extends MaterialViewHolder<CustomBean.Material, MaterialModel<CustomBean.Material>> {

        private final ImageView mPreviewIv;
        private final View mSelectBgIv;

        StyleViewHolder(View itemView) {
            super(itemView);
            mPreviewIv = itemView.findViewById(R.id.meiyin_design_edit_style_item_iv);
            mSelectBgIv = itemView.findViewById(R.id.meiyin_design_edit_style_item_selected);
        }

        @Override
        public void updateContent(MaterialModel<CustomBean.Material> materialModel) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            mMaterialModel = materialModel;
            if (mMaterialModel.data.id == -1) {
                mPreviewIv.setImageResource(R.drawable.meiyin_design_edit_reset_photo);
            } else if (mMaterialModel.data.id == 0) {
                mPreviewIv.setImageResource(R.drawable.meiyin_custom_edit_template_none);
            } else {
                Glide
                        .with((Activity) itemView.getContext())
                        .load(mMaterialModel.data.picUrl)
                        .apply(RequestOptions.centerCropTransform().placeholder(R.drawable.meiyin_design_art_sketch_defalut))
                        .into(mPreviewIv);
            }
            mPreviewIv.setVisibility(View.VISIBLE);
            mSelectBgIv.setVisibility(mSelectedStyleId == mMaterialModel.data.id ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Art styles: the package is downloaded, then StyleChangedEvent renders the photo elsewhere,
     * and the result returns through onApplyArtDone.
     */
    private class ArtAdapter extends StyleBaseAdapter {

        @Override
        String getDownloadPath(CustomBean.Material item) {
            return SDCardUtil.getArtPicPackagePath(item.name, item.packageUrl);
        }

        @Override
        int getType() {
            return MaterialModel.TYPE_ART_PIC;
        }

        @Override
        void onItemClicked(@Nullable final StyleViewHolder holder, final int position, boolean needTask) {
            if (position < 0 || mOriginPhotoPath == null) {
                return;
            }
            final MaterialModel<CustomBean.Material> model = mMaterialList.get(position);
            // A user click on the style already applied does nothing. The reset tile opens the
            // album picker instead of applying anything.
            if (model.data.id == mSelectedStyleId && needTask) {
                return;
            }
            if (model.data.id == -1) {
                EventBus.getDefault().post(new LaunchAlbumEvent());
                if (needTask) {
                    MeiYin.logEvent("mtdz_design_changephoto");
                }
                return;
            }
            // Records the request and refreshes the highlight before any work starts. If the work
            // fails, restoreLastApply can return to mLastPosition.
            mCurrentPosition = position;
            onStyleChanged();
            notifyDataSetChanged();
            smoothScrollToPosition(position, mStyleRecyclerView);
            if (model.data.id == mSelectedStyleId && needTask) {
                return;
            }
            // Any style still running elsewhere is cancelled before the new choice is applied.
            EventBus.getDefault().post(new CancelStyleEvent());
            // Id 0 restores the original bitmap and is confirmed at once, with no download or
            // loading.
            if (model.data.id == 0 && mEditAdapter.isPhotoNotNull()) {                // 设置为原图
                mEditAdapter.setPhotoImage(mOriginalBitmap, true);
                mSelectedStyleId = 0;
                mLastPosition = mCurrentPosition;
                mCurrentStylePackageUrl = null;
                EventBus.getDefault().post(new ConfirmEvent(true, 0, mOriginPhotoPath));
                if (needTask) {
                    MeiYin.logEvent("mtdz_design_noeffect");
                }
                return;
            }
            if (needTask) {
                MeiYin.logEvent("meiyin_dingzhi_prisma_select", "风格画ID", String.valueOf(model.data.id));
            }
            mSelectedStyleId = model.data.id;
            mCurrentStylePackageUrl = model.data.packageUrl;
            // 本地存在使用本地的艺术图片
            boolean downloadExists = model.progress == 100 && new File(model.localPath).exists();
            if (downloadExists) {
                final String artPath = SDCardUtil.getArtPicLocalPath(mOriginPhotoPath, mSelectedStyleId);
                if (new File(artPath).exists()) {
                    mBeatifyBitmap = BitmapUtil.loadBitmap(artPath);
                    replaceArtPic();
                    mLastPosition = mCurrentPosition;
                    onStyleChanged();
                    setLoadingVisibility(false);
                    EventBus.getDefault().post(new ConfirmEvent(true, model.data.id, artPath));
                    mCurrentStyleType = "art";
                } else {
                    // 加载艺术风格
                    setLoadingVisibility(true);
                    EventBus.getDefault().post(new StyleChangedEvent(
                            mOriginalBitmap,
                            model,
                            artPath,
                            mPhotoImageType));
                }
            } else {
                final boolean isNetAvailable = NetworkUtils.isNetworkAvailable(getActivity());
                // Offline with no package: toast, revert to the last applied style, and hide the
                // loading overlay.
                if (!isNetAvailable && !(model.progress == 100 && new File(model.localPath).exists())) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    restoreLastApply();
                    setLoadingVisibility(false);
                    return;
                }
                setLoadingVisibility(true);
                // 下载风格素材包
                if (holder != null) {
                    // The visible tile shows progress 0 right away, before the first download
                    // update.
                    model.progress = 0;
                    holder.updateContent(model);
                }
                DownloadLiveData liveData = DownloadManager.getInstance().download(DownloadParams.Builder.create(model.data.packageUrl, model.localPath).postProgress().build());
                // Observers already attached mean this package is downloading and being observed,
                // so no second observer is added. The observer is tied to the fragment's
                // lifecycle.
                if (liveData.hasActiveObservers()) {
                    return;
                }
                liveData.observe(EditFragment.this, (downloadEntity) -> {
                    onStyleDownloadProgressChanged(model, downloadEntity);
                });
            }
        }
    }

    /**
     * Hand-drawn styles: the package is downloaded and unzipped, then SketchChangedEvent renders
     * the photo with the sketch model, and the result returns through onSketchApply.
     */
    private class SketchAdapter extends StyleBaseAdapter {

        @Override
        String getDownloadPath(CustomBean.Material item) {
            return SDCardUtil.getSketchPackageDownLoadPath(String.valueOf(item.id), item.packageUrl);
        }

        @Override
        int getType() {
            return MaterialModel.TYPE_SKETCH;
        }

        @Override
        void onItemClicked(final StyleViewHolder holder, final int position, boolean needTask) {
            if (position < 0) {
                return;
            }
            final MaterialModel<CustomBean.Material> model = mMaterialList.get(position);
            if (model.data.id == mSelectedStyleId && needTask) {
                return;
            }
            if (model.data.id == -1) {
                EventBus.getDefault().post(new LaunchAlbumEvent());
                return;
            }
            mCurrentPosition = position;
            smoothScrollToPosition(position, mStyleRecyclerView);
            if (model.data.id == mSelectedStyleId && needTask) {
                return;
            }
            // Unlike art, the selected id is committed before any download or render, so the
            // highlight follows the request at once.
            mSelectedStyleId = model.data.id;
            mCurrentStylePackageUrl = model.data.packageUrl;
            notifyDataSetChanged();
            onStyleChanged();
            // Id 0 returns to the original photo and resets this adapter's positions to 1.
            if (model.data.id == 0 && mEditAdapter.isPhotoNotNull()) {                // 设置为原图
                setLoadingVisibility(false);
                mEditAdapter.setPhotoImage(mOriginalBitmap, true);
                reset();
                EventBus.getDefault().post(new ConfirmEvent(true, 0, mOriginPhotoPath));
                return;
            }
            if (needTask) {
                MeiYin.logEvent("meiyin_dingzhi_shouhui_select", "手绘自拍ID", String.valueOf(model.data.id));
            }

            // An empty cache path is reported as a failed render for this style.
            String filePath = SDCardUtil.getSketchImageCachePath(String.valueOf(model.data.id), mOriginPhotoPath);
            if (TextUtils.isEmpty(filePath)) {
                onStyleProcessFailed(model.data.id);
            } else {
                File sketchFile = new File(filePath);
                // A sketch already rendered for this photo is loaded from disk and confirmed, but
                // only while a photo exists.
                if (sketchFile.exists()) {
                    if (mEditAdapter.isPhotoNotNull()) {
                        mBeatifyBitmap = BitmapUtil.loadBitmap(sketchFile.getAbsolutePath());
                        mEditAdapter.setPhotoImage(mBeatifyBitmap, false);
                        setLoadingVisibility(false);
                        mLastPosition = mCurrentPosition;
                        EventBus.getDefault().post(new ConfirmEvent(true, model.data.id, sketchFile.getAbsolutePath()));
                        mCurrentStyleType = "freehand";
                        return;
                    }
                } else {
                    File sketchDownload = new File(SDCardUtil.getSketchPackagePath(String.valueOf(model.data.id)));
                    // If the package is extracted but the model is not ready,
                    // checkSketchModelEnable has just requested the model and nothing more happens
                    // here. mCurrentPosition now differs from mLastPosition, so
                    // onSketchModelDownloadFinish resumes through startApply.
                    if (sketchDownload.exists() && checkSketchModelEnable()) {
                        setLoadingVisibility(true);
                        EventBus.getDefault().post(new SketchChangedEvent(mOriginPhotoPath, sketchDownload.getAbsolutePath(), SDCardUtil.getSketchImageCachePath(String.valueOf(model.data.id), mOriginPhotoPath), model.data.id));
                        return;
                    }
                    if (!sketchDownload.exists()) {
                        final boolean isNetAvailable = NetworkUtils.isNetworkAvailable(getActivity());
                        if (!isNetAvailable && !(model.progress == 100 && new File(model.localPath).exists())) {
                            setLoadingVisibility(false);
                            restoreLastApply();
                            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                            return;
                        }
                        setLoadingVisibility(true);
                        // 下载手绘素材包
                        if (holder != null) {
                            model.progress = 0;
                            holder.updateContent(model);
                        }
                        // The package is unzipped into the sketch package directory.
                        // onStyleDownloadProgressChanged starts rendering only on UNZIP_SUCCESS.
                        DownloadLiveData liveData = DownloadManager.getInstance().download(
                                DownloadParams.Builder.create(model.data.packageUrl, model.localPath)
                                        .unZip(SDCardUtil.getSketchPackagePath(String.valueOf(model.data.getId())))
                                        .postProgress()
                                        .build());
                        if (liveData.hasActiveObservers()) {
                            return;
                        }
                        liveData.observe(EditFragment.this, (downloadEntity) -> {
                            onStyleDownloadProgressChanged(model, downloadEntity);
                        });
                    }
                }
            }
        }
    }


}
