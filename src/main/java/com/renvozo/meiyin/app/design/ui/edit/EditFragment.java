/*
 * Runs the customisation editor's material area on top of BaseEditFragment, adding a hot versus
 * downloaded toggle for the template and sticker lists, a sticker guide popup and analytics
 * through MeiYinConfig.logEvent. initData reads the fragment arguments, and init then finds the
 * sticker and template entries, schedules any downloaded sticker named by the arguments and may
 * build the guide. A downloaded template is only recorded there and opened later, from setPhoto or
 * onSkuPrepared, once a photo exists. getMaterialAdapter picks the list adapter from the current
 * entry type and the mIsTemplateHot or mIsStickerHot flag, and onClick flips those flags from the
 * two toggle views. The scroll, attach and resume hooks share mIsSetTemplateEvent so that each hot
 * template exposure is logged by one path.
 */
package com.renvozo.meiyin.app.design.ui.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.util.c.a_2;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialTemplateModel;
import com.renvozo.meiyin.app.design.ui.edit.database.EffectDownloadDatabase;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickTemplateEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.widget.MaskView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Function: 美印定制编辑页.
 */
public class EditFragment extends BaseEditFragment {

    /**
     * Toggle views for the hot and downloaded lists; their selected state follows mIsTemplateHot
     * or mIsStickerHot for the current entry, set by resetHotAndDownloadState and onClick.
     */
    private View mHotView;
    private View mDownloadView;

    /** 上次选择的贴纸的二级分类id */
    private int mHotStickerCategoryID;
    /** 下载到本地贴纸的二级分类id */
    private int mDownloadStickerID;
    /** 当前是贴纸 热门 还是 下载到本地 */
    private boolean mIsStickerHot = true;
    /** 当前是模板 热门 还是 下载到本地 */
    private boolean mIsTemplateHot = true;

    /**
     * Created on first use by getDownloadTemplateAdapter from the local database and kept for the
     * fragment's lifetime, so switching tabs reuses the same list.
     */
    private NewTemplateAdapter mDownloadTemplateAdapter;
    /**  需要应用下载模板时模板入口的index */
    private int mNeedShowTemplateIndex = -1;
    /** 是否是手动滑动recyclerView产生的集合，而根据子view进行打点 */
    private boolean mIsSetTemplateEvent = true;

    /** 外部传入的已下载素材id */
    private int[] mEffectMaterialIds;

    /** 这两个是外部下载到本地的贴纸、模板id等信息 */
    private boolean isApplyDownloadEffect;
    private String mDownloadMaterialType;
    private int mDownloadMaterialID;
    /** 下载到本地的贴纸分类 */
    private CustomBean.MaterialEntry mDownloadStickerCategory;

    /**
     * The stub is inflated at most once by setNoDataTipVisible; mNoDataTipView stays null until a
     * tip is first needed.
     */
    private ViewStub mNoDataTipVs;
    private View mNoDataTipView;

    /**
     * Guide popup over the sticker entry; it is nulled after its indicator is tapped. mIsShowGuide
     * marks a guide that still has to be shown, either for the first time or again after onStop.
     */
    private PopupWindow mStickerGuidePw;
    private boolean mIsShowGuide;

    /** 设置照片时照片尚未准备好，等sku准备好后再应用模板 */
    private boolean mHasInitPhoto;

