/*
 * Drives a product-customization screen that keeps a per-side design state in a CustomState, loads
 * each side's sku base and mask images, and restores that side's saved drag items into the view
 * once the images are ready. A side change flows from onSideClick through prepareChangeSide, which
 * stores the outgoing side's items, then refreshSkuImage, which downloads the images and hands
 * them to setSkuBitmap, whose view callback restores or places the photo. init does the same for
 * the starting side with images that are already on disk. The base, edit and text-edit presenters
 * must be attached through their setters before side changes or events arrive, because they are
 * used without null checks. EventBus handlers relay edit-panel and text-panel changes to the view;
 * download subscriptions are disposed in unregisterEventBus and the executor is shut down in
 * onDestroy.
 */
package com.renvozo.meiyin.app.design.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.mvp.presenter.BasePresenter;
import com.renvozo.meiyin.app.design.activity.ActivityContract;
import com.renvozo.meiyin.app.design.activity.ActivityPresenter;
import com.renvozo.meiyin.app.design.common.ImageFlowable;
import com.renvozo.meiyin.app.design.custom.event.ClickSealPreviewEvent;
import com.renvozo.meiyin.app.design.custom.event.SaveDesignDataCompleteEvent;
import com.renvozo.meiyin.app.design.custom.event.SaveDesignEvent;
import com.renvozo.meiyin.app.design.custom.event.SideClickEvent;
import com.renvozo.meiyin.app.design.edit.EditContract;
import com.renvozo.meiyin.app.design.edit.event.CancelStyleEvent;
import com.renvozo.meiyin.app.design.edit.event.ClickTextEntryEvent;
import com.renvozo.meiyin.app.design.edit.event.ConfirmEvent;
import com.renvozo.meiyin.app.design.edit.event.StyleEditAreaVisibleChangedEvent;
import com.renvozo.meiyin.app.design.edit.model.CustomState;
import com.renvozo.meiyin.app.design.text.TextEditContract;
import com.renvozo.meiyin.app.design.text.event.BackPressedWhenTextEditVisibleEvent;
import com.renvozo.meiyin.app.design.text.event.TextAlignmentChangeEvent;
import com.renvozo.meiyin.app.design.text.event.TextAlphaProgressChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextBoldCheckedChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextColorChangeEvent;
import com.renvozo.meiyin.app.design.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.app.design.text.event.TextEditPanelVisibilityChangeEvent;
import com.renvozo.meiyin.app.design.text.event.TextTabChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.Sorted;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.drag.config.CustomBitmapConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 定制
 */
public class CustomPresenter extends BasePresenter<CustomContract.View> implements CustomAdapter, CustomContract.Presenter {

    /**
     * Result codes carried by SaveDesignDataCompleteEvent; onClickSaveDesign posts
     * SAVE_RESULT_SUCCESS.
     */
    public static final int SAVE_RESULT_SUCCESS = 1;                        // 保存成功
    public static final int SAVE_RESULT_ERROR_NETWORK = -1;                 // 网络错误
    public static final int SAVE_RESULT_ERROR_EXTERNAL_PERMISSION_DENIED = -3;   // 外部存储权限被拒绝

    private static final String TAG = "CustomPresenter";
    /**
     * Read once when the class loads; it gates the size trace in getMinimumPhotoSize.
     */
    private static final boolean debugMode = MeiYin.isDebug();

    /**
     * Fallback minimum photo size, used when no sku is selected or the sku's pix string is empty.
     */
    private static final int CUSTOM_PHOTO_OUTPUT_WIDTH = 1500;
    private static final int CUSTOM_PHOTO_OUTPUT_HEIGHT = 2000;

