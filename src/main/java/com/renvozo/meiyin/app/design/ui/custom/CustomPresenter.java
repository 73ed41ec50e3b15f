/*
 * Drives a product customization screen with one or more sides. It keeps each side's drag-item
 * states in a CustomState, downloads each side's SKU base and mask images, and switches the view
 * between sides. It also handles EventBus events from the edit, text and material panels. Start-up
 * calls init, which calls refreshSkuImage with isAppStart true; a side click saves the current
 * side through prepareChangeSide and then calls refreshSkuImage for the new side. When both SKU
 * images arrive for the side that is still current, the view gets the bitmaps, saved items are
 * restored and the edit presenter's onSkuPrepared is called. setEditPresenter,
 * setTextEditPresenter and setBasePresenter must be called before init or any event, because those
 * presenters are used without null checks.
 */
package com.renvozo.meiyin.app.design.ui.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.renvozo.meiyin.app.common.listener.SkuImageLoadListener;
import com.renvozo.meiyin.app.common.presenter.EventBusPresenter;
import com.renvozo.meiyin.app.design.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.ui.base.BaseContract;
import com.renvozo.meiyin.app.design.ui.base.BasePresenter;
import com.renvozo.meiyin.app.design.ui.custom.event.ClickSaveDesignEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.ClickSealPreviewEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.SaveDesignDataCompleteEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.SideClickEvent;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;
import com.renvozo.meiyin.app.design.ui.edit.event.CancelStyleEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickMaterialEntryEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.MaterialEditAreaVisibleChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.StyleEditAreaVisibleChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.model.CustomState;
import com.renvozo.meiyin.app.design.ui.text.TextEditContract;
import com.renvozo.meiyin.app.design.ui.text.event.BackPressedWhenTextEditVisibleEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextAlignmentChangeEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextAlphaProgressChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextBoldCheckedChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextColorChangeEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextEditPanelVisibilityChangeEvent;
import com.renvozo.meiyin.app.design.ui.text.event.TextTabChangedEvent;
import com.renvozo.meiyin.bean.CustomGoodsBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.drag.config.CustomBitmapConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomPresenter extends EventBusPresenter implements CustomAdapter, CustomContract.Presenter {

    /**
     * Result codes for a design save; SAVE_RESULT_SUCCESS is the code this class puts into
     * SaveDesignDataCompleteEvent.
     */
    public static final int SAVE_RESULT_ERROR_NETWORK = -1;
    public static final int SAVE_RESULT_ERROR_EXTERNAL_PERMISSION_DENIED = -3;//外部存储权限未开启
    public static final int SAVE_RESULT_SUCCESS = 1;

    private static final String TAG = "CustomPresenter";
    /**
     * Read once when the class loads; it only gates the size log in getMinimumPhotoSize.
     */
    private static final boolean DEBUG = MeiYinConfig.isDebug();

    private int mDesignType;
    /**
     * Created in initData as a cached pool and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private CustomContract.View mCustomView;
    private String mPhotoPath;
    /**
     * Photo shown on the current side; onSideChange resets it from that side's saved states or
     * from the initial photo.
     */
    private String mCurPhotoPath;
    private String mComicsPhotoPath;
    private String mComicsMaskPath;
    /**
     * Base and mask paths are written only when a download finishes for the side that is still
     * current; onClickSealPreview composes from these two paths.
     */
    private String mSkuPath;
    private String mSkuMaskPath;
    private String mGoodsId;

    /**
     * Fallback minimum photo size, used when the selected SKU has no pix value.
     */
    private static final int CUSTOM_PHOTO_OUTPUT_WIDTH = 1500;
    private static final int CUSTOM_PHOTO_OUTPUT_HEIGHT = 2000;

    private CustomGoodsBean.Config mConfig;
    private EditContract.Presenter mEditPresenter;
    private TextEditContract.Presenter mTextEditPresenter;
    private BaseContract.Presenter mBasePresenter;
    private DragLayout.TemplateInfo mTemplateInfo;

    private List<GoodsBean.SkuModel> mSkuModels;
    /**
     * Taken from mSkuModels at the side index in refreshSkuImage, and reverted there if loading
     * fails; isVertical and onClickSealPreview dereference it directly.
     */
    private GoodsBean.SkuModel mSelectedSkuModel;

    /**
     * Index into both mSkuModels and mCustomState; it starts at 0 unless the restore constructor
     * passes another side.
     */
    private int mCurSidePosition;//当前侧面位置
    /**
     * Only used to size a new CustomState; it stays 0 in the first constructor.
     */
    private int mSideCount;
    private CustomState mCustomState;

    /**
     * Fresh-design constructor: the CustomState is created for one side before initData, so the
     * null check there does not fire. The side stays 0, so the initial photo applies.
     */
    public CustomPresenter(CustomContract.View customView, int designType, String photoPath,
                           List<GoodsBean.SkuModel> skuModels, Parcelable config) {
        mCustomState = new CustomState(1);
        mSkuModels = skuModels;
        initData(customView, designType, photoPath, config);
    }

    /**
     * Restore constructor: side index, side count, template and saved states come from a previous
     * session, and everything is assigned before initData reads mCustomState and mSideCount.
     */
    public CustomPresenter(CustomContract.View customView, int designType, String goodsId, String photoPath, String comicsPhotoPath,
                           String comicsMaskPath, List<GoodsBean.SkuModel> skuModels, @NonNull CustomState restoredStates,
                           DragLayout.TemplateInfo templateInfo, int curSidePosition, int sideCount, Parcelable config) {
        mCurSidePosition = curSidePosition;
        mComicsPhotoPath = comicsPhotoPath;
        mGoodsId = goodsId;
        mSkuModels = skuModels;
        mCustomState = restoredStates;
        mComicsMaskPath = comicsMaskPath;
        mTemplateInfo = templateInfo;
        mSideCount = sideCount;

        initData(customView, designType, photoPath, config);
    }

    /**
     * Registers this presenter as the view's adapter, then fills in a missing state and the
     * config. A non-null config that is not a CustomGoodsBean.Config throws ClassCastException at
     * the cast.
     */
    private void initData(CustomContract.View customView, int designType, String photoPath, Parcelable config) {
        mExecutorService = Executors.newCachedThreadPool();
        mCustomView = customView;
        mDesignType = designType;
        mPhotoPath = photoPath;
        mCurPhotoPath = mPhotoPath;

        mCustomView.setCustomAdapter(this);

        // Only reached when the restore constructor is given null; the state is sized by
        // mSideCount, or 1 when that count is 0 or negative.
        if (mCustomState == null) {
            mCustomState = new CustomState(mSideCount > 0 ? mSideCount : 1);
        }

        if (config != null) {
            mConfig = (CustomGoodsBean.Config) config;
        }
    }

    @Override
    public String getCurPhotoPath() {
        return mCurPhotoPath;
    }

    @Override
    public int getEditAreaHeight(String materialEntryType) {
        // Read from the edit presenter's view, so setEditPresenter must have been called.
        return mEditPresenter.getView().getEditAreaHeight(materialEntryType);
    }

    @Override
    public boolean hasStyleEntry() {
        return mEditPresenter.hasStyleEntry();
    }

    @Override
    public void dismissTemplateTips() {
        mEditPresenter.getView().dismissTemplateTips();
    }

    @Override
    public int getMaxMaterialCount() {
        // Returns 0 when there is no config or no material config.
        if (mConfig != null && mConfig.materialConfig != null) {
            return mConfig.materialConfig.maxCount;
        }
        return 0;
    }

    @Override
    public void showGuidePopupWindow() {
        mEditPresenter.getView().showGuidePopupWindow();
    }

    @Override
    public String getCustomElementData() {
        // Serializes the states held by mCustomState through BasePresenter's static helper.
        return BasePresenter.getCustomElementData(mCustomState.getItemStates());
    }

    /**
     * Only side 0 starts with the initial photo; any other side gets null, and getComicsPhotoPath
     * below applies the same rule.
     */
    private String getInitPhotoPath() {
        return mCurSidePosition == 0 ? mPhotoPath : null;
    }

    @Override
    public String getComicsPhotoPath() {
        return mCurSidePosition == 0 ? mComicsPhotoPath : null;
    }

    @Override
    public void setCustomState(CustomState customState) {
        mCustomState = customState;
    }

    @Override
    public CustomState getCustomState() {
        return mCustomState;
    }

    @Override
    public CustomContract.Presenter setEditPresenter(EditContract.Presenter presenter) {
        mEditPresenter = presenter;
        return this;
    }

    @Override
    public CustomContract.Presenter setTextEditPresenter(TextEditContract.Presenter presenter) {
        mTextEditPresenter = presenter;
        return this;
    }

    @Override
    public CustomContract.Presenter setBasePresenter(BaseContract.Presenter basePresenter) {
        mBasePresenter = basePresenter;
        return this;
    }

    @Override
    public void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
    }

    @Override
    public int getCurrentSidePosition() {
        return mCurSidePosition;
    }

    @Override
    public void onError() {
        mCustomView.animateToolbar(true);
    }

    @Override
    public boolean isVertical() {
        // pix is "width,height"; for example "1500,2000" parses to 1500 and 2000 and returns true.
        // This needs refreshSkuImage to have selected a SKU first.
        String[] split = mSelectedSkuModel.pix.split(",");
        int pixW = NumberFormatUtil.parseInt(split[0]);
        int pixH = NumberFormatUtil.parseInt(split[1]);
        return pixH > pixW;
    }


    /**
     * Makes targetSidePos current and picks its photo. Outside app start it also prepares the
     * comic bitmap, restores the edit panel and sets the photo. At app start those steps are left
     * to the download callback in refreshSkuImage.
     */
    private void onSideChange(int targetSidePos, boolean isAppStart) {
        mCurSidePosition = targetSidePos;

        List<DragViewState> stateList = mCustomState.getItemStateForPosition(mCurSidePosition);
        if (stateList != null) {
            String photoPath = null;
            // The last matching state wins; && binds tighter than ||, so a match is any Photo item
            // or a Style item with a non-zero materialId. For example, [Photo a, Style id 5 b]
            // yields b.
            for (DragViewState state : stateList) {
                if (state != null && (state.category == DragLayout.Category.Photo
                        || state.category == DragLayout.Category.Style && state.materialId != 0)) {
                    photoPath = state.imagePath;
                }
            }
            //恢复保存的模板或照片
            mCurPhotoPath = photoPath;
        } else {//没有保存
            //初始照片作为当前照片或null
            mCurPhotoPath = getInitPhotoPath();
        }

        // Blocks further side switching while this switch is in progress.
        getView().setChangeSideEnable(false);

        if (!isAppStart) {

            // Runs before restoreEditState and setPhoto because it blocks this thread until the
            // comic bitmap future completes; failures are printed and otherwise ignored.
            makeComicNoBgBitmapIfNeeded(stateList);

            //恢复保存的玩法和模板
            mEditPresenter.restoreEditState(stateList);
            mEditPresenter.getView().setPhoto(mCurPhotoPath, true);
        }
    }

    private void makeComicNoBgBitmapIfNeeded(List<DragViewState> stateList) {
        // Acts only for a side with no saved state that has an initial photo (side 0) on a SKU
        // without a background picture, and only when no file exists yet at the initial photo
        // path.
        if (mSelectedSkuModel != null && stateList == null && !TextUtils.isEmpty(getInitPhotoPath())
                && !mSelectedSkuModel.picWithBg && !new File(getInitPhotoPath()).exists()) {
            Future<Boolean> future = BitmapUtil.makeComicNoBgBitmapIfNeeded(mEditPresenter.getComicsPath(), mComicsMaskPath);
            if (future != null) {
                try {
                    future.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * saveStateList comes from the SideClickEvent. The edit presenter's pending state is appended
     * only when that list is non-null, so a null list drops the pending state.
     */
    private void prepareChangeSide(int position, List<DragViewState> saveStateList, DragLayout.MaskParams maskParams) {
        if (mCustomState != null) {
            //添加编辑中的数据
            DragViewState saveState = mEditPresenter.getSaveState();
            if (saveState != null && saveStateList != null) {
                saveStateList.add(saveState);
            }

            //保存
            mCustomState.setItemState(mCurSidePosition, saveStateList, maskParams);

            //换面
            refreshSkuImage(position, false);

            //修改底部选择器状态
            mCustomView.notifySideChanged(position);
        }
    }

    @Override
    public long getCurrentMaterialEntryId() {
        // This reads the entry stored for the side that is current.
        return mCustomState.getMaterialEntryIdForPosition(mCurSidePosition);
    }

    /**
     * 获取允许的最小照片宽度和高度
     *
     * @return 长度为2的数组, 第一位为宽, 第二位为高
     */
    @Override
    public int[] getMinimumPhotoSize() {
        // Index 0 holds the width and index 1 the height.
        int[] minimumPhotoSize = new int[2];
        String pix = null;
        if (mSelectedSkuModel != null) {
            pix = mSelectedSkuModel.pix;
        }
        if (!TextUtils.isEmpty(pix)) {
            // For pix "1200,1600" the result is [1200, 1600]; for null or empty pix it is [1500,
            // 2000].
            minimumPhotoSize[0] = NumberFormatUtil.parseInt(pix.split(",")[0]);
            minimumPhotoSize[1] = NumberFormatUtil.parseInt(pix.split(",")[1]);
        } else {
            minimumPhotoSize[0] = CUSTOM_PHOTO_OUTPUT_WIDTH;
            minimumPhotoSize[1] = CUSTOM_PHOTO_OUTPUT_HEIGHT;
        }
        if (DEBUG) {
            TraceLog.d(TAG, "MeiYinCustomActivity: min width = [" + minimumPhotoSize[0] + "], " +
                    "min height = [" + minimumPhotoSize[1] + "]");
        }
        return minimumPhotoSize;
    }

    @Override
    public void refreshSkuImage(int sidePosition, boolean isAppStart) {
        // Captured before onSideChange overwrites the index, so onLoadingFailed can switch back.
        int lastSidePos = mCurSidePosition;
        // A position outside mSkuModels throws IndexOutOfBoundsException before any state changes.
        mSelectedSkuModel = mSkuModels.get(sidePosition);
        onSideChange(sidePosition, isAppStart);

        // If either URL is empty, nothing is downloaded, so neither setSkuBitmap nor onSkuPrepared
        // runs for this side.
        if (mSelectedSkuModel != null && !TextUtils.isEmpty(mSelectedSkuModel.baseUrl) && !TextUtils.isEmpty(mSelectedSkuModel.maskUrl)) {
            // One listener serves both Glide requests below. It receives the base and mask files
            // together, tagged with the side position passed at its construction.
            SkuImageLoadListener listener = new SkuImageLoadListener<>(mSelectedSkuModel.baseUrl, mSelectedSkuModel.maskUrl, mBasePresenter.getView(), new SkuImageLoadListener.Callback<File>() {
                @Override
                public void onBothImageDownloaded(int position, int requestCount, File baseImageFile, File maskImageFile, String basePath, String maskPath, int statusCode) {
                    // Drops results for a side that is no longer current, for example when the
                    // user switched again before the download finished.
                    if (position == mCurSidePosition) {
                        mSkuPath = basePath;
                        mSkuMaskPath = maskPath;
                        mCustomView.setSkuBitmap(position, baseImageFile.getAbsolutePath(), maskImageFile.getAbsolutePath(), mSelectedSkuModel.baseUrl, mSelectedSkuModel.maskUrl, mSelectedSkuModel.maskScale, mSelectedSkuModel.getPercentX(), mSelectedSkuModel.getPercentY(), true, () -> {
                            List<DragViewState> stateList = mCustomState.getItemStateForPosition(mCurSidePosition);
                            if (!isAppStart) {
                                getView().startChangeSideAnim();
                            }
                            String initPhotoPath = getInitPhotoPath();
                            // A side with no saved state but an initial photo (side 0 at first
                            // load) places the photo with the template info. In re-edit mode,
                            // content is then marked unchanged so that loading does not count as
                            // an edit.
                            if (stateList == null && !TextUtils.isEmpty(initPhotoPath)) {
                                restoreItemStates(true);
                                mCustomView.initPhoto(initPhotoPath, mTemplateInfo);
                                if (mDesignType == MeiYinDesignActivity.DESIGN_TYPE_REEDIT) {
                                    mCustomView.setContentChange(false);
                                }
                            } else {
                                if (stateList != null) {
                                    if (mDesignType == MeiYinDesignActivity.DESIGN_TYPE_REEDIT) {
                                        DragLayout.MaskParams maskParams = mCustomState.getMaskParams(position);
                                        // In re-edit mode, saved states whose mask params have
                                        // needConvert set are passed through the view's
                                        // convertDragViewState and stored back before the restore.
                                        if (maskParams != null && maskParams.needConvert) {
                                            mCustomState.setItemState(mCurSidePosition, mCustomView.convertDragViewState(new DragLayout.ItemState(stateList, maskParams)));
                                        }
                                    }
                                }
                                restoreItemStates(true);
                            }
                            //改面完成
                            mEditPresenter.onSkuPrepared();
                        });
                    }
                }


                // Reverts to the side captured before the switch, using the same isAppStart flag,
                // then reselects its SKU model and the side selector. At app start lastSidePos
                // equals sidePosition, so the same side is set again.
                @Override
                public void onLoadingFailed() {
                    //加载失败
                    onSideChange(lastSidePos, isAppStart);
                    mSelectedSkuModel = mSkuModels.get(mCurSidePosition);
                    mCustomView.notifySideChanged(mCurSidePosition);
                }
            }, sidePosition, File.class);
            // Two separate downloadOnly requests, base then mask, both report to the shared
            // listener.
            Glide.with(MeiYinConfig.getApplication()).downloadOnly().load(mSelectedSkuModel.baseUrl).listener(listener).submit();

            Glide.with(MeiYinConfig.getApplication()).downloadOnly().load(mSelectedSkuModel.maskUrl).listener(listener).submit();
        }

    }

    @Override
    public void confirmItemStates(boolean needFocus) {
        // The state is saved before focus is cleared, so the stored state reflects the items as
        // they were being edited.
        saveItemStates();

        if (needFocus) {
            mCustomView.cancelDraggingFocus();
            mCustomView.setOutlineVisible(true);
        }
    }

    @Override
    public void saveItemStates() {
        saveItemStates(mCustomState);
    }

    /**
     * Stores the view's current items under the current side. It also stores the chosen material
     * entry's id when the edit presenter has one, and does nothing for a null state.
     */
    @Override
    public void saveItemStates(CustomState customState) {
        if (customState != null) {
            customState.setItemState(mCurSidePosition, mCustomView.getState());
            if (mEditPresenter.getCurrentMaterialEntry() != null) {
                customState.setSelectedMaterialEntryId(mCurSidePosition, mEditPresenter.getCurrentMaterialEntry().id);
            }
        }
    }

    /**
     * Public variant that restores without the start animation; the private overload below lets
     * the download callback request it.
     */
    @Override
    public void restoreItemStates() {
        List<DragViewState> stateList = mCustomState.getItemStateForPosition(mCurSidePosition);
        mCustomView.restoreCustomState(stateList, false);
    }

    private void restoreItemStates(boolean animStart) {
        List<DragViewState> stateList = mCustomState.getItemStateForPosition(mCurSidePosition);
        mCustomView.restoreCustomState(stateList, animStart);
    }

    @Override
    public void init() {
        // The view is set up before the first SKU load. isAppStart true skips the edit-panel
        // restore and the change-side animation for the first side.
        mCustomView.initCustomView();

        refreshSkuImage(mCurSidePosition, true);
    }

    @Override
    public boolean canLogEvent() {
        return true;
    }

    /**
     * 编辑文字区域是否已显示
     */
    @Override
    public boolean isTextEditAreaVisible() {
        return mTextEditPresenter.getView().isTextEditAreaVisible();
    }

    @Override
    public CustomContract.View getView() {
        return mCustomView;
    }

    /*
     * ****************************************************************************
     * Event
     * ****************************************************************************
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickMaterialEntry(ClickMaterialEntryEvent event){
        // Saves the current side before the edit panel switches material entries, so edits made so
        // far are kept in mCustomState.
        saveItemStates();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickSaveDesign(ClickSaveDesignEvent event) {
        // Closes the material panel and commits open text first, so the state read below includes
        // the latest text.
        if (mEditPresenter.getView().isMaterialEditAreaVisible()) {
            mEditPresenter.getView().setMaterialVisibility(false, false);
        }
        if (mTextEditPresenter.getView().isTextEditAreaVisible()) {
            mTextEditPresenter.getView().onSaveTextClick();
        }

        //清除轮廓
        getView().setOutlineVisible(false);

        //添加特效
        DragLayout.ItemState state = getView().getState();
        // The edit presenter's pending item is added to the saved items, and a one-element list is
        // created when the view reported none.
        List<DragViewState> stateList = state.mItemStates;
        DragViewState saveState = mEditPresenter.getSaveState();
        if (saveState != null) {
            if (stateList != null) {
                stateList.add(saveState);
            } else {
                List<DragViewState> temp = new ArrayList<>(1);
                temp.add(saveState);
                state.mItemStates = temp;
            }
        }
        // Only the re-edit type stores the state and posts a completion event; other design types
        // reach only the logging below.
        if (mDesignType == MeiYinDesignActivity.DESIGN_TYPE_REEDIT) {
            mCustomState.setItemState(mCurSidePosition, state);
            String result = null;
            // The cloud effect config is sent only when it exists and either the view's photo is
            // the comics photo (possible only on side 0) or the edit view reports comics.
            if (MeiYinConfig.sCloudEffectConfig != null && (!TextUtils.isEmpty(getView().getPhotoPath()) && getView().getPhotoPath().equals(getComicsPhotoPath()) || mEditPresenter.getView().checkHasComics())) {
                result = MeiYinConfig.sCloudEffectConfig.toString();
            }
            EventBus.getDefault().post(new SaveDesignDataCompleteEvent(SAVE_RESULT_SUCCESS, mDesignType, null, null, getView().isContentChange(), result, mCurSidePosition, getView().getRectScale()));
        }
        // The goods id is added to the logged parameters only when it is non-null.
        Map<String, String> params = new HashMap<>();
        if (mGoodsId != null) {
            params.put("商品ID", mGoodsId);
        }
        if (TextUtils.equals("app", "sdk")) {
            params.put("版本", "3.4.2");
            MeiYinConfig.logEvent("meiyin_sheji_baocun", params);
        } else {
            MeiYinConfig.logEvent("mtdz_design_save", params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextTabChanged(TextTabChangedEvent event) {
        mCustomView.focusOnTextView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomTextChanged(TextChangedEvent event) {
        mCustomView.setFocusTextContent(event.text.toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomTextBoldCheckedChanged(TextBoldCheckedChangedEvent event) {
        mCustomView.setFocusTextBold(event.isChecked);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomTextAlphaChanged(TextAlphaProgressChangedEvent event) {
        // Maps the slider into 0.7 of full opacity: progress 100 gives 0.7 and 50 gives 0.35.
        mCustomView.setFocusTextAlpha(event.progress * 0.7f / 100.0F);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditAreaVisibilityChangedEvent(TextEditAreaVisibilityChangedEvent event) {
        // When the text area opens, item outlines are hidden; when it closes, the custom area is
        // moved back through postTranslateCustomAreaEvent.
        if (event.visible) {
            mCustomView.setOutlineVisible(false);
        } else {
            postTranslateCustomAreaEvent(event.visible, "text");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaterialEditAreaVisibleChanged(MaterialEditAreaVisibleChangedEvent event) {
        // A cancel discards panel edits by restoring the saved states for this side, then shows
        // outlines again.
        if (!event.isVisible()) {//编辑框消失
            if (event.isFromCancel()) {//取消
                restoreItemStates();
                mCustomView.setOutlineVisible(true);
            }
        }
        postTranslateCustomAreaEvent(event.isVisible(), event.getMaterialEntryType());
    }

    /**
     * 延时
     * @param shouldHideToolbar true-隐藏工具栏
     * @param materialEntryType 素材/特效类型
     */
    private void postTranslateCustomAreaEvent(boolean shouldHideToolbar, String materialEntryType) {
        // Only showing the template area is delayed, by 500 ms; every other case animates at once.
        boolean needDelay = shouldHideToolbar && "template".equals(materialEntryType);
        //编辑区消失并且已有照片时, 按艺术特效类型处理
        if (!shouldHideToolbar && getView().isPhotoNotNull()) {
            shouldHideToolbar = true;
            materialEntryType = "art";
        }

        // Effectively final copies are needed because both parameters may have been reassigned
        // before the lambda captures them.
        boolean finalVisibility = shouldHideToolbar;
        String finalMaterialEntryType = materialEntryType;
        getView().postDelayed(() -> mCustomView.animateCustomAreaTranslationY(0, finalMaterialEntryType, finalVisibility), needDelay ? 500 : 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStyleEditAreaVisibleChanged(StyleEditAreaVisibleChangedEvent event) {
        if (!event.isVisible()) {//编辑框消失
            // Closing the art area removes the animation image and posts CancelStyleEvent, whether
            // or not the close came from a cancel.
            if ("art".equals(event.getMaterialEntryType())) {
                mCustomView.removeAnimImageView();
                EventBus.getDefault().post(new CancelStyleEvent());
            }
            if (event.isFromCancel()) {//取消
                restoreItemStates();
            }
        }
        mCustomView.animateCustomAreaTranslationY(0, event.getMaterialEntryType(), event.isVisible());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomTextColorChange(TextColorChangeEvent event) {
        mCustomView.setFocusTextColor(event.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomTextAlignmentChange(TextAlignmentChangeEvent event) {
        mCustomView.setFocusTextAlignment(event.alignment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressedWhenTextEditVisible(BackPressedWhenTextEditVisibleEvent event) {
        restoreItemStates();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditPanelContainerVisible(TextEditPanelVisibilityChangeEvent event) {
        // An open text panel shifts the custom area by the panel's height; closing it restores the
        // original offset.
        if (event.visible) {
            mCustomView.animateCustomAreaTranslationY(event.editAreaHeight, "text", true);
        } else {
            mCustomView.restoreCustomAreaTranslationY();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSideClick(SideClickEvent event) {
        // Ignored while the progress bar is showing or when the tapped side is already current, so
        // only one switch runs at a time.
        if (!mBasePresenter.getView().isProgressBarVisible() && mCurSidePosition != event.position) {
            // The progress bar is shown before any state is saved, which keeps further side taps
            // from starting a second switch.
            mBasePresenter.getView().setProgressBarVisible(true, true);

            //准备换面
            getView().prepareChangeSideAnim();
            prepareChangeSide(event.position, event.itemStateList, event.maskParams);
            if (TextUtils.equals("sdk", "app")) {
                MeiYinConfig.logEvent("meiyin_dingzhi_qiemian", "商品ID", mGoodsId);
            }
        }
    }

    /**
     * Runs on an EventBus background thread, so the bitmap composition and JPEG encoding stay off
     * the main thread. The view callback at the end is called from that thread too.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickSealPreview(ClickSealPreviewEvent event) {
        String[] split = mSelectedSkuModel.pix.split(",");
        int pixW = NumberFormatUtil.parseInt(split[0]);
        int pixH = NumberFormatUtil.parseInt(split[1]);
        // Composes the SKU base, mask and current drag items into one bitmap at the SKU's pix
        // size, using the paths stored by the last successful download.
        Pair result = DragLayout.getCustomBitmap(new CustomBitmapConfig.Builder(mSkuPath, mSkuMaskPath, mSelectedSkuModel.maskScale, mSelectedSkuModel.getPercentX(), mSelectedSkuModel.getPercentY(), mCustomView.getDragLayoutWidth(), mCustomView.getDragLayoutHeight(), pixW, pixH, mConfig.cropWithinMask).itemStateList(mCustomView.getState().mItemStates).build());
        // result.first holds the success flag and result.second the composed Bitmap.
        boolean success = (Boolean) result.first;
        String base64;
        if (success && result.second != null) {
            Bitmap source = (Bitmap) result.second;
            Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            //JPEG 无透明通道, 先铺白底
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, 0.0F, 0.0F, null);
            base64 = BitmapUtil.getBitmapBase64String(bitmap, Bitmap.CompressFormat.JPEG, 100);
        } else {
            base64 = null;
        }
        // The last argument tells the view whether the SKU is vertical, by the same
        // height-greater-than-width rule as isVertical.
        mCustomView.onSealCustomSaveComplete(event.startTime, mSelectedSkuModel, success, base64, pixH > pixW);
    }
}