    /** 贴纸入口的位置 */
    private int mStickerIndex = -1;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The base setup must run first: initViews uses mStickerCategoryLayout, initData moves
        // mToolBar and initTemplateEvent attaches to mRecyclerView, all of them base fields.
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        initData();
        initTemplateEvent();
    }

    private void initTemplateEvent() {
        // A user drag turns exposure logging on for items attached during the scroll, and going
        // idle turns it off, so items attached by later layout passes are not logged again.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        mIsSetTemplateEvent = true;
                    } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        mIsSetTemplateEvent = false;
                    }
                }
            });

        // Logs one hot template exposure for each item view attached while logging is on.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The class must match NewTemplateAdapter exactly and the hot tab must be active,
                // so downloaded templates and other material lists are never logged here.
                if (mRecyclerView.getAdapter().getClass() == NewTemplateAdapter.class && mIsTemplateHot) {
                    NewTemplateAdapter adapter = (NewTemplateAdapter) mRecyclerView.getAdapter();
                    int position = mRecyclerView.getLayoutManager().getPosition(view);
                    // getPosition can give -1 for a view it cannot place, so the range check keeps
                    // the list lookup in bounds.
                    if (position >= 0 && position < adapter.getItemCount() && mIsSetTemplateEvent) {
                        MeiYinConfig.logEvent("mtdz_design_template_hot_package_show",
                                "模板ID",
                                String.valueOf(
                                        ((StickerOrTemplateBean) adapter.mMaterialList.get(position).data).id));
                    }
                }

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) { }
        });
    }

    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mEffectMaterialIds = bundle.getIntArray("effect_material_ids");
            // The default of -1 means that only a positive id in the arguments starts the
            // downloaded material flow.
            mDownloadMaterialID = bundle.getInt("download_material_id", -1);
            if (mDownloadMaterialID > 0) {
                mDownloadMaterialType = bundle.getString("download_material_type");
                // A template only opens the downloaded template tab; a sticker also opens the
                // downloaded sticker tab and preselects its id as both the current and the
                // remembered downloaded category. Any other type still sets isApplyDownloadEffect
                // but changes neither flag.
                if (TextUtils.equals(mDownloadMaterialType, "template")) {
                    mIsTemplateHot = false;
                } else if (TextUtils.equals(mDownloadMaterialType, "sticker")) {
                    mIsStickerHot = false;
                    mSelectedStickerCategoryID = mDownloadMaterialID;
                    mDownloadStickerID = mDownloadMaterialID;
                }
                isApplyDownloadEffect = true;
                // Resets the base toolbar to an unshifted position when a downloaded material is
                // to be applied.
                mToolBar.setTranslationY(0);
            }
        }
    }

    private void initViews(View view) {
        mHotView = view.findViewById(R.id.custom_goods_edit_hot);
        mDownloadView = view.findViewById(R.id.custom_goods_edit_download);
        mHotView.setOnClickListener(this);
        mDownloadView.setOnClickListener(this);

        // Makes the category row at least as wide as the screen.
        mStickerCategoryLayout.setMinimumWidth(DimenUtil.SCREEN_WIDTH);

        mNoDataTipVs = (ViewStub) view.findViewById(R.id.design_edit_no_data_tip_vs);
        View divider = view.findViewById(R.id.custom_edit_divider);
        divider.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void init(List<CustomBean.MaterialEntry> materialEntries, List<CustomBean.MaterialEntry> tabItemList) {
        super.init(materialEntries, tabItemList);

        // The guide is wanted only when an activity is attached, no popup has been built yet and
        // the show_sticker_guide argument is true; showGuidePopupWindow later writes that argument
        // back to false.
        mIsShowGuide = getActivity() != null && mStickerGuidePw == null
                && getArguments().getBoolean("show_sticker_guide", false);

        int size = materialEntries.size();
        int templateIndex = -1;
        // If several entries share a type, the last one wins: with types album, sticker, text,
        // template the result is mStickerIndex 1 and templateIndex 3.
        for (int index = 0; index < size; index++) {
            CustomBean.MaterialEntry entry = materialEntries.get(index);
            if (TextUtils.equals("sticker", entry.type)) {
                mStickerIndex = index;
            } else if (TextUtils.equals("template", entry.type)) {
                templateIndex = index;
            }
        }

        if (mStickerIndex >= 0) {
            if (isApplyDownloadEffect && TextUtils.equals(mDownloadMaterialType,
                    "sticker")) {
                final int index = mStickerIndex;
                // The click is posted rather than made at once, so it runs after this init has
                // returned; isApplyDownloadEffect is cleared right away so the downloaded sticker
                // is opened only once.
                mEditItemContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        onClickMaterialEntry(index, false);
                    }
                });
                isApplyDownloadEffect = false;
            }
            // The guide is only built here while no photo path is set, and it is not shown;
            // onResume or showGuidePopupWindow shows it, and onSetPhotoFinish builds a fresh one
            // once a photo is set.
            if (mIsShowGuide && TextUtils.isEmpty(mEditAdapter.getPhotoPath())) {
                View contentView = View.inflate(getActivity(), R.layout.custom_sticker_guide, null);
                initGuideView(size, mStickerIndex, contentView);
                mStickerGuidePw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

                // setAttachedInDecor exists from API 22 on; passing false stops the popup from
                // being fitted inside the decor's insets, so the full-screen mask can cover the
                // system bar area too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    int target = getActivity().getApplicationInfo().targetSdkVersion;
                    //当targetSdkVersion指定为android5.1及以上版本时
                    if (target >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        mStickerGuidePw.setAttachedInDecor(false);
                    }
                }
                mStickerGuidePw.setAnimationStyle(R.style.MeiYin_PopupWindow);
            }
        }

        // A downloaded template is only recorded here, because it can be applied only once a photo
        // exists; setPhoto or onSkuPrepared opens it.
        if (templateIndex >= 0 && isApplyDownloadEffect
                && TextUtils.equals(mDownloadMaterialType, "template")) {
            mNeedShowTemplateIndex = templateIndex;
        }
    }

    @Override
    public void onSkuPrepared() {
        // Second chance for the pending template: setPhoto set mHasInitPhoto when its check found
        // no photo yet, and now the entry is opened once and the index is reset to -1 so it is not
        // opened again.
        if (mHasInitPhoto && mEditAdapter.isPhotoNotNull()) {
            if (mNeedShowTemplateIndex >= 0) {
                onClickMaterialEntry(mNeedShowTemplateIndex, false);
                mNeedShowTemplateIndex = -1;
            }
        }
    }

    @Override
    public void setPhoto(final String fromPath, final Bitmap modelBitmap, final NativeBitmap nativeBitmap, final FaceData faceData, boolean
            isFromAlbum) {
        if (getView() != null) {
            // While a downloaded template is pending, the base setPhoto is not called and the
            // photo arguments are not used. Two nested posts delay the check by two passes of the
            // main loop; if the adapter already holds a photo the template entry opens, otherwise
            // onSkuPrepared finishes the job.
            if (mNeedShowTemplateIndex >= 0) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mEditItemContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mEditAdapter.isPhotoNotNull()) {
                                    onClickMaterialEntry(mNeedShowTemplateIndex, false);
                                    mNeedShowTemplateIndex = -1;
                                    isApplyDownloadEffect = false;
                                } else {
                                    mHasInitPhoto = true;
                                }
                            }
                        });
                    }
                });
            } else {
                super.setPhoto(fromPath, modelBitmap, nativeBitmap, faceData, isFromAlbum);
            }
        }
    }

    @Override
    protected void onSetPhotoFinish(boolean result) {
        // Runs only after a successful photo set and while the guide is still wanted; the slot
        // count is the number of entry views now in mEditItemContainer. The popup is shown at once
        // and replaces any popup built in init.
        if (mIsShowGuide && result && mStickerIndex >= 0) {
            View contentView = View.inflate(getActivity(), R.layout.custom_sticker_guide, null);
            initGuideView(mEditItemContainer.getChildCount(), mStickerIndex, contentView);

            mStickerGuidePw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                int target = getActivity().getApplicationInfo().targetSdkVersion;
                //当targetSdkVersion指定为android5.1及以上版本时
                if (target >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    mStickerGuidePw.setAttachedInDecor(false);
                }
            }
            mStickerGuidePw.setAnimationStyle(R.style.MeiYin_PopupWindow);
            mStickerGuidePw.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            mIsShowGuide = false;
        }
    }

    @Override
    protected void onClickMaterialEntry(String type) {
        // The goods id is added only when it is non-null; any type other than album, sticker or
        // text, null included, is logged as a template click.
        Map<String, String> params = new HashMap<>();
        if (mEditAdapter.getGoodsID() != null) {
            params.put("商品ID", mEditAdapter.getGoodsID());
        }
        params.put("版本", "3.4.2");
        if ("album".equals(type)) {
            MeiYinConfig.logEvent("mtdz_design_photo_click", params);
        } else if ("sticker".equals(type)) {
            MeiYinConfig.logEvent("mtdz_design_sticker_click", params);
        } else if ("text".equals(type)) {
            MeiYinConfig.logEvent("mtdz_design_text_click", params);
        } else {
            MeiYinConfig.logEvent("mtdz_design_template_click", params);
        }
    }

    /**
     * Places the sticker guide over entry slot index. The row is the screen width minus the
     * horizontal padding on both sides, split into count equal slots. slotLeft holds the slot's
     * left edge, and startX centres the indicator in that slot. Example: screen
     * 1080, padding 30, count 4, indicator 60. The slot is (1080 - 60) / 4 = 255. For index 1 the
     * left edge is 30 + 255 = 285, and startX = 285 + (255 - 60) / 2 = 382.5, which becomes a
     * margin of 382.
     */
    private void initGuideView(final int count, final int index, View contentView) {
        float padding = getResources().getDimension(R.dimen.meiyin_design_entry_container_padding_horizontal);
        float slotWidth = (a_2.getScreenWidth() - padding * 2) / count;
        float indicatorSize = getResources().getDimension(R.dimen.custom_sticker_guide_indicate_size);
        float slotLeft = padding + index * slotWidth;
        float startX = slotLeft + (slotWidth - indicatorSize) / 2;

        MaskView maskView = (MaskView) contentView.findViewById(R.id.custom_sticker_guide_mv);
        // The mask colour is given as a resource id exactly as it stands.
        maskView.setMaskColor(R.color.meiyin_black_80);

        ImageView guideArrow = (ImageView) contentView.findViewById(R.id.custom_sticker_guide_arrow_iv);

        View indicateIv = contentView.findViewById(R.id.custom_sticker_guide_indicate_iv);
        // Tapping the indicator opens the sticker entry as a user click and drops the popup, so
        // onResume, onBackPressed and showGuidePopupWindow no longer act on it.
        indicateIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMaterialEntry(index, true);

                mStickerGuidePw.dismiss();
                mStickerGuidePw = null;
            }
        });

        final int totalHeight = 168;
        int height = DeviceUtil.dip2px(totalHeight);
        if (getView() != null && getView().getHeight() > 0) {
            // The guide text's top margin puts its 168dp band at the bottom of the fragment view
            // plus the status bar. Example: view 1800 px, status bar 60 px, 168dp = 504 px gives
            // 1356; before the view is measured its height is 0, so the screen height is used
            // instead.
            height = getView().getHeight() + DeviceUtil.getStatusHeight(getActivity()) - height;
        } else {
            height = DeviceUtil.getScreenHeight() + DeviceUtil.getStatusHeight(getActivity()) - height;
        }

        // When the style picker is showing, its list height, tab height and two vertical margins
        // are taken off the margin, so the band sits above that picker.
        if (mIsStyleVisible) {
            float tabHeight = getResources().getDimension(R.dimen.meiyin_custom_edit_style_recycler_height)
                    + getResources().getDimension(R.dimen.meiyin_custom_edit_style_tab_height)
                    + getResources().getDimension(R.dimen.meiyin_design_style_recycler_view_vertical_margin) * 2;
            height -= (int) tabHeight;
        }

        View textIv = contentView.findViewById(R.id.custom_sticker_guide_text_iv);
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) textIv.getLayoutParams();
        textParams.topMargin = height;
        textIv.setLayoutParams(textParams);

        RelativeLayout.LayoutParams indicateParams = (RelativeLayout.LayoutParams) indicateIv.getLayoutParams();
        indicateParams.leftMargin = (int) startX;
        indicateIv.setLayoutParams(indicateParams);

        // Past the screen's middle the right-pointing arrow is used and its left padding shrinks
        // by the layout's padding; otherwise the padding grows by it. With screen 1080, startX
        // 382.5 and padding 20, the padding becomes 402.
        if (startX > a_2.getScreenWidth() / 2) {
            guideArrow.setPadding((int) (startX - guideArrow.getPaddingLeft()), 0, 0, 0);
            guideArrow.setImageResource(R.drawable.custom_sticker_guide_arrow_right);
        } else {
            guideArrow.setPadding((int) (startX + guideArrow.getPaddingLeft()), 0, 0, 0);
        }

        // The circle cut from the mask is the indicator square whose bottom is the band's bottom,
        // inset by 2dp on each side. With height 1356, band 504, indicator 60, startX 382.5 and
        // 2dp = 6 px, the corners are (388, 1806) and (436, 1854).
        float displacementPixel = DeviceUtil.dip2fpx(2);
        Point startPoint = new Point((int) (startX + displacementPixel),
                (int) (height + DeviceUtil.dip2px(totalHeight) - indicatorSize + displacementPixel));
        Point endPoint = new Point((int) (startX + indicatorSize - displacementPixel),
                (int) (height + DeviceUtil.dip2px(totalHeight) - displacementPixel));
        maskView.setPoint(startPoint, endPoint);
        maskView.setCutCircle(true);
    }

    @Override
    public boolean onBackPressed() {
        boolean result = super.onBackPressed();
        // A back press the base does not consume is swallowed while the guide is showing, so it
        // does not close the page behind the guide.
        if (!result && mStickerGuidePw != null) {
            if (mStickerGuidePw.isShowing()) {
                return true;
            }
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A guide showing at stop is dismissed and flagged, so onResume shows the same popup
        // again.
        if (mStickerGuidePw != null) {
            if (mStickerGuidePw.isShowing()) {
                mStickerGuidePw.dismiss();
                mIsShowGuide = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows a built guide still flagged as wanted, whether it was flagged at init or by
        // onStop.
        if (mStickerGuidePw != null) {
            if (mIsShowGuide) {
                mStickerGuidePw.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
                mIsShowGuide = false;
            }
        }

        // Resuming attaches no new item views, so the show events and every visible hot template
        // are logged here; findFirstVisibleItemPosition gives -1 for an empty list, and the start
        // check then skips the loop.
        if (mIsMaterialVisible) {
            setMaterialAreaShoeEvent();
            if ("template".equals(mEditAdapter.getCurrentMaterialEntry().type) && mIsTemplateHot) {
                final TemplateAdapter adapter = (TemplateAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    LinearLayoutManager manager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    int start = manager.findFirstVisibleItemPosition();
                    int end = manager.findLastVisibleItemPosition();
                    if (start >= 0 && end < mRecyclerView.getAdapter().getItemCount()) {
                        for (int i = start; i <= end; i++) {
                            MeiYinConfig.logEvent("mtdz_design_template_hot_package_show",
                                    "模板ID",
                                    String.valueOf(((StickerOrTemplateBean) adapter.mMaterialList.get(i).data)
                                            .id));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void dismissTemplateTips() {
    }

    @Override
    public void showGuidePopupWindow() {
        // Shows the prebuilt guide only while the activity is alive, and writes show_sticker_guide
        // false into the arguments so a later init does not build it again.
        if (mStickerGuidePw != null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                mStickerGuidePw.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0,
                        0);
                getArguments().putBoolean("show_sticker_guide", false);
                mIsShowGuide = false;
            }
        }
    }

    @Override
    protected MaterialAdapter getMaterialAdapter(CustomBean.MaterialEntry materialEntry) {
        MaterialAdapter currentAdapter = null;
        // Turns exposure logging back on, so the items the new adapter attaches are logged as
        // shown.
        mIsSetTemplateEvent = true;
        if (TextUtils.equals("template", materialEntry.type)) {
            if (mIsTemplateHot) {
                setNoDataTipVisible(false, false);
                currentAdapter = mRecyclerViewAdapter;
            } else {
                // Downloaded templates: an empty list shows the template tip and fixes the list
                // height to the template height.
                TemplateAdapter adapter = getDownloadTemplateAdapter();
                if (adapter != null) {
                    if (adapter.mMaterialList.isEmpty()) {
                        setNoDataTipVisible(true, false);
                        mRecyclerView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.meiyin_custom_template_rv_height);
                    } else {
                        setNoDataTipVisible(false, false);
                    }
                } else {
                    setNoDataTipVisible(true, false);
                    mRecyclerView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.meiyin_custom_template_rv_height);
                }
                currentAdapter = getDownloadTemplateAdapter();
            }
        } else if (TextUtils.equals("sticker", materialEntry.type)) {
            // Downloaded stickers with no local categories return null, so the list is left with
            // no adapter and only the sticker tip shows.
            if (!mIsStickerHot && (getStickerCategoryBean().childList == null || getStickerCategoryBean().childList.isEmpty())) {
                setNoDataTipVisible(true, true);
            } else {
                setNoDataTipVisible(false, false);
                currentAdapter = mRecyclerViewAdapter;
            }
        } else {
            setNoDataTipVisible(false, false);
            currentAdapter = mRecyclerViewAdapter;
        }
        return currentAdapter;
    }

    /**
     * Inflates the tip stub on first use; the sticker tip gets 30dp of top padding and the
     * template tip 16dp. Hiding does nothing until the tip has been inflated.
     */
    private void setNoDataTipVisible(boolean visible, boolean isSticker) {
        if (visible) {
            if (mNoDataTipView == null) {
                mNoDataTipView = mNoDataTipVs.inflate();
            }
            mNoDataTipView.setVisibility(View.VISIBLE);

            int topMargin;
            if (isSticker) {
                topMargin = DeviceUtil.dip2px(30);
            } else {
                topMargin = DeviceUtil.dip2px(16);
            }
            mNoDataTipView.setPadding(0, topMargin, 0, 0);
        } else {
            if (mNoDataTipView != null) {
                mNoDataTipView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void startEditMaterial() {
        // Syncs the toggle views to the current entry's flag before the base starts editing.
        resetHotAndDownloadState();
        super.startEditMaterial();

        // When a downloaded template is pending and the downloaded list is the one on screen, the
        // first item with the matching id is scrolled to and announced with a ClickTemplateEvent
        // on EventBus; if no id matches, nothing is posted.
        if (isApplyDownloadEffect && mRecyclerView.getAdapter() != null
                && mRecyclerView.getAdapter() == mDownloadTemplateAdapter) {
            if (mDownloadTemplateAdapter.mMaterialList != null) {
                for (int i = 0; i < mDownloadTemplateAdapter.mMaterialList.size(); i++) {
                    MaterialTemplateModel model = mDownloadTemplateAdapter.mMaterialList.get(i);
                    if (((StickerOrTemplateBean) model.data).id == mDownloadMaterialID) {
                        scrollToSelectTemplate();
                        EventBus.getDefault().post(new ClickTemplateEvent(model));
                        break;
                    }
                }
            }
        }
        setMaterialAreaShoeEvent();
    }

    /**
     * Logs a generic show event and a hot or downloaded show event for template or sticker
     * entries; any other entry type logs nothing.
     */
    private void setMaterialAreaShoeEvent() {
        CustomBean.MaterialEntry currentEntry = mEditAdapter.getCurrentMaterialEntry();
        if ("template".equals(currentEntry.type)) {
            MeiYinConfig.logEvent("mtdz_design_template_show",
                    "商品ID",
                    mEditAdapter.getGoodsID());
            if (mIsTemplateHot) {
                MeiYinConfig.logEvent("mtdz_design_template_hot_show",
                        "商品ID",
                        mEditAdapter.getGoodsID());
            } else {
                MeiYinConfig.logEvent("mtdz_design_template_downloaded_show",
                        "商品ID",
                        mEditAdapter.getGoodsID());
            }
        } else if ("sticker".equals(currentEntry.type)) {
            MeiYinConfig.logEvent("mtdz_design_sticker_show",
                    "商品ID",
                    mEditAdapter.getGoodsID());
            if (mIsStickerHot) {
                MeiYinConfig.logEvent("mtdz_design_sticker_hot_show",
                        "商品ID",
                        mEditAdapter.getGoodsID());
            } else {
                MeiYinConfig.logEvent("mtdz_design_sticker_downloaded_show",
                        "商品ID",
                        mEditAdapter.getGoodsID());
            }
        }
    }

    @Override
    public void setMaterialTranslationY(boolean gone) {
        float translationY = 0;
        // On hide the area goes to 0, except that a non-empty downloaded template list moves it
        // down by the bottom bar height, the same offset setCategoryAreaVisible uses to hide the
        // category bar. On show it moves by the window translate height.
        if (!mIsTemplateHot
                && TextUtils.equals(mEditAdapter.getCurrentMaterialEntry().type,
                "template")) {
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null && adapter.getItemCount() > 0) {
                translationY = getResources().getDimension(R.dimen.meiyin_bottom_bar_height);
            }
        }
        mMaterialEditArea.animate()
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .translationY(!gone ? getActivity().getResources().getDimension(R.dimen.meiyin_custom_edit_window_translate_height) : translationY)
                .start();
    }

    @Override
    protected BaseEditFragment.TemplateAdapter newTemplateAdapter() {
        // The base list uses this adapter too; the exposure listener checks for this exact class,
        // so hot template exposures are only logged for lists built here.
        return new NewTemplateAdapter();
    }

    /**
     * Template adapter whose rows use the custom_material_item_template layout and
     * NewTemplateViewHolder.
     */
    private class NewTemplateAdapter extends TemplateAdapter {

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_material_item_template, parent, false);
            return new NewTemplateViewHolder(itemView);
        }
    }

    private class NewTemplateViewHolder extends TemplateViewHolder {

        private NewTemplateViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void updateContent(MaterialTemplateModel model) {
            super.updateContent(model);
            // Skips extra drawing once the activity is gone or finishing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Id 0 gets the fixed custom_edit_template_none drawable in place of the image the
            // base set.
            if (((StickerOrTemplateBean) model.data).id == 0) {
                mImageIv.setImageResource(R.drawable.custom_edit_template_none);
            }
            mShadowIv.setImageResource(R.color.meiyin_color_ff3267_50);

        }

        @Override
        protected void displayImage(String url) {
            // Casts the item's context to an Activity for Glide and loads the image centre-cropped
            // over a grey placeholder.
            Glide.with((Activity) itemView.getContext())
                    .load(url)
                    .apply(RequestOptions.centerCropTransform().placeholder(R.color.meiyin_color_f3f3f3))
                    .into(mImageIv);
        }
    }

    @Override
    protected void inflateStickerOrTemplateCategoryLayout(CustomBean.MaterialEntry entry) {
        // Stickers restore the category remembered for the current tab; the downloaded tab also
        // replaces the entry with the local category bean. Template entries pass through
        // unchanged.
        if (TextUtils.equals(entry.type, "sticker")) {
            if (mIsStickerHot) {
                mSelectedStickerCategoryID = mHotStickerCategoryID;
            } else {
                entry = getStickerCategoryBean();
                mSelectedStickerCategoryID = mDownloadStickerID;
            }
        }
        super.inflateStickerOrTemplateCategoryLayout(entry);
    }

    @Override
    protected void onClickCategory(String type, int position) {
        // Template category taps turn exposure logging back on; sticker taps store the chosen
        // category under the current tab, so switching back restores it.
        if ("template".equals(type)) {
            mIsSetTemplateEvent = true;
        } else if ("sticker".equals(type)) {
            if (mIsStickerHot) {
                mHotStickerCategoryID = mSelectedStickerCategoryID;
            } else {
                mDownloadStickerID = mSelectedStickerCategoryID;
            }
        }
    }

    @Override
    protected void smoothScrollToPosition(int position, RecyclerView recyclerView) {
        // Turns attach logging off, because the items this scroll reveals are logged below
        // instead.
        mIsSetTemplateEvent = false;
        int start = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int end = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        int defaultCount = 2;
        // Keeps two items of margin. With first 5 and last 10 visible, target 6 becomes 4 and item
        // 4 is logged; target 9 becomes 11 if there are at least 12 items, and 11 is logged.
        if (position - start < defaultCount + 1) {
            if (position - defaultCount >= 0) {
                position -= defaultCount;
            } else {
                // Targets within two of the start clamp to 0.
                position = 0;
            }
            if (mIsMaterialVisible && mIsTemplateHot && mRecyclerView.getAdapter() instanceof TemplateAdapter
                    && position < start) {
                TemplateAdapter adapter = (TemplateAdapter) mRecyclerView.getAdapter();
                for (int i = position; i < start; i++) {
                    MeiYinConfig.logEvent("mtdz_design_template_hot_package_show",
                            "模板ID",
                            String.valueOf(((StickerOrTemplateBean) adapter.mMaterialList.get(i).data).id));
                }
            }
        } else if (end - position < defaultCount) {
            if (position + defaultCount < recyclerView.getAdapter().getItemCount()) {
                position += defaultCount;
            } else {
                // Near the end the target clamps to two before the end; with 12 items, target 11
                // becomes 10, which is not past the last visible 10, so nothing is logged. With
                // fewer than two items the result is negative and the check below skips the
                // scroll.
                position = recyclerView.getAdapter().getItemCount() - defaultCount;
            }
            if (mIsMaterialVisible && mIsTemplateHot && mRecyclerView.getAdapter() instanceof TemplateAdapter
                    && position > end) {
                TemplateAdapter adapter = (TemplateAdapter) mRecyclerView.getAdapter();
                for (int i = end + 1; i <= position; i++) {
                    MeiYinConfig.logEvent("mtdz_design_template_hot_package_show",
                            "模板ID",
                            String.valueOf(((StickerOrTemplateBean) adapter.mMaterialList.get(i).data).id));
                }
            }
        }

        if (position >= 0 && recyclerView.getAdapter() != null) {
            if (position <= recyclerView.getAdapter().getItemCount()) {
                recyclerView.smoothScrollToPosition(position);
            }
        }
    }

    @Override
    protected void onEditConfirm() {
        CustomBean.MaterialEntry currentMaterial = mEditAdapter.getCurrentMaterialEntry();

        // Both events need a current entry and a selected second-level material; with either
        // missing nothing is logged.
        if (currentMaterial != null && mEditAdapter.getCurrentSecondMaterial() != null) {
            if ("template".equals(currentMaterial.type)) {
                MeiYinConfig.logEvent("mtdz_design_template_ok",
                        "商品ID", mEditAdapter.getGoodsID());
            } else if ("sticker".equals(currentMaterial.type)) {
                MeiYinConfig.logEvent("mtdz_design_sticker_ok",
                        "商品ID", mEditAdapter.getGoodsID());
            }
        }

    }

    @Override
    protected void onCancelEdit() {
        CustomBean.MaterialEntry currentMaterial = mEditAdapter.getCurrentMaterialEntry();

        if (currentMaterial != null && mEditAdapter.getCurrentSecondMaterial() != null) {
            if ("template".equals(currentMaterial.type)) {
                MeiYinConfig.logEvent("mtdz_design_template_cancel",
                        "商品ID", mEditAdapter.getGoodsID());
            } else if ("sticker".equals(currentMaterial.type)) {
                MeiYinConfig.logEvent("mtdz_design_sticker_cancel",
                        "商品ID", mEditAdapter.getGoodsID());
            }
        }
    }

    @Override
    protected void onClickTemplate(int position, long id) {
        // Only hot template clicks are logged; the position is not used.
        if (mIsTemplateHot) {
            MeiYinConfig.logEvent("mtdz_design_template_hot_package_click",
                    "模板ID",
                    String.valueOf(id));
        }
    }

    private CustomBean.MaterialEntry getStickerCategoryBean() {
        // Built once as a synthetic sticker entry with id -1 whose children are the local
        // categories filtered by mEffectMaterialIds; this method never reads the database again
        // after that.
        if (mDownloadStickerCategory == null) {
            mDownloadStickerCategory = new CustomBean.MaterialEntry();
            mDownloadStickerCategory.id = -1;
            mDownloadStickerCategory.type = "sticker";
            mDownloadStickerCategory.childList = EffectDownloadDatabase.getInstance(getActivity())
                    .getStickerCategoryData(mEffectMaterialIds);
        }
        return mDownloadStickerCategory;
    }

    private void resetHotAndDownloadState() {
        CustomBean.MaterialEntry currentEntry = mEditAdapter.getCurrentMaterialEntry();
        // Entry types other than template or sticker leave both toggles as they are.
        if (TextUtils.equals("template", currentEntry.type)) {
            if (mIsTemplateHot) {
                mHotView.setSelected(true);
                mDownloadView.setSelected(false);
            } else {
                mDownloadView.setSelected(true);
                mHotView.setSelected(false);
            }
        } else if (TextUtils.equals("sticker", currentEntry.type)) {
            if (mIsStickerHot) {
                mHotView.setSelected(true);
                mDownloadView.setSelected(false);
            } else {
                mDownloadView.setSelected(true);
                mHotView.setSelected(false);
            }
        }
    }

    private TemplateAdapter getDownloadTemplateAdapter() {
        if (mDownloadTemplateAdapter == null) {
            mDownloadTemplateAdapter = new NewTemplateAdapter();
            // Stable ids are on; a null or empty database result leaves the list empty, which
            // makes getMaterialAdapter show the template tip.
            mDownloadTemplateAdapter.setHasStableIds(true);
            List<StickerOrTemplateBean> data = EffectDownloadDatabase.getInstance(getActivity())
                    .getTemplateDate(mEffectMaterialIds);
            if (data != null && !data.isEmpty()) {
                mDownloadTemplateAdapter.updateMaterialList(data);
            }
        }
        return mDownloadTemplateAdapter;
    }

    @Override
    public void onClick(View v) {
        boolean needUpdateCategory = false;
        // The base click handling runs first; a tap on an already selected toggle then does
        // nothing.
        super.onClick(v);
        CustomBean.MaterialEntry currentEntry = mEditAdapter.getCurrentMaterialEntry();
        if (v == mHotView) {
            if (!v.isSelected()) {
                mHotView.setSelected(true);
                mDownloadView.setSelected(false);
                setCategoryAreaVisible(true);
                // Any entry type other than template takes the sticker branch, which reloads the
                // category layout for the hot category.
                if (TextUtils.equals("template", currentEntry.type)) {
                    mIsTemplateHot = true;
                    MeiYinConfig.logEvent("mtdz_design_template_hot_show",
                            "商品ID",
                            mEditAdapter.getGoodsID());
                } else {
                    mIsStickerHot = true;
                    inflateStickerOrTemplateCategoryLayout(mEditAdapter.getCurrentMaterialEntry());
                    MeiYinConfig.logEvent("mtdz_design_sticker_hot_show",
                            "商品ID",
                            mEditAdapter.getGoodsID());
                }
                // The hot tab always shows the category area and reuses the shared base adapter.
                mRecyclerView.setAdapter(
                        getMaterialAdapter(mEditAdapter.getCurrentMaterialEntry()));
                if (TextUtils.equals("template", currentEntry.type)) {
                    scrollToSelectTemplate();
                }
            }
        } else if (v == mDownloadView) {
            if (!v.isSelected()) {
                mDownloadView.setSelected(true);
                mHotView.setSelected(false);
                if (TextUtils.equals("template", currentEntry.type)) {
                    mIsTemplateHot = false;
                    MeiYinConfig.logEvent("mtdz_design_template_downloaded_show",
                            "商品ID",
                            mEditAdapter.getGoodsID());
                } else {
                    // Downloaded stickers swap in the local category layout, and
                    // needUpdateCategory then forces the category area to show.
                    mIsStickerHot = false;
                    inflateStickerOrTemplateCategoryLayout(getStickerCategoryBean());
                    needUpdateCategory = true;
                    MeiYinConfig.logEvent("mtdz_design_sticker_downloaded_show",
                            "商品ID",
                            mEditAdapter.getGoodsID());
                }
                MaterialAdapter adapter = getMaterialAdapter(mEditAdapter.getCurrentMaterialEntry());
                mRecyclerView.setAdapter(adapter);
                // 贴纸或没有已下载素材时显示分类区域
                setCategoryAreaVisible(!needUpdateCategory && (adapter == null || adapter.getItemCount() == 0)
                        ? true : needUpdateCategory);
                if (TextUtils.equals("template", currentEntry.type)) {
                    scrollToSelectTemplate();
                }
            }
        }
    }

    private void setCategoryAreaVisible(boolean visible) {
        float toolbarHeight = getResources().getDimension(R.dimen.meiyin_bottom_bar_height);
        float currentTranslationY = mMaterialEditArea.getTranslationY();
        // Animates only when the state changes: 0 means shown and the bottom bar height means
        // hidden. Any non-zero offset, such as one caught mid-animation, counts as hidden.
        if ((visible && currentTranslationY != 0) || (!visible && currentTranslationY == 0)) {
            mMaterialEditArea.animate()
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(!visible ? toolbarHeight : 0)
                    .start();
        }
    }
}