    /**
     * The photo given at construction, applied only as the starting photo of side 0 by
     * getInitPhotoPath.
     */
    private String mPhotoPath;
    /**
     * The photo shown on the current side, recomputed by onSideChange on every side change.
     */
    private String mCurPhotoPath;
    private GoodsBean.SkuModel mSelectedSkuModel;
    private GoodsBean.Config mConfig;
    /**
     * Snapshot set by restoreOrderData; a cancelled save rolls mCustomState back to its item
     * states.
     */
    private CustomState mOrderCustomState;
    /**
     * Set once the first sku images have been applied. Until then restoreOrderData leaves
     * restoring to the callback in setSkuBitmap, which calls restoreItemStates itself.
     */
    private boolean mIsSkuImagePrepared;
    private int mCurSidePosition = 0;   // 商品当前面的位置
    private int mDesignType;    // 商品的定制类型
    private String mGoodsId;    // 商品ID
    private ActivityContract.Presenter mBasePresenter;
    private EditContract.Presenter mEditPresenter;
    private TextEditContract.Presenter mTextEditPresenter;
    private List<GoodsBean.SkuModel> mSkuModels;    // 商品的sku列表
    /**
     * Local paths of the sku images last applied; the mask path feeds the seal preview rendering.
     */
    private String mSkuPath;
    private String mSkuMaskPath;
    private CustomState mCustomState;   // 定制数据
    private int mSideCount;
    /**
     * One subscription is added per refreshSkuImage call, and all of them are disposed in
     * unregisterEventBus; 2 is only the starting capacity.
     */
    private List<Disposable> mDisposableList = new ArrayList<>(2);
    private ExecutorService mExecutorService;

    /**
     * Used when a design already exists: the caller supplies the per-side state, the starting side
     * and the side count.
     */
    public CustomPresenter(CustomContract.View view,
                           int designType, String goodsId, String photoPath,
                           List<GoodsBean.SkuModel> skuModels,
                           @NonNull CustomState customState, int curSidePosition, int sideCount,
                           GoodsBean.Config config) {
        super(view);

        mCurSidePosition = curSidePosition;
        mGoodsId = goodsId;
        mSkuModels = skuModels;
        mCustomState = customState;
        mSideCount = sideCount;

        initData(view, designType, photoPath, config);
    }

    /**
     * Used for a fresh design: a one-side state, side 0 by field default, no goods ID, and
     * mSideCount left at 0.
     */
    public CustomPresenter(CustomContract.View view, int desginType, String photoPath,
                           List<GoodsBean.SkuModel> skuModels, GoodsBean.Config config) {
        super(view);
        mCustomState = new CustomState(1);
        mSkuModels = skuModels;

        initData(view, desginType, photoPath, config);
    }

    /**
     * Setup shared by both constructors. It also registers this presenter as the view's
     * CustomAdapter, so the view can call back into it from then on.
     */
    private void initData(CustomContract.View view, int designType, String photoPath,
                          GoodsBean.Config config) {
        mExecutorService = Executors.newCachedThreadPool();
        mDesignType = designType;
        mPhotoPath = photoPath;
        mCurPhotoPath = mPhotoPath;

        view.setCustomAdapter(this);
        // This guards a null state from the first constructor; a side count of 0 still yields a
        // one-side state.
        if (mCustomState == null) {
            mCustomState = new CustomState(mSideCount > 0 ? mSideCount : 1);
        }
        mConfig = config;
    }

    /**
     * Only side 0 starts with the constructor's photo; other sides start with none until one is
     * stored for them.
     */
    private String getInitPhotoPath() {
        return mCurSidePosition == 0 ? mPhotoPath : null;
    }

    /**
     * Makes curPosition the current side and picks its photo from the stored items. Because &&
     * binds tighter than ||, an item counts if it is a Photo, or a Style with a nonzero
     * materialId, and the last match wins. For example, [Photo a, Style b id 0, Style c id 5]
     * yields c's imagePath.
     */
    private void onSideChange(int curPosition, boolean noAnim) {
        mCurSidePosition = curPosition;

        List<DragViewState> states = mCustomState.getItemStateForPosition(curPosition);

        if (states != null) {
            String curPhotoPath = null;
            for (DragViewState dragViewState : states) {
                if (dragViewState == null) {
                    continue;
                }
                if (dragViewState.category == DragLayout.Category.Photo
                        || dragViewState.category == DragLayout.Category.Style
                        && dragViewState.materialId != 0) {
                    curPhotoPath = dragViewState.imagePath;
                }
            }
            mCurPhotoPath = curPhotoPath;
        } else {
            mCurPhotoPath = getInitPhotoPath();
        }

        // Side switching is turned off here, before the new side's images have been applied.
        getView().setChangeSideEnable(false);
        // With noAnim true (init, or a refresh without animation), the edit presenter is not
        // refreshed with the new side's items.
        if (!noAnim) {
            mEditPresenter.restoreEditState(states);
            mEditPresenter.getView().setPhoto(mCurPhotoPath, true);
            mEditPresenter.getView().onSideChanged(mCurPhotoPath != null);
        }
    }

