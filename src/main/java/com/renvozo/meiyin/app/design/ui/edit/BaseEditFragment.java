/*
 * Runs the bottom editing panel of the design screen. A row of entry buttons opens either the
 * sticker/template picker (a category strip over one RecyclerView) or triggers the album, and a
 * separate tabbed RecyclerView applies art or sketch styles to the current photo. Work leaves the
 * fragment as EventBus events and calls on the EditAdapter, and results come back through the
 * EditContract.View callbacks (setPhoto, onApplyArtDone, onSketchApply, updateDownloadProgress).
 * The selected style and template ids, the current photo path and bitmap, and the
 * with/without-background comics pairs are shared by all of these paths. init needs both the
 * inflated view and an EditAdapter set through setEditAdapter before it can build anything.
 */
package com.renvozo.meiyin.app.design.ui.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.util.c.a_2;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.design.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.ui.base.event.LaunchAlbumEvent;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialTemplateModel;
import com.renvozo.meiyin.app.design.ui.edit.event.AddDownLoadMaterialEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ArtChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.CancelStyleEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickMaterialEntryEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickStickerEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickTemplateEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ConfirmEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.DownLoadSketchModelEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.MaterialCategoryCheckedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.MaterialEditAreaVisibleChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SelectTemplateEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SetPhotoEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SketchChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SketchPhotoChanged;
import com.renvozo.meiyin.app.design.ui.edit.event.StyleChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.StyleEditAreaVisibleChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.network.DownloadManager;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.LoadingUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.decoration.RecyclerItemDecoration;
import com.renvozo.meiyin.widget.CustomLinearLayoutManager;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Abstract base for the edit panel; subclasses choose the material adapters and react to entry
 * clicks, category clicks, cancel and confirm through the abstract hooks.
 */