    /**
     * The outgoing side's states must be stored under mCurSidePosition before refreshSkuImage,
     * because refreshSkuImage switches mCurSidePosition to targetSide. The edit presenter's
     * pending item is appended only when itemStates is non-null; otherwise it is dropped.
     */
    private void prepareChangeSide(int targetSide, List<DragViewState> itemStates,
                                   DragLayout.MaskParams maskParams) {
        if (mCustomState == null) {
            return;
        }

        DragViewState saveState = mEditPresenter.getSaveState();
        if (saveState != null && itemStates != null) {
            itemStates.add(saveState);
        }
        mCustomState.setItemState(mCurSidePosition, itemStates, maskParams);

        refreshSkuImage(targetSide, false);

        getView().notifySideChanged(targetSide);
    }

    /**
     * Pushes the stored items of the current side into the view; a side with nothing stored hands
     * the view null.
     */
    private void restoreItemStates() {
        List<DragViewState> itemStates = mCustomState.getItemStateForPosition(mCurSidePosition);
        getView().restoreCustomState(itemStates);
    }

    /**
     * Captures the view's current drag state for the current side, plus the id of the material
     * entry chosen in the edit panel, if any.
     */
    private void saveItemStates(CustomState customState) {
        if (customState != null) {
            customState.setItemState(mCurSidePosition, getView().getState());

            if (mEditPresenter.getCurrentMaterialEntry() != null) {
                customState.setSelectedMaterialEntryId(mCurSidePosition,
                        mEditPresenter.getCurrentMaterialEntry().id);
            }
        }
    }

    /**
     * Drops images that arrive for a side other than the current one, such as a download that
     * finishes after the side has changed.
     */
    private void setSkuBitmap(final int sidePosition, File sku, File skuMask,
                              String skuPath, String skuMaskPath, final boolean noChangeSideAnim) {
        if (sidePosition != mCurSidePosition) {
            return;
        }

        mSkuPath = skuPath;
        mSkuMaskPath = skuMaskPath;

        // The trailing lambda runs once the view has loaded the bitmaps. It marks the sku as
        // prepared and then either places the initial photo or restores the stored items.
        getView().setSkuBitmap(sidePosition, sku.getAbsolutePath(), skuMask.getAbsolutePath(),
                mSelectedSkuModel.baseUrl, mSelectedSkuModel.maskUrl, mSelectedSkuModel.maskScale,
                mSelectedSkuModel.getPercentX(), mSelectedSkuModel.getPercentY(), true, () -> {
                    List<DragViewState> initState = mCustomState.getItemStateForPosition(mCurSidePosition);

                    mIsSkuImagePrepared = true;
                    if (!noChangeSideAnim) {
                        getView().startChangeSideAnim();
                    }
                    String initPhotoPath = getInitPhotoPath();
                    // This is a side with no stored items but an initial photo, which only happens
                    // on side 0. restoreItemStates passes null, and initPhoto then places the
                    // photo. For design type 3 the view's content-change flag, which
                    // onClickSaveDesign later reports, is reset.
                    if (initState == null && !TextUtils.isEmpty(initPhotoPath)) {
                        restoreItemStates();
                        getView().initPhoto();
                        if (mDesignType == 3) {
                            getView().setContentChange(false);
                        }
                    } else {
                        // For design type 3, stored items whose mask params are flagged
                        // needConvert are converted by the view and written back first, so
                        // restoreItemStates reads the converted version.
                        if (initState != null && mDesignType == 3) {
                            DragLayout.MaskParams maskParams = mCustomState.getMaskParams(sidePosition);
                            if (maskParams != null && maskParams.needConvert) {
                                DragLayout.ItemState itemState = new DragLayout.ItemState(initState, maskParams);
                                itemState = getView().convertDragViewState(itemState);
                                mCustomState.setItemState(mCurSidePosition, itemState);
                            }
                        }
                        restoreItemStates();
                    }
                    // The complete button is enabled only here, after the sku images are on
                    // screen.
                    getView().setCompleteButtonEnable(true);

                    mEditPresenter.onSkuPrepared();
                });
    }

    @Override
    public void confirmItemStates(boolean animate) {
        // Stores the view's current items and material entry for the current side.
        saveItemStates();

        if (animate) {
            getView().cancelDraggingFocus();
            getView().setOutlineVisible(true);
        }
    }

    @Override
    public String getCurPhotoPath() {
        return mCurPhotoPath;
    }

    @Override
    public long getCurrentMaterialEntryId() {
        CustomBean.MaterialEntry currentEntry = mEditPresenter.getCurrentMaterialEntry();
        return currentEntry == null ? 0 : currentEntry.id;
    }

    @Override
    public int getCurrentSidePosition() {
        return mCurSidePosition;
    }

    @Override
    public double getCustomAreaRatio() {
        // pix holds "width,height"; a part that fails to parse counts as 1.0. For example,
        // "1500,2000" gives 0.75. It needs a selected sku whose pix contains a comma.
        String[] split = mSelectedSkuModel.pix.split(",");
        double width = NumberFormatUtil.parseDouble(split[0], 1.0);
        double height = NumberFormatUtil.parseDouble(split[1], 1.0);
        return width / height;
    }

    @Override
    public Pair<String, String> getCustomElementData() {
        return ActivityPresenter.getCustomElementData(mCustomState);
    }

    @Override
    public CustomState getCustomState() {
        return mCustomState;
    }

    /**
     * Parses the selected sku's pix "width,height" into ints, for example "1200,1600" gives [1200,
     * 1600]. It falls back to 1500 × 2000 when there is no sku or pix is empty.
     */
    @Override
    public int[] getMinimumPhotoSize() {
        int[] minSize = new int[2];
        String skuPix = mSelectedSkuModel != null ? mSelectedSkuModel.pix : null;
        if (!TextUtils.isEmpty(skuPix)) {
            minSize[0] = NumberFormatUtil.parseInt(skuPix.split(",")[0]);
            minSize[1] = NumberFormatUtil.parseInt(skuPix.split(",")[1]);
        } else {
            minSize[0] = CUSTOM_PHOTO_OUTPUT_WIDTH;
            minSize[1] = CUSTOM_PHOTO_OUTPUT_HEIGHT;
        }
        if (debugMode) {
            TraceLog.d(TAG, "MeiYinCustomActivity: min width = [" + minSize[0] + "], min height = [" + minSize[1] + "]");
        }
        return minSize;
    }

    /**
     * Entry point for the starting side when its sku files are already downloaded. Calls for any
     * other position are ignored. onSideChange runs with noAnim true, so the edit presenter is
     * left alone, and setSkuBitmap also skips the side-change animation.
     */
    @Override
    public void init(int position, int presetPosition, File boundingSkuImage,
                     File boundingSkuMaskImage, String boundingSkuImagePath, String boundingSkuMaskImagePath) {

        if (position != mCurSidePosition) {
            return;
        }

        mSelectedSkuModel = mSkuModels.get(position);
        onSideChange(position, true);

        if (mSelectedSkuModel == null) {
            return;
        }

        setSkuBitmap(position,
                boundingSkuImage,
                boundingSkuMaskImage,
                boundingSkuImagePath,
                boundingSkuMaskImagePath,
                true);
    }