public abstract class BaseEditFragment extends Fragment
        implements View.OnClickListener, EditContract.View {
    /**
     * Read once when the class loads; it gates every TraceLog call in this class.
     */
    private static final boolean DEG = MeiYinConfig.isDebug();
    protected static final String EXTRA_IS_TEMPLATE_TIPS_ENABLE = "is_template_tips_eneable";
    /**
     * Toolbar slide length in milliseconds; the top-bar screenshot uses half of it, 150 ms.
     */
    protected static final int DURATION_EDIT_TRANSITION = 300;
    private static final String TAG = "EditView";
    private static final int STICKER_DECORATION_SPACING_IN_DP = 5;
    private static final int STICKER_ROWS = 2;
    private static final String STYLE_EVENT_VALUE_PRISMA = "prisma";
    private static final String STYLE_EVENT_VALUE_SHOUHUI = "shouhui";
    /**
     * Shortest time the loading overlay stays up for an art style, counted from the last
     * setLoadingVisibility(true).
     */
    private static final int DURATION_MIN_SHOW_MILLIS = 1500;
    private static final int TEMPLATE_OR_STYLE_DECORATION_SPACING_IN_DP = 10;
    protected ViewGroup mMaterialEditArea;
    protected LinearLayout mStickerCategoryLayout;
    protected RecyclerView mRecyclerView;
    protected MaterialAdapter mRecyclerViewAdapter;
    /**
     * Sticker category the subclass wants preselected; inflateStickerOrTemplateCategoryLayout
     * matches it against child ids only for the "sticker" entry type.
     */
    protected int mSelectedStickerCategoryID;
    protected boolean mIsMaterialVisible;
    /**
     * True only after the five-argument setPhoto found a bitmap and at least one usable style
     * entry; it decides whether the style area may slide in.
     */
    protected boolean mIsStyleVisible;
    protected EditAdapter mEditAdapter;
    protected Toolbar mToolBar;
    protected LinearLayout mEditItemContainer;
    private RecyclerItemDecoration mStickerItemDecoration;
    private RecyclerItemDecoration mTemplateItemDecoration;
    private RecyclerItemDecoration mArtPicItemDecoration;
    private ImageView mConfirmIv;
    private ImageView mCloseIv;
    private HorizontalScrollView mCategoryHsv;
    private View mDesignEditLayout;
    private RecyclerView mStyleRecyclerView;
    private SlidingTabLayout mStyleTabLayout;
    private View mEditDivider;
    private ImageView mTopBarScreenShotIv;
    /**
     * Style list height plus its top and bottom margins; used as the starting offset when the
     * style area first appears.
     */
    private float mStickerRvHeight;
    private CheckedTextView mHasBgCtv;
    /**
     * Path and lazily loaded bitmap of the comics image with background; the bitmap is cleared to
     * null, keeping the path, when comics stop being available.
     */
    private Pair<String, Bitmap> mHasBgComicsPair;
    private Pair<String, Bitmap> mNoBgComicsPair;
    private Bitmap mOriginalBitmap;
    private String mCurrentStyleEventValue;
    private boolean mIsPreparePhoto;
    private boolean mSketchModelEnable;
    /**
     * The "freehand" style entry, remembered while building tabs even when no face was found, so
     * checkSketchModelEnable can read its model URL and MD5.
     */
    private CustomBean.MaterialEntry mSketchStyleBean;
    private NativeBitmap mOriginalNativeBitmap;
    /**
     * Set when art loading is hidden after a delay; any setLoadingVisibility call clears it, which
     * cancels that delayed hide.
     */
    private boolean mIsNeedHide;
    private Bitmap mBeatifyBitmap;
    /**
     * One style adapter per style entry, keyed by the entry id, so that switching tabs keeps each
     * list's selection.
     */
    private SparseArray<StyleBaseAdapter> mStyleAdapters;
    /**
     * Id of the applied or requested style item; 0 means no style.
     */
    private int mSelectedStyleId;
    private int mSelectedTemplateId;
    private Handler mHandler = new Handler();
    private long mApplyStyleStartTime;
    /**
     * Template id that was selected at the last confirm; onBackPressed restores
     * mSelectedTemplateId from it when editing is cancelled.
     */
    private int mLastTemplateId;
    private int mCurrentTemplateParentId;
    /**
     * Template category id at the last confirm; used to preselect that category tab when the
     * template strip is rebuilt.
     */
    private int mConfirmTemplateParentId;
    private List<CustomBean.MaterialEntry> mMaterialEntryList;
    private List<CustomBean.MaterialEntry> mStyleEntryList;
    private String mPhotoImageType;
    private String mOriginPhotoPath;
    /**
     * Panel heights in pixels for the sticker, template and art panels, filled in onViewCreated
     * and returned by getEditAreaHeight.
     */
    private int mStickerAreaHeight;
    private int mTemplateAreaHeight;
    private int mStyleAreaHeight;

    /**
     * Item decorations are built once here and added or removed as the adapter type changes. The
     * application from MeiYinConfig is used because the fragment has no context yet.
     */
    public BaseEditFragment() {
        Application goodsEditApplication = MeiYinConfig.getApplication();
        mStickerItemDecoration = new RecyclerItemDecoration(a_2.dip2px(goodsEditApplication,
                STICKER_DECORATION_SPACING_IN_DP));
        mTemplateItemDecoration = new RecyclerItemDecoration(a_2.dip2px(goodsEditApplication,
                TEMPLATE_OR_STYLE_DECORATION_SPACING_IN_DP));
        mArtPicItemDecoration = new RecyclerItemDecoration(a_2.dip2px(goodsEditApplication,
                TEMPLATE_OR_STYLE_DECORATION_SPACING_IN_DP));
    }

    /**
     * Packs the arguments into a Bundle; "design_type" is read again by isValidMaterial to filter
     * template categories.
     */
    public static EditFragment newInstance(int designType, boolean enableTemplateTips, boolean beShowGuide,
                                           int downloadMaterialId, String downloadMaterialType, int[] effectIds) {
        Bundle args = new Bundle();
        args.putInt("design_type", designType);
        args.putBoolean(EXTRA_IS_TEMPLATE_TIPS_ENABLE, enableTemplateTips);
        args.putBoolean("show_sticker_guide", beShowGuide);
        args.putInt("download_material_id", downloadMaterialId);
        args.putString("download_material_type", downloadMaterialType);
        args.putIntArray("effect_material_ids", effectIds);
        EditFragment fragment = new EditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_fragment_design_edit, container, false);
    }

    /**
     * Binds the panel's own views and three views owned by the host activity, computes the panel
     * heights, and parks every panel off screen so the later animations can slide them in.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        //初始化贴纸控件
        mConfirmIv = (ImageView) view.findViewById(R.id.meiyin_custom_goods_edit_confirm_iv);
        mCloseIv = (ImageView) view.findViewById(R.id.meiyin_custom_goods_edit_close_iv);
        mMaterialEditArea = (ViewGroup) view.findViewById(R.id.meiyin_custom_goods_edit_ll);
        mHasBgCtv = (CheckedTextView) view.findViewById(R.id.meiyin_custom_goods_comics_has_bg_ctv);
        mStickerCategoryLayout = (LinearLayout) view.findViewById(R.id.meiyin_custom_goods_edit_category_ll);
        mCategoryHsv = (HorizontalScrollView) view.findViewById(R.id.meiyin_custom_goods_edit_category_hsv);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.meiyin_custom_goods_edit_rv);
        mToolBar = (Toolbar) getActivity().findViewById(R.id.meiyin_custom_goods_top_bar);
        mEditDivider = getActivity().findViewById(R.id.meiyin_custom_design_edit_divider);
        mTopBarScreenShotIv = (ImageView) getActivity().findViewById(R.id.meiyin_enter_top_bar_screen_shot_iv);

        // Cast to int before it is stored in a float field, so any fraction of a pixel is dropped.
        mStickerRvHeight = (int) (getResources().getDimension(R.dimen.meiyin_custom_edit_style_recycler_height) + 2 *
                getResources().getDimension(R.dimen.meiyin_design_style_recycler_view_vertical_margin));

        // Two sticker rows, the bottom bar and three spacings (above, between and below the rows).
        // Example: item 60 px, bar 48 px, spacing 10 px gives 60*2 + 48 + 10*3 = 198.
        mStickerAreaHeight = (int) (getResources().getDimension(R.dimen.meiyin_design_sticker_item_height) * 2 +
                getResources().getDimension(R.dimen.meiyin_bottom_bar_height) +
                a_2.dip2px(getContext(), STICKER_DECORATION_SPACING_IN_DP) * 3);

        // One template row, the bottom bar and two spacings, one on each side of the row.
        mTemplateAreaHeight = (int) (getResources().getDimension(R.dimen.meiyin_design_template_item_height) +
                getResources().getDimension(R.dimen.meiyin_bottom_bar_height) +
                a_2.dip2px(getContext(), TEMPLATE_OR_STYLE_DECORATION_SPACING_IN_DP) * 2);

        // The style panel is its tab strip, the entry button container and the padded style list
        // added together.
        mStyleAreaHeight = (int) (getResources().getDimension(R.dimen.meiyin_custom_edit_style_tab_height) +
                getResources().getDimension(R.dimen.meiyin_custom_edit_container_height) +
                mStickerRvHeight);

        // No detached item views are cached, so any item that scrolls back in is bound again
        // through onBindViewHolder and shows the current selection.
        mRecyclerView.setItemViewCacheSize(0);
        // Starts the sticker/template area pushed down by the translate dimension;
        // setMaterialTranslationY(true) brings it back to 0.
        mMaterialEditArea
                .setTranslationY(view.getResources().getDimension(R.dimen.meiyin_custom_edit_window_translate_height));
        mRecyclerView.setHasFixedSize(true);

        mConfirmIv.setOnClickListener(this);
        mCloseIv.setOnClickListener(this);
        mHasBgCtv.setOnClickListener(this);
        // When the view is recreated, the toggle state is taken from which comics path is current:
        // checked means the with-background image is shown.
        if (!TextUtils.isEmpty(mOriginPhotoPath) && mHasBgComicsPair != null) {
            mHasBgCtv.setChecked(mOriginPhotoPath.equals(mHasBgComicsPair.first));
        }

        mEditItemContainer = (LinearLayout) view.findViewById(R.id.meiyin_custom_design_edit_container);
        mDesignEditLayout = view.findViewById(R.id.meiyin_custom_goods_design_edit_ll);
        mStyleRecyclerView = (RecyclerView) view.findViewById(R.id.meiyin_custom_design_style_rv);
        mStyleRecyclerView.setLayoutManager(new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,
                false));
        mStyleRecyclerView.addItemDecoration(mArtPicItemDecoration);
        mStyleRecyclerView.setHasFixedSize(true);
        mStyleTabLayout = (SlidingTabLayout) view.findViewById(R.id.meiyin_design_style_tab_layout);

        // Hides the activity toolbar above the screen by its own height; startBarAnim(true)
        // animates it back to 0.
        mToolBar.setTranslationY(-((MeiYinBaseActivity) getActivity()).getToolbarHeight());
        float styleRecyclerView = getResources().getDimension(R.dimen.meiyin_custom_edit_window_translate_height);
        mHasBgCtv.setTranslationY(styleRecyclerView);
        mDesignEditLayout.setTranslationY(styleRecyclerView);
        // init may have been called before the view existed; in that case it only stored the
        // lists, so it is replayed here.
        if (mStyleEntryList != null && mMaterialEntryList != null) {
            init(mMaterialEntryList, mStyleEntryList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes Glide loads paused in onPause, only when they are paused.
        if (Glide.with(getActivity()).isPaused()) {
            Glide.with(getActivity()).resumeRequests();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Glide.with(getActivity()).pauseRequests();
    }

    @Override
    public void setEditAdapter(EditAdapter adapter) {
        mEditAdapter = adapter;
    }

    //初始化Edit元素
    @Override
    public void init(List<CustomBean.MaterialEntry> materialEntries, List<CustomBean.MaterialEntry> styleEntries) {
        mMaterialEntryList = materialEntries;
        mStyleEntryList = styleEntries;
        if (getActivity() == null || getActivity().isFinishing() || mEditItemContainer == null
                || mEditItemContainer.getChildCount() > 0) {
            return;
        }
        mStyleAdapters = new SparseArray<>(styleEntries.size());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Throttled to one click per 500 ms and ignored while the adapter's progress bar is
        // showing; the view tag is the entry's index in materialEntries.
        View.OnClickListener onClickListener = (v) -> {
            if (MeiYinBaseActivity.isProcessing(500L)) {
                return;
            }
            if (mEditAdapter.isProgressBarVisible()) {
                return;
            }
            int index = (int) v.getTag();
            onClickMaterialEntry(index, true);
        };
        // Zero width with weight 1 gives each entry button an equal share of the row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams
                .MATCH_PARENT);
        layoutParams.weight = 1;
        // Dims a button to half alpha while it is pressed or dragged and restores it on up or
        // cancel. Returning false lets the click listener still receive the touch.
        View.OnTouchListener onTouchListener = (v, event) -> {
            if (!v.isEnabled()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1f);
                    break;
            }
            return false;
        };
        for (int i = 0, size = materialEntries.size(); i < size; i++) {
            CustomBean.MaterialEntry materialEntry = materialEntries.get(i);
            View item = layoutInflater.inflate(R.layout.meiyin_custom_design_edit_item,
                    mEditItemContainer, false);
            item.setTag(i);
            item.setOnClickListener(onClickListener);
            ((TextView) item.findViewById(R.id.meiyin_custom_design_edit_item_tv)).setText(materialEntry.name);
            ImageView imageView = (ImageView) item.findViewById(R.id.meiyin_custom_design_edit_item_iv);
            Glide.with(getActivity()).load(materialEntry.picUrl).into(imageView);
            item.setOnTouchListener(onTouchListener);
            mEditItemContainer.addView(item, layoutParams);
        }
        // On tab change, the list gets that entry's adapter and scrolls two items before the
        // current one. Example: current position 5 scrolls to 3; positions 0 to 2 scroll to 0.
        mStyleTabLayout.addOnTabSelectedListener(new SlidingTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(SlidingTabLayout.Tab tab) {
                if (tab.getTag() != null) {
                    CustomBean.MaterialEntry materialEntry = (CustomBean.MaterialEntry) tab.getTag();
                    StyleBaseAdapter styleBaseAdapter = mStyleAdapters.get(materialEntry.id);
                    mStyleRecyclerView.setAdapter(styleBaseAdapter);
                    mStyleRecyclerView.scrollToPosition(styleBaseAdapter.mCurrentPosition - 2 > 0 ?
                            styleBaseAdapter.mCurrentPosition - 2 : 0);
                }
            }

            @Override
            public void onTabUnselected(SlidingTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(SlidingTabLayout.Tab tab) {

            }
        });
        // Goes through the one-argument setPhoto with isCheckStyle true, so a photo whose path is
        // already known keeps its style state.
        setPhoto(mEditAdapter.getPhotoPath(), true);
        checkSketchModelEnable();
        startBarAnim(true);
    }

    /**
     * Without the toolbar, layout or screenshot view it only shows the guide. Otherwise, on entry
     * the captured top-bar screenshot is laid over the bar and both animate once the layout is
     * measured.
     */
    @Override
    public void startBarAnim(boolean isIn) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mToolBar == null || mDesignEditLayout == null || mTopBarScreenShotIv == null) {
            showGuidePopupWindow();
            return;
        }
        Bitmap topBarScreenShot = ((MeiYinDesignActivity) getActivity()).getTopBarScreenShot();
        if (topBarScreenShot != null) {
            if (isIn && !topBarScreenShot.isRecycled()) {
                mTopBarScreenShotIv.setImageBitmap(topBarScreenShot);
                mTopBarScreenShotIv.setVisibility(View.VISIBLE);
            }
        }
        // Waits for the next pre-draw so getHeight returns measured values. The listener removes
        // itself and returns false, which skips that one frame.
        mDesignEditLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Used on exit so the style area is already in its hidden place before the toolbar
                // slides.
                if (!isIn) {
                    //隐藏状态栏时, 在这里设置样式区域的位置, 避免直接显示样式区域
                    setStyleEditAreaTranslationY(false, true);
                }
                // The guide popup is shown only after the toolbar animation ends.
                mToolBar.animate().translationY(isIn ? 0 : -mToolBar.getHeight()).setDuration(DURATION_EDIT_TRANSITION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                showGuidePopupWindow();
                            }
                        }).start();
                // The screenshot moves the opposite way to the toolbar, in half the time, so it is
                // gone before the real toolbar arrives.
                mTopBarScreenShotIv.animate().translationY(isIn ? -mTopBarScreenShotIv.getHeight() : 0).setDuration
                        (DURATION_EDIT_TRANSITION / 2).start();

                mDesignEditLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    /**
     * The label names the action the next tap performs: while checked (background shown) it uses
     * the no-background string, and otherwise the with-background string.
     */
    private void setComicsHasBgText() {
        if (getActivity() == null) {
            return;
        }
        if (mHasBgCtv.isChecked()) {
            mHasBgCtv.setText(getText(R.string.meiyin_design_comics_no_bg));
        } else {
            mHasBgCtv.setText(getText(R.string.meiyin_design_comics_has_bg));
        }
    }

    /**
     * Returns true at once after one success. Otherwise it needs the model zip on disk with an MD5
     * equal to the entry's modelMd5, and posts a DownLoadSketchModelEvent and returns false when
     * either is not met. The zip is unpacked only when the MPH file is not there yet. With no
     * freehand entry recorded it returns false and posts nothing.
     */
    private boolean checkSketchModelEnable() {
        if (mSketchStyleBean == null) {
            return false;
        }
        boolean sketchModelEnable = mSketchModelEnable;
        if (sketchModelEnable) {
            return true;
        }
        File file = new File(SDCardUtil.getSketchModelZipPath());
        if (!file.exists()) {
            //下载手绘的模型文件, 解压到指定文件夹
            EventBus.getDefault().post(new DownLoadSketchModelEvent(mSketchStyleBean.modelUrl));
            return false;
        }

        // An empty digest is treated like a mismatch, so an unreadable file is downloaded again.
        String fileMD5 = BitmapUtil.getFileMD5(file);
        if (TextUtils.isEmpty(fileMD5) || !fileMD5.equals(mSketchStyleBean.modelMd5)) {
            EventBus.getDefault().post(new DownLoadSketchModelEvent(mSketchStyleBean.modelUrl));
            return false;
        }

        //判断是否已经存在model文件, 如果存在,就不再进行解压缩操作
        if (!new File(SDCardUtil.getSketchMPHPath()).exists()) {
            SDCardUtil.unzipFile(file, SDCardUtil.getSketchModelPath());
        }
        //下载完成才真正可用
        mSketchModelEnable = true;
        return mSketchModelEnable;
    }

    /**
     * Marks the photo as being prepared, which blocks style item clicks until the five-argument
     * setPhoto clears the flag. The cached original bitmap is sent along only when style state is
     * kept (isCheckStyle) and a photo path is already known; otherwise it is dropped.
     */
    @Override
    public void setPhoto(String path, boolean isCheckStyle) {
        mIsPreparePhoto = true;
        Bitmap bitmap = isCheckStyle && !TextUtils.isEmpty(mOriginPhotoPath) ? mOriginalBitmap : null;
        if (!isCheckStyle || TextUtils.isEmpty(mOriginPhotoPath)) {
            mOriginalBitmap = null;
        }
        // Tells the receiver that the requested path is the no-background comics image.
        boolean isNoBg = !TextUtils.isEmpty(path) && mNoBgComicsPair != null && path.equals(mNoBgComicsPair.first);
        // Asks for a template update only when there are no style entries.
        boolean isUpdateTemplate = !hasStyleEntry();
        EventBus.getDefault().post(new SetPhotoEvent(path, bitmap, mOriginalNativeBitmap, isCheckStyle, isNoBg, isUpdateTemplate));
    }

    private boolean hasStyleEntry() {
        return mStyleEntryList != null && mStyleEntryList.size() > 0;
    }

    /**
     * Receives the decoded photo and rebuilds the style tabs from it. All work is posted to the
     * view's queue, so it runs on the UI thread and is skipped if the activity is finishing by
     * then.
     */
    @Override
    public void setPhoto(String photoPath, Bitmap photoBitmap, NativeBitmap nativeBitmap, FaceData faceData,
                         boolean isCheckStyle) {
        if (getView() == null) {
            return;
        }
        getView().post(() -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Kept so the code can tell whether the style area is appearing now for the first
            // time.
            boolean oldStyleVisible = mStyleRecyclerView != null && mStyleRecyclerView.getVisibility() == View.VISIBLE;
            mOriginalBitmap = photoBitmap;
            mOriginalNativeBitmap = nativeBitmap;
            // A native bitmap is present only when face data is available, so it stands for "has a
            // face" here.
            boolean hasFace = mOriginalNativeBitmap != null;

            resetStyleData(photoPath, isCheckStyle);
            // Tabs are rebuilt from scratch on every photo.
            if (mStyleTabLayout.getTabCount() > 0) {
                mStyleTabLayout.removeAllTabs();
            }
            //判断漫画图是否可用, 否则就隐藏按钮并清空缓存的漫画图
            if (isCheckStyle && checkHasComics()) {
                initComics(mEditAdapter.isComicsHasBg(), mOriginPhotoPath, mEditAdapter.getComicsPath());
            } else {
                // The photo is the comics source but comics are not available: the face flag stays
                // true only when MeiYinConfig.sCloudEffectConfig is null.
                if (isCheckStyle && !TextUtils.isEmpty(mOriginPhotoPath) && mOriginPhotoPath.equals(mEditAdapter
                        .getComicsPhotoPath())) {
                    if (hasFace && MeiYinConfig.sCloudEffectConfig == null) {
                        hasFace = true;
                    } else {
                        hasFace = false;
                    }
                }

                setComicsHasBgVisibility(false);
                // Drops the cached comics bitmaps but keeps both paths, so a later toggle loads
                // the bitmaps again.
                if (mHasBgComicsPair != null && mHasBgComicsPair.second != null) {
                    mHasBgComicsPair = new Pair<>(mHasBgComicsPair.first, null);
                    if (mNoBgComicsPair != null) {
                        mNoBgComicsPair = new Pair<>(mNoBgComicsPair.first, null);
                    }
                }
            }

            //如果背景图是空的, 隐藏所有美化
            if (mOriginalBitmap == null || mStyleEntryList == null || mStyleEntryList.isEmpty() ||
                    (mStyleEntryList.size() == 1 && "freehand".equals(mStyleEntryList.get(0).type) && !hasFace)) {
                mIsStyleVisible = false;
            } else {
                mIsStyleVisible = true;
                boolean addSketch = false;
                //设置选中index和应用美化
                int selectedStyleIndex = 0;
                int selectPosition = -1;
                // Only the first two style entries are considered. A freehand entry is still
                // remembered without a face, but it gets no adapter or tab.
                for (int i = 0; i < mStyleEntryList.size(); i++) {
                    if (i >= 2) {
                        break;
                    }
                    CustomBean.MaterialEntry styleEntry = mStyleEntryList.get(i);
                    StyleBaseAdapter adapter;
                    if ("freehand".equals(styleEntry.type)) {
                        mSketchStyleBean = styleEntry;
                        if (!hasFace) {
                            continue;
                        }
                        adapter = new SketchAdapter();
                        addSketch = true;
                    } else {
                        adapter = new ArtAdapter();
                    }
                    adapter.setHasStableIds(true);
                    adapter.updateMaterialList(styleEntry.childList);
                    mStyleAdapters.put(styleEntry.id, adapter);
                    // Restores a previous selection by searching each entry's children for
                    // mSelectedStyleId. Current and last positions are set equal, so the adapter
                    // does not report loading. Example: id 42 as child 3 of entry 1 gives tab
                    // index 1 and list position 3.
                    if (mSelectedStyleId != 0) {
                        for (int j = 0; j < styleEntry.childList.size(); j++) {
                            if (styleEntry.childList.get(j).id == mSelectedStyleId) {
                                adapter.mCurrentPosition = j;
                                adapter.mLastPosition = adapter.mCurrentPosition;
                                mCurrentStyleEventValue = "freehand".equals(mStyleEntryList.get(i).type) ?
                                        STYLE_EVENT_VALUE_SHOUHUI : STYLE_EVENT_VALUE_PRISMA;
                                selectedStyleIndex = i;
                                selectPosition = j;
                                break;
                            }
                        }
                    }
                    mStyleTabLayout.addTab(mStyleTabLayout.newTab().setText(styleEntry.name).setTag(styleEntry));
                }

                // A negative list position means the selection was not found, and setStyleTabData
                // then clears mSelectedStyleId.
                setStyleTabData(selectedStyleIndex, selectPosition);
                // The sketch pipeline receives the new photo and face data only when a sketch tab
                // was actually added.
                if (addSketch) {
                    EventBus.getDefault().post(new SketchPhotoChanged(getActivity(), photoPath, faceData, mOriginalNativeBitmap));
                }
                mStyleRecyclerView.setVisibility(View.VISIBLE);
                mStyleTabLayout.setVisibility(View.VISIBLE);
            }

            //top变化时需要修正translate值
            if (!oldStyleVisible && mIsStyleVisible) {
                mDesignEditLayout.setTranslationY(mStickerRvHeight);
                mHasBgCtv.setTranslationY(mStickerRvHeight);
            }
            setStyleEditAreaTranslationY(mIsStyleVisible, false);
            EventBus.getDefault().post(new StyleEditAreaVisibleChangedEvent(mIsStyleVisible, "art", false, mStyleRecyclerView));

            // Kept for StyleChangedEvent, which carries the image type of the source photo.
            mPhotoImageType = BitmapUtil.getImageType(mOriginPhotoPath);
            mEditAdapter.setChangeSideEnable(true);
            // Clearing the flag re-enables style item clicks before subclasses get
            // onSetPhotoFinish.
            mIsPreparePhoto = false;
            onSetPhotoFinish(isCheckStyle);
        });
    }

    /**
     * Called at the end of every five-argument setPhoto on the UI thread; empty by default.
     */
    protected void onSetPhotoFinish(boolean checkStyle) {

    }

    /**
     * Selecting the tab fires the tab listener, which sets the list adapter. The strip is disabled
     * with a single tab. A list position above 0 scrolls two items earlier: 6 scrolls to 4, 1
     * scrolls to 0.
     */
    private void setStyleTabData(int tabPosition, int listSelectPosition) {
        SlidingTabLayout.Tab tab = mStyleTabLayout.getTabAt(tabPosition);
        if (listSelectPosition < 0) {
            mSelectedStyleId = 0;
        }
        if (tab != null) {
            tab.select();
        }
        mStyleTabLayout.setEnabled(mStyleTabLayout.getTabCount() > 1);
        if (listSelectPosition > 0) {
            mStyleRecyclerView.scrollToPosition(listSelectPosition - 2 > 0 ? listSelectPosition - 2 : 0);
        }
    }

    /**
     * A new photo (no style check, or no path known yet) adopts the path and clears the style id,
     * the beautified bitmap and every adapter's positions. Without a bitmap the template ids are
     * cleared as well.
     */
    private void resetStyleData(String photoPath, boolean isCheckStyle) {
        if (!isCheckStyle || TextUtils.isEmpty(mOriginPhotoPath)) {
            mOriginPhotoPath = photoPath;
            mSelectedStyleId = 0;
            mBeatifyBitmap = null;
            if (mStyleAdapters != null) {
                for (int i = 0; i < mStyleAdapters.size(); i++) {
                    mStyleAdapters.get(mStyleAdapters.keyAt(i)).reset();
                }
            }
        }

        if (mOriginalBitmap == null) {
            mLastTemplateId = 0;
            mSelectedTemplateId = 0;
        }
    }

    @Override
    public boolean isStyleEditAreaVisible() {
        return mIsStyleVisible;
    }

    /**
     * Sets the entry as current and posts its click event. "album", or "template" without a photo,
     * opens the album; any other type except "text" opens the material area. Because && binds
     * before ||, "album" always opens the album whether or not a photo is present. With switchMode
     * the type is forwarded to the subclass hook.
     */
    public void onClickMaterialEntry(int index, boolean switchMode) {
        if (DEG) {
            TraceLog.d(TAG, "onClickMaterialEntry() called with: index = [" + index + "]");
        }
        dismissTemplateTips();
        CustomBean.MaterialEntry currentEntry = mEditAdapter.setCurrentMaterialEntry(index);
        EventBus.getDefault().post(new ClickMaterialEntryEvent(currentEntry.type, currentEntry.id));
        if ("album".equals(currentEntry.type) || "template".equals(currentEntry.type) && !mEditAdapter
                .isPhotoNotNull()) {
            EventBus.getDefault().post(new LaunchAlbumEvent());
        } else if (!"text".equals(currentEntry.type)) {
            startEditMaterial();
        }
        if (switchMode) {
            onClickMaterialEntry(currentEntry.type);
        }
    }

    /**
     * Removes the decoration that belongs to the current adapter's type before adding the one for
     * the new entry; the same decoration instance added twice would apply its spacing twice.
     */
    @Override
    public void startEditMaterial() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        CustomBean.MaterialEntry materialEntry = mEditAdapter.getCurrentMaterialEntry();

        if (mRecyclerViewAdapter instanceof TemplateAdapter) {
            mRecyclerView.removeItemDecoration(mTemplateItemDecoration);
        } else if (mRecyclerViewAdapter instanceof StyleBaseAdapter) {
            mRecyclerView.removeItemDecoration(mArtPicItemDecoration);
        } else if (mRecyclerViewAdapter instanceof StickerAdapter) {
            mRecyclerView.removeItemDecoration(mStickerItemDecoration);
        }

        RecyclerView.LayoutManager layoutManager;
        // Patterns, templates and art use a single horizontal row; every other type uses a two-row
        // horizontal grid with a visible scroll bar.
        if ("pattern".equals(materialEntry.type) || "template".equals(materialEntry.type)) {
            mRecyclerView.addItemDecoration(mTemplateItemDecoration);
            layoutManager = new CustomLinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL,
                    false);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHorizontalScrollBarEnabled(false);
        } else if ("art".equals(materialEntry.type)) {
            mRecyclerView.addItemDecoration(mArtPicItemDecoration);
            layoutManager = new CustomLinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL,
                    false);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHorizontalScrollBarEnabled(false);
        } else {
            mRecyclerView.addItemDecoration(mStickerItemDecoration);
            layoutManager = new GridLayoutManager(mRecyclerView.getContext(), STICKER_ROWS,
                    LinearLayoutManager.HORIZONTAL, false);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHorizontalScrollBarEnabled(true);
        }

        // The adapter is rebuilt only when its kind no longer matches the entry. Sticker to
        // sticker keeps the adapter; sticker to template, or the first call, rebuilds it. Any type
        // other than pattern or template gets a StickerAdapter.
        if (mRecyclerViewAdapter == null || mRecyclerViewAdapter instanceof StickerAdapter != "sticker".equals
                (materialEntry.type)
                || mRecyclerViewAdapter instanceof TemplateAdapter != ("pattern".equals(materialEntry
                .type) || "template".equals(materialEntry.type))) {
            switch (materialEntry.type) {
                case "pattern":
                case "template":
                    mRecyclerViewAdapter = newTemplateAdapter();
                    break;
                default:
                    mRecyclerViewAdapter = new StickerAdapter();
                    break;
            }
            mRecyclerViewAdapter.setHasStableIds(true);
            // item没有时RecyclerView高度设置为固定高度
            if (mRecyclerViewAdapter.getItemCount() == 0 && mRecyclerViewAdapter.getClass() == StickerAdapter.class) {
                mRecyclerView.getLayoutParams().height = (int) getResources().getDimension(R.dimen
                        .meiyin_custom_sticker_rv_height);
            } else {
                mRecyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // The list shows the subclass's adapter, while the kind check above reads
            // mRecyclerViewAdapter.
            mRecyclerView.setAdapter(getMaterialAdapter(materialEntry));
        }

        // The category strip is filled before the area is shown; filling it clicks the default
        // category.
        mStickerCategoryLayout.setVisibility(View.VISIBLE);
        inflateStickerOrTemplateCategoryLayout(materialEntry);
        setMaterialVisibility(true, false);
    }

    protected void smoothScrollToPosition(int position) {
        smoothScrollToPosition(position, mRecyclerView);
    }

    /**
     * Scrolls so that two neighbours of the target stay visible; the layout manager must be a
     * LinearLayoutManager (GridLayoutManager extends it). Example: visible 4 to 9 and target 5
     * gives 5-4=1<3, so the scroll goes to 3. Target 8 gives 9-8=1<2, so it goes to 10, or count-2
     * when 10 is past the end.
     */
    protected void smoothScrollToPosition(int position, RecyclerView recyclerView) {
        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();
        int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findLastVisibleItemPosition();
        if (position - firstVisibleItemPosition < 3) {
            position = position - 2 >= 0 ? position - 2 : 0;
        } else if (lastVisibleItemPosition - position < 2) {
            position = position + 2 < recyclerView.getAdapter().getItemCount() ? position + 2 :
                    recyclerView.getAdapter().getItemCount() - 2;
        }

        if (position >= 0 && recyclerView.getAdapter() != null && position <= recyclerView.getAdapter().getItemCount
                ()) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    @Override
    public boolean isMaterialEditAreaVisible() {
        return mIsMaterialVisible;
    }

    /**
     * Posts the visibility with the current entry type ("sticker" when none), then moves the style
     * area the opposite way and the material area to match.
     */
    @Override
    public void setMaterialVisibility(final boolean visibility, boolean animate) {
        mIsMaterialVisible = visibility;

        CustomBean.MaterialEntry materialEntry = mEditAdapter.getCurrentMaterialEntry();
        String type = (materialEntry != null ? materialEntry.type : "sticker");
        EventBus.getDefault().post(new MaterialEditAreaVisibleChangedEvent(visibility, type, animate));

        setStyleEditAreaTranslationY(!visibility);
        setMaterialTranslationY(visibility);
    }

    @Override
    public void onSkuPrepared() {

    }

    /**
     * Slides over 300 ms with deceleration: 0 shows the area, and the translate dimension hides it
     * below.
     */
    @Override
    public void setMaterialTranslationY(boolean isVisible) {
        mMaterialEditArea.animate()
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .translationY(isVisible ? 0 : getActivity()
                        .getResources()
                        .getDimension(R.dimen.meiyin_custom_edit_window_translate_height))
                .start();
    }

    /**
     * Maps "art", "sticker" and "template" to their stored heights; every other type, "pattern"
     * included, gets 0.
     */
    @Override
    public int getEditAreaHeight(String type) {
        return "art".equals(type) ? mStyleAreaHeight : "sticker".equals(type) ?
                mStickerAreaHeight : "template".equals(type) ? mTemplateAreaHeight : 0;
    }

    /**
     * True if any style adapter has a current position above 0; position 0 counts as no style.
     */
    private boolean hasApplyStyle() {
        boolean hasApplyStyle = false;
        if (mStyleAdapters != null) {
            for (int i = 0; i < mStyleAdapters.size(); i++) {
                if (mStyleAdapters.get(mStyleAdapters.keyAt(i)).mCurrentPosition > 0) {
                    hasApplyStyle = true;
                    break;
                }
            }
        }
        return hasApplyStyle;
    }

    /**
     * The area counts as shown only when its layout sits at translation 0 and styles are visible.
     * Nothing is done when that already matches the request or the fragment is detached.
     */
    @Override
    public void setStyleEditAreaTranslationY(boolean isVisible) {
        boolean isCurrentVisible = mDesignEditLayout.getTranslationY() == 0 && mIsStyleVisible;
        if (isCurrentVisible == isVisible || isDetached()) {
            return;
        }
        setStyleEditAreaTranslationY(isVisible, false);
    }

    /**
     * When styles are requested but were never prepared, it asks for the photo again, and that
     * request's completion calls back here. Otherwise a show request stands only when animating or
     * when styles are visible.
     */
    private void setStyleEditAreaTranslationY(boolean isVisible, boolean animate) {
        int translationY = 0;
        //如果显示样式区域, 但是SDK没有加载中间态的图片, 需要重新set一次
        if (isVisible && !mIsStyleVisible && mEditAdapter.isPhotoNotNull() && hasStyleEntry()) {
            setPhoto(mEditAdapter.getPhotoPath(), false);
        } else {
            isVisible = isVisible && (animate || mIsStyleVisible);
            // The comics toggle is hidden while styles are shown and a style is applied.
            if (isVisible && hasApplyStyle()) {
                setComicsHasBgVisibility(!isVisible);
            }
            // Animated hide moves the views down by the layout height, measured from the comics
            // toggle's top when that toggle is visible and laid out. Example: layout top 100 and
            // bottom 400 with no toggle gives 300. Non-animated hide leaves only the tab strip's
            // bottom above the divider.
            if (animate) {
                if (!isVisible) {
                    if (mHasBgCtv.getVisibility() == View.VISIBLE && mHasBgCtv.getTop() != 0) {
                        translationY = mDesignEditLayout.getBottom() - mHasBgCtv.getTop();
                    } else {
                        translationY = mDesignEditLayout.getBottom() - mDesignEditLayout.getTop();
                    }
                }
            } else {
                if (!isVisible && mStyleTabLayout.getBottom() > 0) {
                    translationY = mStyleTabLayout.getBottom() - mEditDivider.getTop();
                }
            }
            // The layout and the comics toggle always move together by the same distance.
            mDesignEditLayout.animate()
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(translationY)
                    .start();

            mHasBgCtv.animate()
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(translationY)
                    .start();
        }
    }

    /**
     * A full refresh is needed because the old and the new selected item both change their
     * overlay.
     */
    @Override
    public void setSelectedTemplateId(int id) {
        mSelectedTemplateId = id;
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * All clicks share the activity's 500 ms throttle.
     */
    @Override
    public void onClick(View v) {
        if (MeiYinBaseActivity.isProcessing(500L)) {
            return;
        }

        // Confirm stores the current template and category as the state that a later cancel
        // returns to, posts the ConfirmEvent and hides the material area.
        if (v == mConfirmIv) {
            mLastTemplateId = mSelectedTemplateId;
            ConfirmEvent event = new ConfirmEvent(false, mSelectedTemplateId, null);
            EventBus.getDefault().post(event);
            setMaterialVisibility(false, false);
            mConfirmTemplateParentId = mCurrentTemplateParentId;
            onEditConfirm();
            return;
        }

        if (v == mCloseIv) {
            onBackPressed();
            return;
        }

        // This id belongs to the loading overlay's close button; setLoadingVisibility passes this
        // fragment as its click listener.
        if (v.getId() == R.id.meiyin_loading_close_iv) {
            cancelLoading();
            return;
        }

        // Toggles between the two comics images, and only when both pairs exist. The new path
        // becomes the current photo; its bitmap is taken from the pair or loaded once and stored
        // back into that pair. A ConfirmEvent with cancel focus false is posted only when the file
        // exists.
        if (v == mHasBgCtv && mHasBgComicsPair != null && mNoBgComicsPair != null) {
            boolean isChecked = !mHasBgCtv.isChecked();
            if (TextUtils.equals("sdk", "app")) {
                MeiYinConfig.logEvent("meiyin_dingzhi_chuli", "background", isChecked ? "jia" : "qu");
            }
            mHasBgCtv.setChecked(isChecked);
            mOriginPhotoPath = isChecked ? mHasBgComicsPair.first : mNoBgComicsPair.first;
            // An empty path stops here, after the check state has already flipped.
            if (TextUtils.isEmpty(mOriginPhotoPath)) {
                return;
            }
            mOriginalBitmap = isChecked ? mHasBgComicsPair.second : mNoBgComicsPair.second;
            ConfirmEvent event = null;
            if (new File(mOriginPhotoPath).exists()) {
                mEditAdapter.setPhoto(mOriginPhotoPath);
                mPhotoImageType = BitmapUtil.getImageType(mOriginPhotoPath);
                event = new ConfirmEvent();
            }
            if (mOriginalBitmap == null) {
                // The second argument is true only when the path is the no-background image.
                mOriginalBitmap = mEditAdapter.getOriginalBitmap(mOriginPhotoPath, TextUtils.isEmpty(mOriginPhotoPath)
                        || mNoBgComicsPair == null || !mOriginPhotoPath.equals(mNoBgComicsPair.first) ? false : true);
                if (isChecked) {
                    mHasBgComicsPair = new Pair<>(mHasBgComicsPair.first, mOriginalBitmap);
                } else {
                    mNoBgComicsPair = new Pair<>(mNoBgComicsPair.first, mOriginalBitmap);
                }
            }
            setComicsHasBgText();
            // The beautified result belonged to the previous base image, so it is dropped.
            mBeatifyBitmap = null;
            if (event != null) {
                event.setCancelFocus(false);
                EventBus.getDefault().post(event);
            }
            if (TextUtils.equals("sdk", "app")) {
                MeiYinConfig.logEvent("meiyin_dingzhi_prisma_comparison", "texiao", mCurrentStyleEventValue);
            }
        }
    }

    /**
     * Returns true when it consumed the back press. A running style load is cancelled first;
     * otherwise an open material area is closed and the template state goes back to the last
     * confirm. It returns false when nothing was open.
     */
    @Override
    public boolean onBackPressed() {
        if (cancelLoading()) {
            return true;
        }
        if (mIsMaterialVisible) {
            onCancelEdit();
            mSelectedTemplateId = mLastTemplateId;
            mCurrentTemplateParentId = mConfirmTemplateParentId;
            setMaterialVisibility(false, true);
            return true;
        }
        return false;
    }

    /**
     * A style adapter is loading when its current and last positions differ; the last applied item
     * is then re-applied.
     */
    private boolean cancelLoading() {
        boolean isCancel = false;
        StyleBaseAdapter adapter = (StyleBaseAdapter) mStyleRecyclerView.getAdapter();
        if (adapter != null && adapter.isLoading()) {
            adapter.restoreLastApply();
            isCancel = true;
        }
        return isCancel;
    }

    /**
     * Receives the type of the clicked entry when onClickMaterialEntry runs with switchMode.
     */
    protected abstract void onClickMaterialEntry(String materialEntryType);

    /**
     * Called for every category selection, including the automatic one when the strip is built.
     */
    protected abstract void onClickCategory(String materialEntryType, int categoryId);

    /**
     * Supplies the adapter actually shown for the entry; startEditMaterial calls it only when the
     * adapter kind changes.
     */
    protected abstract MaterialAdapter getMaterialAdapter(CustomBean.MaterialEntry materialEntry);

    /**
     * Supplies the adapter used for "pattern" and "template" entries.
     */
    protected abstract TemplateAdapter newTemplateAdapter();

    protected abstract void onCancelEdit();

    protected abstract void onEditConfirm();

    /**
     * The strip's tag holds the entry id it was built for. For the same entry, the list is only
     * refreshed and, for templates, scrolled to the selection. Otherwise the strip is rebuilt and
     * the default category is clicked, which runs the same path as a user tap.
     */
    protected void inflateStickerOrTemplateCategoryLayout(CustomBean.MaterialEntry materialEntry) {
        Object categoryTag = mStickerCategoryLayout.getTag();
        if (categoryTag != null && (int) categoryTag == materialEntry.id) {
            mRecyclerViewAdapter.notifyDataSetChanged();
            if (mRecyclerViewAdapter instanceof TemplateAdapter) {
                scrollToSelectTemplate();
            }
            return;
        }

        mStickerCategoryLayout.setTag(materialEntry.id);
        mStickerCategoryLayout.removeAllViews();

        // Taps on the checked category do nothing. Otherwise every child is unchecked, the tapped
        // one checked, and the event and hook fire; the strip scrolls only when it is wider than
        // its scroll view. A width of 0 means not yet laid out, so the scroll waits one post.
        View.OnClickListener onClickListener = (view) -> {
            CheckedTextView textView = (CheckedTextView) view;
            if (!textView.isChecked()) {
                for (int i = 0; i < mStickerCategoryLayout.getChildCount(); i++) {
                    ((CheckedTextView) mStickerCategoryLayout.getChildAt(i)).setChecked(false);
                }
                textView.setChecked(true);
                final int active = mStickerCategoryLayout.indexOfChild(view);
                CustomBean.Material material = (CustomBean.Material) view.getTag();
                EventBus.getDefault().post(new MaterialCategoryCheckedEvent(material));
                if ("template".equals(materialEntry.type)) {
                    mCurrentTemplateParentId = material.id;
                }
                onClickCategory(materialEntry.type, material.id);

                if (view.getWidth() == 0) {
                    view.post(() -> {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        if (mStickerCategoryLayout.getWidth() > mCategoryHsv.getWidth()) {
                            smoothScrollCategoryText(active);
                        }
                    });
                } else if (mStickerCategoryLayout.getWidth() > mCategoryHsv.getWidth()) {
                    smoothScrollCategoryText(active);
                }
            }
        };

        // The tag is set and the old children removed before this check, so an entry with no
        // children leaves an empty strip.
        if (materialEntry.childList == null || materialEntry.childList.isEmpty()) {
            return;
        }
        int activePosition = 0;
        // Template categories that fail the orientation check get no view. The template index
        // therefore comes from the child count, not from i. Example: children A (skipped), B, C
        // with C confirmed gives child index 1, not 2.
        for (int i = 0; i < materialEntry.childList.size(); i++) {
            if (TextUtils.equals(materialEntry.type, "template")
                    && !isValidMaterial(materialEntry.childList.get(i).vertical)) {
                continue;
            }
            CheckedTextView textView = (CheckedTextView) LayoutInflater.from(getActivity())
                    .inflate(R.layout.meiyin_custom_goods_category_text_item, mStickerCategoryLayout, false);
            textView.setText(materialEntry.childList.get(i).name);
            textView.setTag(materialEntry.childList.get(i));
            mStickerCategoryLayout.addView(textView);
            textView.setOnClickListener(onClickListener);
            if ("template".equals(materialEntry.type) && mConfirmTemplateParentId == materialEntry.childList.get(i)
                    .id) {
                activePosition = mStickerCategoryLayout.getChildCount() - 1;
            } else if ("sticker".equals(materialEntry.type) && mSelectedStickerCategoryID == materialEntry.childList
                    .get(i).id) {
                activePosition = i;
            }
        }
        View defaultTextView = mStickerCategoryLayout.getChildAt(activePosition);
        if (defaultTextView != null) {
            defaultTextView.performClick();
        }
    }


    /**
     * Only design type 4 filters: the category's vertical flag must be 1 when the adapter is
     * vertical and 0 otherwise. Every other design type accepts every category.
     */
    private boolean isValidMaterial(int vertical) {
        int designType = getArguments().getInt("design_type");
        return !(4 == designType && vertical != (mEditAdapter.isVertical() ? 1 : 0));
    }

    /**
     * The first category scrolls fully left and the last fully right. A middle one scrolls just
     * enough to bring both of its neighbours into view: left to the previous item's left edge
     * minus its padding, or right to the next item's right edge.
     */
    protected void smoothScrollCategoryText(int active) {
        if (active == 0) {
            mCategoryHsv.smoothScrollTo(0, 0);
        } else if (active == mStickerCategoryLayout.getChildCount() - 1) {
            mCategoryHsv.smoothScrollTo(mStickerCategoryLayout.getWidth() - mCategoryHsv.getWidth(), 0);
        } else {
            View previousTextView = mStickerCategoryLayout.getChildAt(active - 1);
            View nextTextView = mStickerCategoryLayout.getChildAt(active + 1);
            if (mCategoryHsv.getScrollX() > (previousTextView.getLeft() - previousTextView.getPaddingLeft())) {
                mCategoryHsv.smoothScrollBy(previousTextView.getLeft() - previousTextView.getPaddingLeft() -
                        mCategoryHsv.getScrollX(), 0);
            } else if (mCategoryHsv.getScrollX() + mCategoryHsv.getWidth() < nextTextView.getRight()) {
                mCategoryHsv.smoothScrollBy(nextTextView.getRight() - mCategoryHsv.getScrollX() - mCategoryHsv
                        .getWidth(), 0);
            }
        }
    }

    /**
     * Holds one model per item. Item ids come from the data's id, which findViewHolderForItemId
     * needs when download progress arrives.
     */
    protected abstract static class MaterialAdapter
            <T extends Unique, M extends MaterialModel<T>, VH extends MaterialViewHolder<T, M>>
            extends RecyclerView.Adapter<VH> {
        List<M> mMaterialList = new ArrayList<M>();

        @Override
        public long getItemId(int position) {
            return mMaterialList.get(position).data.getId();
        }

        public abstract void updateMaterialList(List<T> materials);

        @Override
        public void onBindViewHolder(VH holder, int position) {
            holder.updateContent(mMaterialList.get(position));
        }

        @Override
        public int getItemCount() {
            return mMaterialList.size();
        }
    }

    protected class StickerAdapter
            extends MaterialAdapter<StickerOrTemplateBean, MaterialModel<StickerOrTemplateBean>, StickerViewHolder
            <MaterialModel<StickerOrTemplateBean>>> {

        @Override
        public StickerViewHolder<MaterialModel<StickerOrTemplateBean>> onCreateViewHolder(ViewGroup parent,
                                                                                          int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meiyin_custom_material_item_sticker, parent, false);
            StickerViewHolder<MaterialModel<StickerOrTemplateBean>> holder = new StickerViewHolder<>(view);

            // NO_POSITION occurs while the adapter is changing; the click is dropped rather than
            // sending a stale model. The true flag marks a user click.
            View.OnClickListener onClickListener = (v) -> {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mRecyclerView.smoothScrollToPosition(position);
                EventBus.getDefault().post(new ClickStickerEvent(holder.mMaterialModel, true));
            };
            holder.itemView.setOnClickListener(onClickListener);
            return holder;
        }

        /**
         * A preview starting with "http" is mapped to its local cache path; any other value is
         * already a local path. A file already on disk starts at progress 100, otherwise at 0.
         */
        @Override
        public void updateMaterialList(List<StickerOrTemplateBean> materials) {
            mMaterialList.clear();
            for (int i = 0; i < materials.size(); i++) {
                StickerOrTemplateBean material = materials.get(i);
                String localPath;
                if (material.preview.startsWith("http")) {
                    localPath = SDCardUtil.getStickerPath(material.preview, material.parentId, material.id);
                } else {
                    localPath = material.preview;
                }
                int progress = new File(localPath).exists() ? 100 : 0;
                mMaterialList.add(new MaterialModel<>(material, MaterialModel.TYPE_STICKER_OR_TEMPLATE, localPath, progress));
            }
        }
    }

    protected class TemplateAdapter
            extends MaterialAdapter<StickerOrTemplateBean, MaterialTemplateModel, TemplateViewHolder> {

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meiyin_custom_material_item_template, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void updateMaterialList(List<StickerOrTemplateBean> materials) {
            mMaterialList.clear();
            // The list always starts with an extra blank item whose progress values are both 100,
            // so it never shows a download state.
            StickerOrTemplateBean material = new StickerOrTemplateBean();
            mMaterialList.add(new MaterialTemplateModel(material, "", 100, "", 100));

            for (int i = 0; i < materials.size(); i++) {
                material = materials.get(i);

                String previewLocalPath;
                if (material.preview.startsWith("http")) {
                    previewLocalPath = SDCardUtil.getTemplatePath(material.preview, material.id);
                } else {
                    previewLocalPath = material.preview;
                }
                int previewProgress = new File(previewLocalPath).exists() ? 100 : 0;

                String maskLocalPath;
                // For remote items a mask path is derived only when a mask is given; null leaves
                // mask progress at 0 and an empty secondLocalPath. Local items take the mask value
                // as it is.
                if (material.preview.startsWith("http")) {
                    maskLocalPath = TextUtils.isEmpty(material.mask) ? null : SDCardUtil.getTemplateMaskPath(material
                            .mask, material.id);
                } else {
                    maskLocalPath = material.mask;
                }
                int maskProgress = maskLocalPath != null && new File(maskLocalPath).exists() ? 100 : 0;

                mMaterialList.add(new MaterialTemplateModel(material, previewLocalPath, previewProgress, maskLocalPath,
                        maskProgress));
            }
        }
    }

    protected class TemplateViewHolder extends StickerViewHolder<MaterialTemplateModel> {
        private final View mTemplateSelectedView;

        protected TemplateViewHolder(View itemView) {
            super(itemView);
            mTemplateSelectedView = itemView.findViewById(R.id.meiyin_material_item_template_selected);
            // Clicking the template that is already selected does nothing.
            itemView.setOnClickListener((v) -> {
                if (mSelectedTemplateId != mMaterialModel.data.id) {
                    smoothScrollToPosition(getLayoutPosition());
                    EventBus.getDefault().post(new ClickTemplateEvent(mMaterialModel));
                    onClickTemplate(mMaterialModel.data.id, mMaterialModel.data.parentId);
                }
            });
        }

        @Override
        public void updateContent(MaterialTemplateModel materialTemplateModel) {
            super.updateContent(materialTemplateModel);

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // An id of 0 is drawn with the "none" image; only the item whose id equals
            // mSelectedTemplateId shows the selection overlay.
            if (materialTemplateModel.data.id == 0) {
                mImageIv.setImageResource(R.drawable.meiyin_custom_template_list_none);
            }
            if (mSelectedTemplateId == mMaterialModel.data.id) {
                mTemplateSelectedView.setVisibility(View.VISIBLE);
            } else {
                mTemplateSelectedView.setVisibility(View.GONE);
            }
        }

        /**
         * Loads with a white placeholder, centre crop and 4 dp rounded corners.
         */
        @Override
        protected void displayImage(String url) {
            Glide.with((Activity) itemView.getContext()).load(url)
                    .apply(RequestOptions.centerCropTransform().placeholder(R.color.meiyin_white).transform(
                            new MultiTransformation(new CenterCrop(), new RoundedCorners(DimenUtil.dp2px(4)))))
                    .into(mImageIv);
        }

        /**
         * A template with a mask reports the average of both downloads. Example: preview 100 and
         * mask 40 show 70.
         */
        @Override
        protected void setProgress() {
            if (TextUtils.isEmpty(mMaterialModel.secondLocalPath)) {
                super.setProgress();
            } else {
                mProgressBar.setProgress((mMaterialModel.progress + mMaterialModel.secondProgress) / 2);
            }
        }
    }

    protected void onClickTemplate(int materialId, long categoryId) {
        if (TextUtils.equals("sdk", "app")) {
            if (materialId == 0) {
                MeiYinConfig.logEvent("meiyin_dingzhi_biankuang_yuantu");
            } else {
                MeiYinConfig.logEvent("meiyin_dingzhi_biankuang_xuan", "biankuangCategoryID",
                        String.valueOf(categoryId));
            }
        }
    }

    /**
     * A negative progress means failure. Sticker or template failures always toast and refresh the
     * list; style failures are reported only for the selected style, which re-applies the last
     * style and hides loading.
     */
    @Override
    public void updateDownloadProgress(MaterialModel materialModel, int progress) {
        if (materialModel == null) {
            return;
        }
        if (progress >= 0) {
            if (materialModel.type == MaterialModel.TYPE_STICKER_OR_TEMPLATE) {
                if (mRecyclerView != null) {
                    onDownloadStickerOrTemplate(materialModel, progress);
                }
            } else if (materialModel.type == MaterialModel.TYPE_ART_PIC || materialModel.type == MaterialModel.TYPE_SKETCH) {
                onStyleDownloadProgressChanged(materialModel, progress);
            }
        } else {
            if (materialModel.type == MaterialModel.TYPE_STICKER_OR_TEMPLATE) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                mRecyclerViewAdapter.notifyDataSetChanged();
            } else if (materialModel.data.getId() == mSelectedStyleId) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                if (mStyleRecyclerView.getAdapter() != null) {
                    ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).restoreLastApply();
                    setLoadingVisibility(false);
                }
            }
        }
    }

    /**
     * Refreshes the visible holder found by stable id, or the whole list at 100 when it is off
     * screen. Once the selected style reaches 100, art posts a StyleChangedEvent and sketch
     * unpacks its package and posts a SketchChangedEvent, but only when the sketch model is ready.
     */
    private void onStyleDownloadProgressChanged(MaterialModel materialModel, int progress) {
        if (mStyleRecyclerView != null) {
            StyleViewHolder holder = (StyleViewHolder) mStyleRecyclerView.findViewHolderForItemId(materialModel.data
                    .getId());
            if (holder != null) {
                holder.updateContent(holder.mMaterialModel);
            } else if (progress == 100 && mStyleRecyclerView != null && mStyleRecyclerView.getAdapter() != null) {
                mStyleRecyclerView.getAdapter().notifyDataSetChanged();
            }
            if (progress == 100 && materialModel.data.getId() == mSelectedStyleId) {
                if (DEG) {
                    TraceLog.i(TAG, "updateDownloadProgress() : applyStyle");
                }
                if (materialModel.type == MaterialModel.TYPE_ART_PIC) {
                    String localPath = SDCardUtil.getArtPicLocalPath("", mOriginPhotoPath, mSelectedStyleId);
                    EventBus.getDefault().post(new StyleChangedEvent(mOriginalBitmap, materialModel, localPath, mPhotoImageType));
                } else if (materialModel.type == MaterialModel.TYPE_SKETCH) {
                    String unzipPath = SDCardUtil.getSketchPackagePath(String.valueOf(materialModel.data.getId()));
                    SDCardUtil.unzipFile(new File(materialModel.localPath), unzipPath);
                    if (checkSketchModelEnable()) {
                        String imageCachePath = SDCardUtil.getSketchImageCachePath(String.valueOf(materialModel.data
                                .getId()), mOriginPhotoPath);
                        EventBus.getDefault().post(new SketchChangedEvent(getActivity(), mOriginPhotoPath, unzipPath, imageCachePath,
                                materialModel.data.getId()));
                    }
                }
            }
        }
    }


    /**
     * A template with a mask is selected only after both files reach 100, because each finished
     * file reports here separately. A template without a mask is selected with its preview alone,
     * and a sticker is re-posted as a non-user click.
     */
    private void onDownloadStickerOrTemplate(MaterialModel<StickerOrTemplateBean> materialModel, int progress) {
        StickerViewHolder holder =
                (StickerViewHolder) mRecyclerView.findViewHolderForItemId(materialModel.data.getId());
        if (holder != null) {
            holder.updateContent(holder.mMaterialModel);
        } else if (progress == 100 && mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.notifyDataSetChanged();
        }
        if (progress == 100) {
            if (materialModel instanceof MaterialTemplateModel) {
                MaterialTemplateModel templateModel = (MaterialTemplateModel) materialModel;
                if (TextUtils.isEmpty(templateModel.secondLocalPath)) {
                    onSelectTemplate(templateModel.data, templateModel.localPath);
                } else if (templateModel.secondProgress == 100 && templateModel.progress == 100) {
                    onSelectTemplate(templateModel.data, templateModel.localPath, templateModel.secondLocalPath);
                }
            } else {
                EventBus.getDefault().post(new ClickStickerEvent(materialModel, false));
            }
        }
    }

    /**
     * The pending sketch is resumed only when the sketch list is shown, its current position is
     * not 0 and it is still loading. On success the model is unpacked and marked ready before the
     * apply restarts; on failure loading is hidden and, if a sketch was pending, the last style is
     * restored.
     */
    @Override
    public void onSketchModelDownloadFinish(boolean success) {
        int selectedStyle = mStyleRecyclerView.getAdapter() instanceof SketchAdapter && ((StyleBaseAdapter)
                mStyleRecyclerView.getAdapter()).mCurrentPosition != 0 && ((StyleBaseAdapter) mStyleRecyclerView
                .getAdapter()).isLoading() ? 1 : 0;
        if (success) {
            SDCardUtil.unzipFile(new File(SDCardUtil.getSketchModelZipPath()), SDCardUtil.getSketchModelPath());
            if (DEG) {
                TraceLog.v(TAG, "解压资源包：手绘自拍model");
            }
            mSketchModelEnable = true;
            if (selectedStyle != 0) {
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).startApply();
            }
        } else {
            setLoadingVisibility(false);
            if (selectedStyle != 0) {
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).restoreLastApply();
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
        }
    }

    /**
     * Results for any id other than the selected one are ignored. The view and adapter updates go
     * through the handler, while the ConfirmEvent with the sketch cache path is posted right away.
     */
    @Override
    public void onSketchApply(int styleId, Bitmap beautify) {
        if (mSelectedStyleId == styleId) {
            mBeatifyBitmap = beautify;
            String localPath = SDCardUtil.getSketchImageCachePath(String.valueOf(styleId),
                    mOriginPhotoPath);
            ConfirmEvent event = new ConfirmEvent(true, styleId, localPath);
            EventBus.getDefault().post(event);
            mHandler.post(() -> {
                hideLoadingAnim(beautify, 1);
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).onApplyFinish();
            });
            mCurrentStyleEventValue = STYLE_EVENT_VALUE_SHOUHUI;
        }
    }

    /**
     * Also matched on the selected id; restores the last applied style and shows a failure toast
     * on the UI thread.
     */
    @Override
    public void onStyleProcessFailed(int styleId) {
        if (mSelectedStyleId == styleId) {
            mHandler.post(() -> {
                setLoadingVisibility(false);
                ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).restoreLastApply();
                CustomToast.getInstance().show(R.string.meiyin_custom_run_style_detector_failed);
            });
        }
    }

    /**
     * Returns null when there are no comics and no style. With comics, viewId records which
     * variant is shown, and comicsPath stores the other one: checked (with background) saves the
     * no-background path.
     */
    @Override
    public DragViewState getSaveState() {
        DragViewState dragViewState = null;
        boolean hasComics = checkHasComics();
        if (hasComics || mSelectedStyleId != 0) {
            dragViewState = new DragViewState();
            if (hasComics && mHasBgComicsPair != null && mNoBgComicsPair != null) {
                dragViewState.viewId = mHasBgCtv.isChecked() ? R.id.meiyin_custom_widget_has_bg_comics :
                        R.id.meiyin_custom_widget_no_bg_comics;
                dragViewState.comicsPath = mHasBgCtv.isChecked() ? mNoBgComicsPair.first : mHasBgComicsPair.first;
            }
            dragViewState.materialId = mSelectedStyleId;
            dragViewState.imagePath = mOriginPhotoPath;
            dragViewState.category = DragLayout.Category.Style;
        }
        return dragViewState;
    }

    /**
     * The first call builds both pairs: the shown variant gets the photo path and current bitmap,
     * the other the comics path and no bitmap. Example: isShowHasBg true gives has=(photo,
     * bitmap), no=(comics, null). Later calls keep the pairs and use the toggle state. The toggle
     * shows only while no style is selected.
     */
    private void initComics(boolean isShowHasBg, String photoPath, String comicsPath) {
        if (mHasBgComicsPair == null && mNoBgComicsPair == null) {
            mHasBgComicsPair = new Pair<>(isShowHasBg ? photoPath : comicsPath, isShowHasBg ? mOriginalBitmap : null);
            mNoBgComicsPair = new Pair<>(!isShowHasBg ? photoPath : comicsPath, !isShowHasBg ? mOriginalBitmap : null);
        } else {
            isShowHasBg = mHasBgCtv.isChecked();
        }
        if (mHasBgCtv != null) {
            mHasBgCtv.setChecked(isShowHasBg);
            setComicsHasBgText();
            setComicsHasBgVisibility(mSelectedStyleId == 0);
        }
    }

    /**
     * With both pairs present, comics exist when the current path is either pair's path. Without
     * them, the adapter must report a comics path, and the current path must equal that path or
     * the comics photo path.
     */
    @Override
    public boolean checkHasComics() {
        boolean hasMaskComics = false;
        if (TextUtils.isEmpty(mOriginPhotoPath)) {
            return false;
        }
        if (mHasBgComicsPair != null && mNoBgComicsPair != null) {
            if (mOriginPhotoPath.equals(mHasBgComicsPair.first) || mOriginPhotoPath.equals(mNoBgComicsPair.first)) {
                hasMaskComics = true;
            }
        } else {
            hasMaskComics = TextUtils.isEmpty(mEditAdapter.getComicsPath()) || !(mOriginPhotoPath.equals(mEditAdapter
                    .getComicsPhotoPath()) || mOriginPhotoPath.equals(mEditAdapter.getComicsPath())) ? false : true;
        }

        return hasMaskComics;
    }

    /**
     * Clears template, style and comics state, then applies each saved state. For a template, the
     * second "|"-separated field of customElementData is the category id, so "12|34" gives 34. For
     * a style, the path and bitmap are restored, and the comics pairs too when a comics view id
     * was saved.
     */
    @Override
    public void restoreEditState(List<DragViewState> stateList) {
        mSelectedTemplateId = 0;
        mLastTemplateId = 0;
        mConfirmTemplateParentId = 0;
        mSelectedStyleId = 0;
        mOriginPhotoPath = null;
        mOriginalBitmap = null;
        setComicsHasBgVisibility(false);
        if (stateList == null) {
            return;
        }
        for (DragViewState dragViewState : stateList) {
            if (dragViewState.category == DragLayout.Category.Template) {
                mSelectedTemplateId = (int) dragViewState.materialId;
                mLastTemplateId = mSelectedTemplateId;
                if (!TextUtils.isEmpty(dragViewState.customElementData)) {
                    String[] split = dragViewState.customElementData.split("\\|");
                    mConfirmTemplateParentId = NumberFormatUtil.parseInt(split[1]);
                }
            } else if (dragViewState.category == DragLayout.Category.Style) {
                mSelectedStyleId = (int) dragViewState.materialId;
                mOriginPhotoPath = dragViewState.imagePath;
                mOriginalBitmap = mEditAdapter.getOriginalBitmap(mOriginPhotoPath, false);
                if (dragViewState.viewId == R.id.meiyin_custom_widget_has_bg_comics || dragViewState.viewId ==
                        R.id.meiyin_custom_widget_no_bg_comics) {
                    initComics(dragViewState.viewId == R.id.meiyin_custom_widget_has_bg_comics, dragViewState
                            .imagePath, dragViewState.comicsPath);
                }
            }
        }
    }

    /**
     * The toggle is visible only when asked for and comics exist; any other case uses GONE.
     */
    public void setComicsHasBgVisibility(boolean visible) {
        if (mHasBgCtv != null) {
            mHasBgCtv.setVisibility(visible && checkHasComics() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setLoadingVisibility(boolean visible) {
        // Clearing this flag cancels a delayed hide from onApplyArtDone, so a newer request is not
        // hidden by an older result.
        mIsNeedHide = false;
        if (visible) {
            mApplyStyleStartTime = System.currentTimeMillis();
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            ViewGroup viewGroup = (ViewGroup) getActivity().getWindow().getDecorView();
            // Passes this fragment as the listener, so the overlay's close button reaches onClick
            // and cancelLoading.
            LoadingUtil.setLoadingVisibility(viewGroup, visible, true, this);
        }
    }

    /**
     * Waits until the overlay has shown for 1500 ms. Example: 400 ms elapsed posts the hide and
     * the ConfirmEvent 1100 ms later, and they are dropped if mIsNeedHide was cleared in the
     * meantime. The adapter marks the apply finished at once, before any delayed hide.
     */
    @Override
    public void onApplyArtDone(int styleId, Bitmap beautify) {
        if (styleId == mSelectedStyleId) {
            String localPath = SDCardUtil.getArtPicLocalPath("", mOriginPhotoPath, mSelectedStyleId);
            final long after = System.currentTimeMillis() - mApplyStyleStartTime;
            if (after < DURATION_MIN_SHOW_MILLIS) {
                mIsNeedHide = true;
                mHandler.postDelayed(() -> {
                    if (mIsNeedHide) {
                        hideLoadingAnim(beautify, 0);
                        EventBus.getDefault().post(new ConfirmEvent(true, styleId, localPath));
                    }
                }, DURATION_MIN_SHOW_MILLIS - after);
            } else {
                hideLoadingAnim(beautify, 0);
                EventBus.getDefault().post(new ConfirmEvent(true, styleId, localPath));
            }
            ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).onApplyFinish();
            mCurrentStyleEventValue = STYLE_EVENT_VALUE_PRISMA;
        }
    }

    /**
     * Type 0 (art) posts the result as an ArtChangedEvent; any other type (sketch) sets it
     * straight on the photo. Loading is hidden even when no photo or bitmap is present.
     */
    private void hideLoadingAnim(Bitmap beautify, int applyType) {
        if (mEditAdapter.isPhotoNotNull() && beautify != null) {
            mBeatifyBitmap = beautify;
            setComicsHasBgVisibility(false);
            if (applyType == 0) {
                replaceArtPic();
            } else {
                mEditAdapter.setPhotoImage(beautify, false);
            }
        }
        setLoadingVisibility(false);
    }

    /**
     * Removing all handler callbacks drops pending delayed hides; all downloads are cancelled and
     * the native bitmap is recycled if still live.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        DownloadManager.getInstance().cancel();
        if (mOriginalNativeBitmap != null && !mOriginalNativeBitmap.isRecycled()) {
            mOriginalNativeBitmap.recycle();
        }
    }

    /**
     * Switches to the UI thread. An empty list still replaces the items, after a network toast.
     * Sticker lists go back to the start and template lists scroll to the selection; any exception
     * is printed and not rethrown.
     */
    @Override
    public void updateMaterialList(final List<StickerOrTemplateBean> materialList) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (materialList.size() == 0) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                }
                try {
                    mRecyclerViewAdapter.updateMaterialList(materialList);
                    if (mRecyclerView.getAdapter() != null && mRecyclerView
                            .getAdapter() instanceof StickerAdapter) {
                        mRecyclerView.scrollToPosition(0);
                    } else {
                        scrollToSelectTemplate();
                    }
                    mRecyclerViewAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Finds the last item whose id equals mSelectedTemplateId (0 otherwise) and uses the same
     * two-neighbour margin as smoothScrollToPosition. When nothing is laid out both positions are
     * -1, so it goes two items back: index 7 scrolls to 5. Near the end it goes two items forward,
     * or one, or stays.
     */
    void scrollToSelectTemplate() {
        int scrollPosition = 0;
        if (mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof TemplateAdapter) {
            TemplateAdapter templateAdapter = (TemplateAdapter) mRecyclerView.getAdapter();
            for (int i = 0; i < templateAdapter.getItemCount(); i++) {
                if (templateAdapter.getItemId(i) == mSelectedTemplateId) {
                    scrollPosition = i;
                }
            }
            int firstVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstVisibleItemPosition();
            int lastVisiblePosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findLastVisibleItemPosition();
            if (firstVisiblePosition < 0 && lastVisiblePosition < 0 || scrollPosition - firstVisiblePosition < 3) {
                scrollPosition = scrollPosition - 2 >= 0 ? scrollPosition - 2 : 0;
            } else if (lastVisiblePosition - scrollPosition < 2) {
                scrollPosition = scrollPosition + 2 < templateAdapter.getItemCount() ? scrollPosition + 2 :
                        (scrollPosition + 1 < templateAdapter.getItemCount()) ? scrollPosition + 1 : scrollPosition;
            }
            mRecyclerView.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Posts the event with every local file the template needs, then refreshes the list so the
     * selection overlay moves.
     */
    @Override
    public void onSelectTemplate(StickerOrTemplateBean stickerOrTemplateBean, String... localPaths) {
        EventBus.getDefault().post(new SelectTemplateEvent(stickerOrTemplateBean, localPaths));
        mSelectedTemplateId = stickerOrTemplateBean.id;
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Resets every style adapter except the one on screen, so only the visible tab keeps a
     * selected position.
     */
    private void onStyleChanged() {
        RecyclerView.Adapter adapter = mStyleRecyclerView.getAdapter();
        for (int i = 0; i < mStyleAdapters.size(); i++) {
            StyleBaseAdapter value = mStyleAdapters.get(mStyleAdapters.keyAt(i));
            if (value != adapter) {
                value.reset();
            }
        }
    }

    /**
     * Marks the apply as finished before posting the new art bitmap.
     */
    private void replaceArtPic() {
        ((StyleBaseAdapter) mStyleRecyclerView.getAdapter()).onApplyFinish();
        EventBus.getDefault().post(new ArtChangedEvent(mBeatifyBitmap));
    }

    private class StyleViewHolder extends MaterialViewHolder<CustomBean.Material, MaterialModel<CustomBean.Material>> {
        private final ImageView mPreviewIv;
        private final TextView mTitleTv;
        private final ImageView mSelectBgIv;
        private final View mShadowIv;
        private final ProgressBar mProgressBar;

        StyleViewHolder(View itemView) {
            super(itemView);
            mTitleTv = (TextView) itemView.findViewById(R.id.meiyin_art_item_title_tv);
            mPreviewIv = (ImageView) itemView.findViewById(R.id.meiyin_art_item_preview_iv);
            mSelectBgIv = (ImageView) itemView.findViewById(R.id.meiyin_art_item_shadow_selected_iv);
            mShadowIv = itemView.findViewById(R.id.meiyin_material_item_shadow_iv);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.meiyin_material_item_pb);
        }

        /**
         * Id 0 shows the "none" image, and other items load their picture with a placeholder and 4
         * dp corners. Only the selected item is highlighted, and it shows a progress overlay only
         * while its download is between 1 and 99.
         */
        @Override
        public void updateContent(final MaterialModel<CustomBean.Material> materialModel) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            mMaterialModel = materialModel;

            if (mMaterialModel.data.id == 0) {
                mPreviewIv.setImageResource(R.drawable.meiyin_design_art_sketch_none);
            } else {
                Glide.with((Activity) itemView.getContext()).load(mMaterialModel.data.picUrl)
                        .apply(RequestOptions.centerCropTransform().placeholder(R.drawable.meiyin_design_art_sketch_defalut).transform(
                                new MultiTransformation(new CenterCrop(), new RoundedCorners(DimenUtil.dp2px(4)))))
                        .into(mPreviewIv);
            }
            mPreviewIv.setVisibility(View.VISIBLE);
            mTitleTv.setText(mMaterialModel.data.name);
            mTitleTv.setSelected(mSelectedStyleId == mMaterialModel.data.id);
            if (mSelectedStyleId == mMaterialModel.data.id) {
                mSelectBgIv.setVisibility(View.VISIBLE);
            } else {
                mSelectBgIv.setVisibility(View.GONE);
            }
            if (mMaterialModel.progress > 0 && mMaterialModel.progress != 100 && materialModel.data.id ==
                    mSelectedStyleId) {
                mShadowIv.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mMaterialModel.progress);
            } else {
                mShadowIv.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mCurrentPosition is the requested item and mLastPosition the last applied one; they differ
     * only while an apply is running. restoreLastApply and startApply replay a position with
     * fromClick false, which skips the already-selected check and click logging.
     */
    private abstract class StyleBaseAdapter
            extends MaterialAdapter<CustomBean.Material, MaterialModel<CustomBean.Material>, StyleViewHolder> {
        int mCurrentPosition;
        int mLastPosition;

        void restoreLastApply() {
            onItemClicked(mLastPosition, false);
        }


        void startApply() {
            onItemClicked(mCurrentPosition, false);
        }

        boolean isLoading() {
            return mCurrentPosition != mLastPosition;
        }

        void reset() {
            mCurrentPosition = 0;
            mLastPosition = 0;
        }

        void onApplyFinish() {
            mLastPosition = mCurrentPosition;
        }

        @Override
        public void updateMaterialList(List<CustomBean.Material> materials) {
            mMaterialList.clear();
            for (int i = 0; i < materials.size(); i++) {
                CustomBean.Material material = materials.get(i);
                String localPath = getDownloadPath(material);
                int progress = new File(localPath).exists() ? 100 : 0;
                mMaterialList.add(new MaterialModel<>(material, getType(), localPath, progress));
            }
        }

        abstract String getDownloadPath(CustomBean.Material material);

        abstract int getType();

        abstract void onItemClicked(int position, boolean fromClick);

        @Override
        public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meiyin_custom_material_item_art_sketch, parent, false);
            StyleViewHolder holder = new StyleViewHolder(view);

            // Throttled to 400 ms, rejected with a toast when there is no photo, and ignored while
            // a new photo is being prepared.
            View.OnClickListener onClickListener = (v) -> {
                if (MeiYinBaseActivity.isProcessing(400L)) {
                    return;
                }
                if (!mEditAdapter.isPhotoNotNull()) {
                    CustomToast.getInstance().show(R.string.meiyin_process_failed);
                    return;
                }

                if (mIsPreparePhoto) {
                    return;
                }

                int position = holder.getAdapterPosition();
                onItemClicked(position, true);
            };

            holder.itemView.setOnClickListener(onClickListener);
            return holder;
        }
    }

    private class SketchAdapter extends StyleBaseAdapter {
        @Override
        int getType() {
            return MaterialModel.TYPE_SKETCH;
        }

        @Override
        String getDownloadPath(CustomBean.Material material) {
            return SDCardUtil.getSketchPackageDownLoadPath(String.valueOf(material.id), material.packageUrl);
        }

        /**
         * Moves the current position and scroll, selects the item, then applies it. Id 0 shows the
         * original bitmap, resets this adapter and confirms the plain photo; any other id hides
         * the comics toggle and goes to applySketch.
         */
        @Override
        void onItemClicked(int position, boolean fromClick) {
            if (position < 0) {
                return;
            }
            MaterialModel<CustomBean.Material> materialModel = mMaterialList.get(position);
            if (materialModel.data.id == mSelectedStyleId && fromClick) {
                return;
            }
            dismissTemplateTips();
            this.mCurrentPosition = position;
            smoothScrollToPosition(position, mStyleRecyclerView);
            // Same test as above; it can only hold for user clicks, which that test already
            // returned from.
            if (fromClick && mSelectedStyleId == materialModel.data.id) {
                return;
            }
            mSelectedStyleId = materialModel.data.id;
            notifyDataSetChanged();
            onStyleChanged();

            if (materialModel.data.id == 0 && mEditAdapter.isPhotoNotNull()) {
                setLoadingVisibility(false);
                setComicsHasBgVisibility(true);
                mEditAdapter.setPhotoImage(mOriginalBitmap, true);
                reset();
                EventBus.getDefault().post(new ConfirmEvent(true, 0, mOriginPhotoPath));
                return;
            } else {
                if (fromClick) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_shouhui_select", "手绘自拍ID",
                            String.valueOf(materialModel.data.id));
                }
            }
            setComicsHasBgVisibility(false);
            applySketch(materialModel);
        }

        /**
         * The result cache for the photo is used directly when present. Otherwise an unpacked
         * package starts processing once the model is ready; if the model is not ready, the apply
         * resumes from onSketchModelDownloadFinish while the adapter is loading. With no package,
         * an existing zip is unpacked, or the package is downloaded.
         */
        private void applySketch(MaterialModel<CustomBean.Material> materialModel) {
            String localPath = SDCardUtil.getSketchImageCachePath(String.valueOf(materialModel.data.id),
                    mOriginPhotoPath);
            if (TextUtils.isEmpty(localPath)) {
                onStyleProcessFailed(materialModel.data.id);
                return;
            }
            File file = new File(localPath);
            //结果缓存已经存在
            if (file.exists()) {
                if (!mEditAdapter.isPhotoNotNull()) {
                    return;
                }
                mBeatifyBitmap = BitmapUtil.loadBitmap(file.getAbsolutePath());
                mEditAdapter.setPhotoImage(mBeatifyBitmap, false);
                setLoadingVisibility(false);
                mLastPosition = mCurrentPosition;
                ConfirmEvent event = new ConfirmEvent(true, materialModel.data.id, file.getAbsolutePath());
                EventBus.getDefault().post(event);
                mCurrentStyleEventValue = STYLE_EVENT_VALUE_SHOUHUI;
            } else {
                //素材包已下载
                File sketchFile = new File(SDCardUtil.getSketchPackagePath(String.valueOf(materialModel.data.id)));
                if (sketchFile.exists() && checkSketchModelEnable()) {
                    setLoadingVisibility(true);
                    EventBus.getDefault().post(new SketchChangedEvent(getActivity(), mOriginPhotoPath, sketchFile.getAbsolutePath(),
                            localPath, materialModel.data.id));
                } else if (!sketchFile.exists()) {//素材包未下载
                    boolean modelExist = new File(materialModel.localPath).exists();
                    // Offline with no complete zip cannot continue, so the last style is restored.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())
                            && (materialModel.progress != 100 || !modelExist)) {
                        setLoadingVisibility(false);
                        restoreLastApply();
                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                        return;
                    }
                    if (modelExist) {
                        setLoadingVisibility(true);
                        String sketchPath = SDCardUtil.getSketchPackagePath(String.valueOf(materialModel.data.getId
                                ()));
                        SDCardUtil.unzipFile(new File(materialModel.localPath), sketchPath);
                        EventBus.getDefault().post(new SketchChangedEvent(getActivity(), mOriginPhotoPath, sketchFile.getAbsolutePath(),
                                localPath, materialModel.data.id));
                        return;
                    }
                    setLoadingVisibility(true);
                    // A non-negative download id is registered so progress can come back through
                    // updateDownloadProgress.
                    int downloadId = DownloadManager.getInstance().download(materialModel.data.packageUrl,
                            materialModel.localPath);
                    if (downloadId >= 0) {
                        EventBus.getDefault().post(new AddDownLoadMaterialEvent(downloadId, materialModel));
                    }
                }
            }
        }
    }

    private class ArtAdapter extends StyleBaseAdapter {
        @Override
        int getType() {
            return MaterialModel.TYPE_ART_PIC;
        }

        @Override
        String getDownloadPath(CustomBean.Material material) {
            return SDCardUtil.getArtPicPackagePath(material.name, material.packageUrl);
        }

        /**
         * Needs a photo path. Any change posts CancelStyleEvent first. Id 0 restores the original
         * bitmap and confirms the plain photo. Any other id is applied from the cached result,
         * processed from the downloaded package, or downloaded.
         */
        @Override
        void onItemClicked(int position, boolean fromClick) {
            if (position < 0) {
                return;
            }
            if (mOriginPhotoPath == null) {
                return;
            }
            MaterialModel<CustomBean.Material> materialModel = mMaterialList.get(position);
            if (materialModel.data.id == mSelectedStyleId && fromClick) {
                return;
            }
            dismissTemplateTips();
            this.mCurrentPosition = position;
            onStyleChanged();
            notifyDataSetChanged();
            smoothScrollToPosition(position, mStyleRecyclerView);
            if (fromClick && mSelectedStyleId == materialModel.data.id) {
                return;
            }
            EventBus.getDefault().post(new CancelStyleEvent());
            if (materialModel.data.id == 0 && mEditAdapter.isPhotoNotNull()) {
                mEditAdapter.setPhotoImage(mOriginalBitmap, true);
                mSelectedStyleId = 0;
                mLastPosition = mSelectedStyleId;
                onStyleChanged();
                setComicsHasBgVisibility(true);
                EventBus.getDefault().post(new ConfirmEvent(true, 0, mOriginPhotoPath));
                return;
            } else {
                if (fromClick) {
                    MeiYinConfig.logEvent("meiyin_dingzhi_prisma_select", "风格画ID",
                            String.valueOf(materialModel.data.id));
                }
            }
            mSelectedStyleId = materialModel.data.id;
            setComicsHasBgVisibility(false);
            //代表已下载好特效包
            if (materialModel.progress == 100 && new File(materialModel.localPath).exists()) {
                String localPath = SDCardUtil.getArtPicLocalPath("", mOriginPhotoPath, mSelectedStyleId);
                File artPic = new File(localPath);
                if (artPic.exists()) {
                    mBeatifyBitmap = BitmapUtil.loadBitmap(localPath);
                    replaceArtPic();
                    mLastPosition = mCurrentPosition;
                    onStyleChanged();
                    setLoadingVisibility(false);
                    ConfirmEvent event = new ConfirmEvent(true, materialModel.data.id, localPath);
                    EventBus.getDefault().post(event);
                    mCurrentStyleEventValue = STYLE_EVENT_VALUE_PRISMA;
                } else {
                    setLoadingVisibility(true);
                    EventBus.getDefault().post(new StyleChangedEvent(mOriginalBitmap, materialModel, localPath, mPhotoImageType));
                }
            } else {
                // 无网络且特效包不可用时恢复上一次的效果
                if (!NetworkUtils.isNetworkAvailable(getActivity())
                        && (materialModel.progress != 100 || !new File(materialModel.localPath).exists())) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    restoreLastApply();
                    setLoadingVisibility(false);
                    return;
                }
                setLoadingVisibility(true);
                // Download progress and failure for this item come back through
                // updateDownloadProgress.
                int id = DownloadManager.getInstance().download(materialModel.data.packageUrl, materialModel.localPath);
                if (id >= 0) {
                    EventBus.getDefault().post(new AddDownLoadMaterialEvent(id, materialModel));
                }
            }
        }

    }
}