    @Override
    public boolean isTextEditAreaVisible() {
        return mTextEditPresenter.getView().isTextEditAreaVisible();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressedWhenTextEditVisible(BackPressedWhenTextEditVisibleEvent event) {
        restoreItemStates();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickMaterialEntry(ClickTextEntryEvent event) {
        saveItemStates();
    }

    /**
     * Hides the material panel and commits any open text edit before reading the view's state, so
     * that text ends up in the saved items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickSaveDesign(SaveDesignEvent event) {
        mEditPresenter.getView().setMaterialVisibility(false);

        if (mTextEditPresenter.getView().isTextEditAreaVisible()) {
            mTextEditPresenter.getView().onSaveTextClick();
        }
        getView().setOutlineVisible(false);

        // A cancel with an order snapshot restores the snapshot's item states. Otherwise the
        // view's items, plus the edit presenter's pending item, are stored for design type 3.
        if (event.isCancel && mOrderCustomState != null) {
            mCustomState.setItemStates(mOrderCustomState.getItemStates());
        } else {
            DragLayout.ItemState saveState = getView().getState();
            List<DragViewState> states = saveState.mItemStates;
            DragViewState editDragViewState = mEditPresenter.getSaveState();
            if (editDragViewState != null) {
                // When the view reports no item list, a new ItemState is built around a fresh list
                // with the same mask params, so the pending edit item is still kept.
                if (states == null) {
                    states = new ArrayList<>(1);
                    saveState = new DragLayout.ItemState(states, saveState.mMaskParams);
                }

                states.add(editDragViewState);
            }

            if (mDesignType == 3) {
                mCustomState.setItemState(mCurSidePosition, saveState);
            }
        }

        // Only design type 3 posts the completion event, carrying the content-change flag, the
        // current side, the rect scale and whether this was a cancel.
        if (mDesignType == 3) {
            EventBus.getDefault().post(new SaveDesignDataCompleteEvent(SAVE_RESULT_SUCCESS, mDesignType, null, null,
                    getView().isContentChange(), mCurSidePosition, getView().getRectScale(),
                    event.isCancel));
        }

        // Logs an analytics event, adding the goods ID when one is known.
        Map<String, String> params = new HashMap<>();
        if (mGoodsId != null) {
            params.put("商品ID", mGoodsId);
        }

        String id = "mtdz_design_save";
        String inhouse = "app";
        if (TextUtils.equals(inhouse, "sdk")) {
            id = "meiyin_sheji_baocun";
            params.put("版本", MeiYin.SDK_VERSION);
        }
        MeiYin.logEvent(id, params);
    }

    /**
     * Delivered on a background thread because it renders the whole design to a bitmap and then
     * JPEG- and Base64-encodes it. The output size comes from the sku's pix "width,height".
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickSealPreview(ClickSealPreviewEvent event) {
        String[] split = mSelectedSkuModel.pix.split(",");
        int width = NumberFormatUtil.parseInt(split[0]);
        int height = NumberFormatUtil.parseInt(split[1]);

        DragLayout.ItemState itemState = getView().getState();
        Pair<Boolean, Bitmap> customBitmap = DragLayout
                .getCustomBitmap(new CustomBitmapConfig.Builder(itemState.mItemStates
                        , itemState.mMaskParams
                        , mSkuMaskPath
                        , mSelectedSkuModel.maskScale
                        , getView().getDragLayoutWidth()
                        , getView().getDragLayoutHeight()
                        , width
                        , height
                        , mConfig.cropWithinMask)
                        .build());
        // first is the render success flag. A bitmap is encoded only when rendering succeeded and
        // produced one; otherwise the flag goes to the view without an image.
        if (customBitmap.first && customBitmap.second != null) {
            Bitmap bitmap = Bitmap.createBitmap(customBitmap.second.getWidth()
                    , customBitmap.second.getHeight()
                    , Bitmap.Config.ARGB_8888);

            // JPEG has no alpha channel, so the design is drawn over white to decide what its
            // transparent areas become.
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(customBitmap.second, 0, 0, null);

            String sealColor = BitmapUtil.getBitmapBase64String(bitmap
                    , Bitmap.CompressFormat.JPEG
                    , 100);
            // The last argument is true when the sku's pixel height exceeds its width; for
            // example, pix "300,500" gives true.
            getView().onSealCustomSaveComplete(event.startTime, mSelectedSkuModel, true,
                    sealColor, height > width);
        } else {
            getView().onSealCustomSaveComplete(event.startTime, mSelectedSkuModel, customBitmap.first, null,
                    height > width);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfirm(final ConfirmEvent event) {
        // For art or sketch results, it sets a nonzero selected material id and the returned path.
        // An empty path re-applies the view's current photo path instead.
        if (event.isArtOrSketch) {
            if (event.selectedId != 0) {
                getView().setPhotoMaterialId(event.selectedId);
            }

            if (!TextUtils.isEmpty(event.path)) {
                getView().setPhotoPath(event.path);
            } else {
                getView().setPhotoPath(getView().getPhotoPath());
            }
        }

        confirmItemStates(true);
    }

    /**
     * shutdown lets queued tasks finish but accepts no new ones.
     */
    @Override
    public void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSideClick(SideClickEvent event) {
        // The base progress bar is shown here and hidden in refreshSkuImage's callbacks, so while
        // it is visible a second side switch is ignored.
        if (mBasePresenter.getView().isProgressBarVisible()) {
            return;
        }

        if (mCurSidePosition == event.position) {
            return;
        }

        mBasePresenter.getView().setProgressBarVisible(true, true);
        getView().prepareChangeSideAnim();
        prepareChangeSide(event.position, event.itemStateList, event.maskParams);
    }

    /**
     * When the style area hides, an art entry posts CancelStyleEvent. A hide caused by cancel also
     * restores the stored items, discarding edits that were never saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStyleEditAreaVisibleChanged(StyleEditAreaVisibleChangedEvent event) {
        if (!event.isVisible()) {
            if ("art".equals(event.getMaterialEntryType())) {
                EventBus.getDefault().post(new CancelStyleEvent());
            }

            if (event.isFromCancel()) {
                restoreItemStates();
            }
        }
        getView().animateCustomAreaTranslationY(0, event.getMaterialEntryType(), event.isVisible());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextAlignmentChange(TextAlignmentChangeEvent event) {
        getView().setFocusTextAlignment(event.alignment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextAlphaProgressChanged(TextAlphaProgressChangedEvent event) {
        // The slider value is scaled so that 100 gives alpha 0.7 and 50 gives 0.35.
        float alpha = event.progress * 0.7f / 100;
        getView().setFocusTextAlpha(alpha);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextBoldCheckedChanged(TextBoldCheckedChangedEvent event) {
        getView().setFocusTextBold(event.isChecked);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextChanged(TextChangedEvent event) {
        getView().setFocusTextContent(event.text.toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextColorChange(TextColorChangeEvent event) {
        getView().setFocusTextColor(event.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditAreaVisibilityChanged(TextEditAreaVisibilityChangedEvent event) {
        // The outline is hidden while text is being edited. On hide, the slide-back animation goes
        // through the view's postDelayed with zero delay instead of running inline.
        if (event.visible) {
            getView().setOutlineVisible(false);
        } else {
            getView().postDelayed(() -> getView().animateCustomAreaTranslationY(0, "text", false), 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditPanelVisibilityChange(TextEditPanelVisibilityChangeEvent event) {
        // While the text panel is visible, the custom area is animated by the panel's reported
        // height; on hide, the view restores its translation.
        if (event.visible) {
            getView().animateCustomAreaTranslationY(event.editAreaHeight, "text", true);
        } else {
            getView().restoreCustomAreaTranslationY();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextTabChanged(TextTabChangedEvent event) {
        getView().focusOnTextView();
    }

    /**
     * Remembers the side in use before the switch as presetPosition, because onSideChange
     * immediately makes sidePosition current and the error path needs the old side to roll back
     * to.
     */
    @Override
    public void refreshSkuImage(int sidePosition, final boolean noChangeSideAnim) {
        final int presetPosition = mCurSidePosition;

        mSelectedSkuModel = mSkuModels.get(sidePosition);
        onSideChange(sidePosition, noChangeSideAnim);
        if (mSelectedSkuModel == null) {
            return;
        }

        // index 0: sku image, index 1: sku mask image
        Disposable disposable = ImageFlowable
                .getImageDownloadOnlyFlowable(0, mSelectedSkuModel.baseUrl)
                .mergeWith(ImageFlowable.getImageDownloadOnlyFlowable(1, mSelectedSkuModel.maskUrl))
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<Sorted<File>>>) result -> {
                    mBasePresenter.getView().setProgressBarVisible(false);
                    setSkuBitmap(
                            sidePosition,
                            result.get(0).obj,
                            result.get(1).obj,
                            result.get(0).obj.getAbsolutePath(),
                            result.get(1).obj.getAbsolutePath(),
                            noChangeSideAnim);
                }, (Consumer<Throwable>) throwable -> {
                    mBasePresenter.getView().setProgressBarVisible(false);

                    onSideChange(presetPosition, noChangeSideAnim);
                    mSelectedSkuModel = mSkuModels.get(mCurSidePosition);
                    getView().notifySideChanged(mCurSidePosition);
                });

        mDisposableList.add(disposable);
    }

    @Override
    public void restoreOrderData(CustomState customState) {
        if (customState != null) {
            mOrderCustomState = customState;
            setCustomState(new CustomState(customState));
            onSideChange(0, false);

            if (mIsSkuImagePrepared) {
                restoreItemStates();
            }
        }
    }

    @Override
    public void saveItemStates() {
        saveItemStates(mCustomState);
    }

    @Override
    public CustomContract.Presenter setBasePresenter(ActivityContract.Presenter basePresenter) {
        mBasePresenter = basePresenter;
        return this;
    }

    @Override
    public void setCustomState(CustomState customState) {
        mCustomState = customState;
    }

    @Override
    public CustomContract.Presenter setEditPresenter(EditContract.Presenter editPresenter) {
        mEditPresenter = editPresenter;
        return this;
    }

    @Override
    public CustomContract.Presenter setTextEditPresenter(TextEditContract.Presenter textEditPresenter) {
        mTextEditPresenter = textEditPresenter;
        return this;
    }

    @Override
    public void showGuidePopupWindow() {
        mEditPresenter.getView().showGuidePopupWindow();
    }

    @Override
    public void unregisterEventBus() {
        // Also disposes every download started by refreshSkuImage, so their callbacks no longer
        // reach the view after teardown.
        super.unregisterEventBus();

        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
    }
}
