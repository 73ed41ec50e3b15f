/*
 * Runs the product design screen. It checks the launch parameters, starts itself for a result and
 * builds three fragments: the custom canvas, the edit panel and the text editor. Each fragment is
 * wired to a presenter, and the presenters are linked to each other and registered on the EventBus
 * before data is requested. The activity presenter reports back through the ActivityContract.View
 * callbacks for restore loading, download progress and failures, while EventBus events drive album
 * launching, enter-animation screenshots and save completion. A successful save in re-edit mode
 * packs the result into an Intent and posts it as a sticky DesignExitAnimEvent before finishing,
 * optionally after an exit animation.
 */
package com.renvozo.meiyin.app.design.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.design.activity.event.LaunchAlbumEvent;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.app.design.custom.CustomFragment;
import com.renvozo.meiyin.app.design.custom.CustomPresenter;
import com.renvozo.meiyin.app.design.custom.event.SaveDesignDataCompleteEvent;
import com.renvozo.meiyin.app.design.custom.event.SaveDesignEvent;
import com.renvozo.meiyin.app.design.edit.EditContract;
import com.renvozo.meiyin.app.design.edit.EditFragment;
import com.renvozo.meiyin.app.design.edit.EditPresenter;
import com.renvozo.meiyin.app.design.edit.model.CustomState;
import com.renvozo.meiyin.app.design.edit.widget.DesignProgressBar;
import com.renvozo.meiyin.app.design.text.TextEditContract;
import com.renvozo.meiyin.app.design.text.TextEditFragment;
import com.renvozo.meiyin.app.design.text.TextEditPresenter;
import com.renvozo.meiyin.app.detail.event.DesignEnterAnimEvent;
import com.renvozo.meiyin.app.detail.event.DesignExitAnimEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.LoadingUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the view for ActivityContract while holding the three fragment views and four presenters
 * that it wires together in onCreate.
 */
public class MeiYinDesignActivity extends MeiYinBaseActivity implements ActivityContract.View {

    private static final String TAG = "MeiYinDesignActivity";
    /**
     * Set as the result in pullData when both a custom zip URL and MD5 are given, so the caller
     * sees failure unless setRestoreLoadingVisible later replaces it with RESULT_OK.
     */
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    /**
     * Re-edit and seal are the two design types with their own branches in launch, onCreate and
     * onBackPressed; any other value takes the default path.
     */
    public static final int DESIGN_TYPE_REEDIT = 3;
    public static final int DESIGN_TYPE_SEAL = 4;
    public static final String IN_EXTRA_DESIGN_PARAM = "design_param";
    public static final String OUT_EXTRA_SCALE_SKU = "scale_sku";
    public static final String OUT_EXTRA_IS_ORDER_CANCEL = "is_order_cancel";
    public static final String OUT_EXTRA_IS_CONTENT_CHANGE = "is_content_change";
    public static final String EXTRA_ITEM_STATES = "item_states";
    public static final String EXTRA_SIDE_POSITION = "side_position";
    public static final String IN_EXTRA_PHOTO_FROM_MORE_MATERIAL = "photo_from_more_material";
    public static final String IN_EXTRA_STICKER_PATH = "sticker_path_from_more_material";
    public static final String IN_EXTRA_ID_FROM_MORE_MATERIAL = "id_from_more_material";

    /**
     * Resolved once when the class loads, from the application's resources, so it does not follow
     * later configuration changes.
     */
    public static int TOP_BAR_HEIGHT = MeiYin.getApplication().getResources().getDimensionPixelSize(R.dimen.meiyin_top_bar_height);

    /**
     * These hold the fragment instances themselves, typed by their contract interfaces.
     */
    CustomContract.View mCustomView;
    EditContract.View mEditView;
    TextEditContract.View mTextEditView;

    /**
     * All four presenters are created in onCreate; in re-edit mode with mismatched SKUs, onCreate
     * returns before the custom and text presenters exist.
     */
    ActivityContract.Presenter mActivityPresenter;
    CustomContract.Presenter mCustomPresenter;
    EditContract.Presenter mEditPresenter;
    TextEditContract.Presenter mTextEditPresenter;

    private DesignLaunchParams mDesignParams;

    /**
     * Each validation failure only logs and returns, so the caller gets no result and no
     * exception; seal designs additionally need webSkuBean.
     */
    public static void launch(MeiYinBaseActivity activity, final DesignLaunchParams params) {
        if (params == null) {
            TraceLog.e(TAG, "缺少参数：DesignLaunchParams == null");
        } else if (TextUtils.isEmpty(params.goodsId)) {
            TraceLog.e(TAG, "缺少参数：goodsId");
        } else if (params.skuModels == null || params.skuModels.isEmpty()) {
            TraceLog.e(TAG, "缺少参数：skuModels == null 或skuModels.size() == 0");
        } else if (params.designType == DESIGN_TYPE_SEAL && params.webSkuBean == null) {
            TraceLog.e(TAG, "缺少参数：webSkuBean");
        } else {
            final Intent intent = new Intent(activity, MeiYinDesignActivity.class);
            intent.putExtra(IN_EXTRA_DESIGN_PARAM, params);
            // Re-edit opens with no transition animation; when it comes from the effect page, a
            // white full-screen view first covers the caller so the switch does not flash.
            if (params.designType == DESIGN_TYPE_REEDIT) {
                if (params.fromEffect && activity.mRootView != null) {
                    // 先盖一层白色占位View，延迟启动设计页后再移除
                    final View view = new View(activity);
                    view.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    view.setBackgroundColor(ContextCompat.getColor(activity, R.color.meiyin_white));
                    activity.mRootView.addView(view);
                    // Timeline: the design page starts 250 ms after the overlay is added and the
                    // overlay is removed 250 ms after that, about 500 ms in all; each step
                    // re-checks that the caller is still alive.
                    activity.postDelayed(() -> {
                        if (activity.isFinishing() || activity.mRootView == null) {
                            return;
                        }
                        activity.startActivityForResult(intent, 1010);
                        activity.overridePendingTransition(0, 0);
                        activity.postDelayed(() -> {
                            if (activity.isFinishing() || activity.mRootView == null) {
                                return;
                            }
                            activity.mRootView.removeView(view);
                        }, 250);
                    }, 250);
                } else {
                    activity.startActivityForResult(intent, 1010);
                    activity.overridePendingTransition(0, 0);
                }
            } else {
                // Other design types keep the default activity transition.
                activity.startActivityForResult(intent, 1010);
            }
        }
    }

    /**
     * The flags are set in the constructor so they already hold before any lifecycle method of the
     * base class runs.
     */
    public MeiYinDesignActivity() {
        mEventBusOn = true;
        mEventBusLastLong = true;
    }

    @Override
    protected String getPageName() {
        return "design";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No null check is made; onCreate relies on launch, which only starts the activity when
        // the parameters are present.
        mDesignParams = getIntent().getParcelableExtra(IN_EXTRA_DESIGN_PARAM);
        // setTheme must come before setContentView for the transparent theme to apply to the
        // inflated layout.
        if (mDesignParams.designType == DESIGN_TYPE_REEDIT) {
            setTheme(R.style.MeiYin_Design_Transparent);
        }
        setContentView(R.layout.meiyin_custom_activity);
        MeiYin.initJNI();

        // The title is null only for a re-edit with at least two sides; for example, re-edit with
        // a two-entry sideList gives null, while any non-re-edit design gets the re-edit title
        // string.
        String reeditTitle = mDesignParams.designType != DESIGN_TYPE_REEDIT || mDesignParams.sideList == null
                || mDesignParams.sideList.size() < 2 ? getString(R.string.meiyin_design_reedit_title) : null;
        initToolBar(R.id.meiyin_custom_goods_top_bar, reeditTitle);

        // Looking the fragment up first means a recreated activity reuses the fragment the manager
        // restored instead of adding a second one into the same container.
        CustomFragment customFragment = (CustomFragment) getSupportFragmentManager()
                .findFragmentById(R.id.meiyin_custom_container_custom);
        if (customFragment == null) {
            customFragment = CustomFragment.newInstance(mDesignParams);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.meiyin_custom_container_custom, customFragment)
                    .commit();
        }
        mCustomView = customFragment;

        EditFragment editFragment = (EditFragment) getSupportFragmentManager()
                .findFragmentById(R.id.meiyin_custom_container_edit);
        if (editFragment == null) {
            editFragment = EditFragment.newInstance(mDesignParams);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.meiyin_custom_container_edit, editFragment)
                    .commit();
        }
        mEditView = editFragment;

        TextEditFragment textEditFragment = (TextEditFragment) getSupportFragmentManager()
                .findFragmentById(R.id.meiyin_custom_container_text);
        if (textEditFragment == null) {
            textEditFragment = TextEditFragment.newInstance(mDesignParams.isLaserGoods);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.meiyin_custom_container_text, textEditFragment)
                    .commit();
        }
        mTextEditView = textEditFragment;

        // Presenters are built after the fragments so each one receives its already-attached view.
        mActivityPresenter = new ActivityPresenter(this);
        mEditPresenter = new EditPresenter(mEditView, mDesignParams.goodsId);
        if (mDesignParams.designType == DESIGN_TYPE_REEDIT) {
            // The side count falls back to 1 when sideList is null or empty, and exactly one SKU
            // per side is required; for example, three sides with two SKUs finishes the page at
            // once.
            final int sideCount = mDesignParams.sideList == null || mDesignParams.sideList.size() <= 0 ? 1 : mDesignParams.sideList.size();
            final ArrayList<GoodsBean.SkuModel> skuModels = mDesignParams.skuModels;
            if (skuModels == null || skuModels.size() == 0 || skuModels.size() != sideCount) {
                finish();
                return;
            }
            // sidePosition is used directly as an index into skuModels, so it must be below
            // sideCount.
            final GoodsBean.SkuModel skuModel = skuModels.get(mDesignParams.sidePosition);
            // Saved item states rebuild the previous layout; without them a fresh state with one
            // slot per side is created.
            CustomState customState = mDesignParams.itemStates == null ||
                    mDesignParams.itemStates.length <= 0 ? new CustomState(sideCount) :
                    new CustomState(mDesignParams.itemStates);
            final List<DragViewState> viewStateList = customState.getItemStateForPosition(mDesignParams.sidePosition);
            if (viewStateList != null) {
                // Only the current side's saved drag states are handed to the edit presenter.
                mEditPresenter.restoreEditState(viewStateList);
            }
            final String defaultColor = skuModel.textDefaultColor;
            mCustomPresenter = new CustomPresenter(mCustomView, mDesignParams.designType, mDesignParams.goodsId,
                    mDesignParams.photoPath, skuModels, customState, mDesignParams.sidePosition, sideCount, mDesignParams.config);
            mTextEditPresenter = new TextEditPresenter(mTextEditView, defaultColor, mDesignParams.config, mDesignParams.isLaserGoods);
            // The photo-size warning is shown only on the first re-edit and only for the first
            // side, so switching sides does not repeat it.
            if (mDesignParams.isFirstReedit && mDesignParams.sidePosition == 0) {
                checkMinimumPixel(mDesignParams.photoPath);
            }
        } else if (mDesignParams.designType == DESIGN_TYPE_SEAL) {
            mCustomPresenter = new CustomPresenter(mCustomView, mDesignParams.designType, mDesignParams.photoPath,
                    mDesignParams.skuModels, mDesignParams.config);
            // Seal designs take their default text color from the first SKU.
            mTextEditPresenter = new TextEditPresenter(mTextEditView, mDesignParams.skuModels.get(0).textDefaultColor, mDesignParams.config, mDesignParams.isLaserGoods);
            checkMinimumPixel(mDesignParams.photoPath);
        } else {
            mCustomPresenter = new CustomPresenter(mCustomView, mDesignParams.designType, mDesignParams.photoPath, null, mDesignParams.config);
            mTextEditPresenter = new TextEditPresenter(mTextEditView);
            checkMinimumPixel(mDesignParams.photoPath);
        }
        // The presenters are linked to one another before any registers on the EventBus or data is
        // pulled, so no event or data callback finds a missing peer.
        mTextEditPresenter.setCustomPresenter(mCustomPresenter).setEditPresenter(mEditPresenter);
        mCustomPresenter.setEditPresenter(mEditPresenter).setTextEditPresenter(mTextEditPresenter)
                .setBasePresenter(mActivityPresenter);
        mActivityPresenter.setEditPresenter(mEditPresenter).setCustomPresenter(mCustomPresenter);
        mEditPresenter.setBasePresenter(mActivityPresenter).setCustomPresenter(mCustomPresenter);
        mEditPresenter.registerEventBus();
        mTextEditPresenter.registerEventBus();
        mCustomPresenter.registerEventBus();
        mActivityPresenter.registerEventBus();
        // Data is requested only after all wiring and registration is done.
        pullData();

        if (TextUtils.equals("sdk", "app")) {
            final Map<String, String> params = MeiYin.getShowPageParams();
            if (!TextUtils.isEmpty(mDesignParams.goodsId)) {
                params.put("商品ID", mDesignParams.goodsId);
            }
            MeiYin.logEvent("meiyin_sheji_view", params);
        }
    }

    /**
     * 检查图片是否满足最小像素值, 如果不满足则提示
     */
    private void checkMinimumPixel(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final int[] minPixel = mCustomPresenter.getMinimumPhotoSize();
        if (!BitmapUtil.compareImageMinPixel(path,
                minPixel[0] * mDesignParams.photoCheckPercent / 100,
                minPixel[1] * mDesignParams.photoCheckPercent / 100)) {
            CustomToast.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including returns from the album or settings.
        MeiYin.logEvent("mtdz_design_show", "商品ID", mDesignParams.goodsId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The text panel is closed whenever the page leaves the foreground.
        mTextEditView.setPanelContainerVisibility(false);
    }

    @Override
    protected void pullData() {
        // With a custom zip present, the result defaults to failure until the restore succeeds.
        if (!TextUtils.isEmpty(mDesignParams.customZipUrl) && !TextUtils.isEmpty(mDesignParams.customZipMd5)) {
            setResult(RESULT_FAILED);
        }
        mActivityPresenter.requestCustomData(mDesignParams);
    }

    @Override
    public void onBackPressed() {
        // While the material download overlay shows, back cancels the download and closes the page
        // instead of reaching any fragment.
        if (mDownLoadLoadingView != null && mDownLoadLoadingView.getVisibility() == View.VISIBLE) {
            DownloadManager.getInstance().cancel();
            finish();
            return;
        }
        // The order-data loading is the one shown by setRestoreLoadingVisible; back while it shows
        // closes the page.
        if (LoadingUtil.getCurrentType() == LoadingUtil.TYPE_ORDER_DATA &&
                LoadingUtil.isShowing((ViewGroup) getWindow().getDecorView())) {
            finish();
            return;
        }
        // The fragments are asked in this order: text, edit, custom; the first that consumes the
        // press stops the chain.
        if (mTextEditView.onBackPressed()) {
            return;
        }
        if (mEditView.onBackPressed()) {
            return;
        }
        if (mCustomView.onBackPressed()) {
            return;
        }
        if (TextUtils.equals("app", "sdk")) {
            MeiYin.logEvent("meiyin_sheji_back");
        } else {
            MeiYin.logEvent("mtdz_design_cancel", "商品ID", mDesignParams.goodsId);
        }
        // With the network error layout shown, back leaves directly with no save or dialog.
        if(isNetworkErrorLayoutVisible()){
            super.onBackPressed();
        }else if (!TextUtils.isEmpty(mDesignParams.customZipMd5) && !TextUtils.isEmpty(mDesignParams.customZipUrl)) {
            // A custom-zip design saves instead of asking; animateExit is cleared first so, in
            // re-edit mode, onSaveDesignDataComplete finishes without the exit animation.
            mDesignParams.animateExit = false;
            EventBus.getDefault().post(new SaveDesignEvent(true));
        } else {
            // Non-re-edit designs leave silently when the canvas has no items, and otherwise ask;
            // re-edit designs ask only when content changed or the page came from the effect view.
            int descRes;
            if (mDesignParams.designType != DESIGN_TYPE_REEDIT) {
                if (mCustomView.getItemCount() <= 0) {
                    super.onBackPressed();
                    return;
                } else {
                    descRes = R.string.meiyin_design_keep_dialog_has_material;
                }
            } else if (mCustomView.isContentChange() || mDesignParams.fromEffect) {
                descRes = R.string.meiyin_design_keep_dialog_on_content_change;
            } else {
                super.onBackPressed();
                return;
            }
            showKeepDialog(descRes);
        }
    }

    /**
     * Confirming discards the design by finishing; cancelling only dismisses the dialog and keeps
     * the page open.
     */
    private void showKeepDialog(@StringRes final int messageRes) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_prompt)
                .setMessage(messageRes)
                .setNegativeButton(R.string.meiyin_cancel, (dialog, which) -> {
                    if (TextUtils.equals("sdk", "app")) {
                        MeiYin.logEvent("meiyin_sheji_cancel");
                    }
                })
                .setPositiveButton(R.string.meiyin_ok, (dialog, which) -> {
                    if (TextUtils.equals("sdk", "app")) {
                        MeiYin.logEvent("meiyin_sheji_reset");
                    }
                    finish();
                }).create().show();
    }

    @Override
    public void setNetworkErrorVisible(boolean visible) {
        super.setNetworkErrorVisible(visible);
        if (mRootView != null) {
            mRootView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void setRestoreLoadingVisible(final boolean visible, final boolean isOk) {
        // Posted to the UI thread so the presenter may call this from any thread. Hiding with isOk
        // true sets RESULT_OK, replacing the RESULT_FAILED set in pullData.
        runOnUiThread(() -> {
            if (!visible && isOk) {
                setResult(RESULT_OK);
            }
            // A zero width means the root has not been laid out yet, so the loading change is
            // deferred with post until it has a size.
            if (mRootView.getWidth() == 0) {
                // While the loading view is shown, it gets a click handler that closes the page;
                // hiding passes no handler.
                mRootView.post(() -> LoadingUtil.setLoadingVisibility((ViewGroup) getWindow().getDecorView(), visible,
                        LoadingUtil.TYPE_ORDER_DATA, visible ? v -> finish() : null));
            } else {
                LoadingUtil.setLoadingVisibility((ViewGroup) getWindow().getDecorView(), visible,
                        LoadingUtil.TYPE_ORDER_DATA, visible ? v -> finish() : null);
            }
        });
    }

    @Override
    public void onRestoreOrderDataFailed(final boolean finishImmediately) {
        runOnUiThread(() -> {
            if (finishImmediately) {
                super.finish();
                overridePendingTransition(0, 0);
            } else {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                setNetworkErrorVisible(true);
                // The restore loading view is hidden so the network error layout underneath is
                // reachable.
                LoadingUtil.setLoadingVisibility((ViewGroup) getWindow().getDecorView(), false, null);
            }
        });
    }

    /**
     * The sticky event is removed as soon as it arrives, so a later design page does not pick up
     * old screenshots.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDesignEnterAnim(DesignEnterAnimEvent event) {
        EventBus.getDefault().removeStickyEvent(DesignEnterAnimEvent.class);
        mDragLayoutScreenShot = event.dragLayoutScreenShot;
        mTopBarScreenShot = event.topBarScreenShot;
    }

    /**
     * Screenshots from the enter event stay null until onDesignEnterAnim runs.
     */
    public Bitmap mDragLayoutScreenShot;
    public Bitmap mTopBarScreenShot;

    public Bitmap getDragLayoutScreenShot() {
        return mDragLayoutScreenShot;
    }

    public Bitmap getTopBarScreenShot() {
        return mTopBarScreenShot;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveDesignDataComplete(SaveDesignDataCompleteEvent event) {
        if (mDesignParams.designType == DESIGN_TYPE_REEDIT) {
            // 隐藏进度条
            setProgressBarVisible(false);
        }
        postDelayed(() -> mCustomPresenter.getView().setCompleteButtonEnable(true),
                event.result == CustomPresenter.SAVE_RESULT_SUCCESS ? 500 : 0);
        // Only a re-edit success builds a result; a success in other modes only re-enables the
        // button.
        if (event.result == CustomPresenter.SAVE_RESULT_SUCCESS) {
            if (mDesignParams.designType == DESIGN_TYPE_REEDIT) {
                postDelayed(() -> mCustomPresenter.getView().setCompleteButtonEnable(true), 500);
                final Intent resultIntent = new Intent();
                resultIntent.putExtra(OUT_EXTRA_SCALE_SKU, event.skuScale);
                resultIntent.putExtra(EXTRA_SIDE_POSITION, event.sidePosition);
                // Content counts as changed when the save reports a change, when the page came
                // from the effect view, or when a custom zip was restored.
                resultIntent.putExtra(OUT_EXTRA_IS_CONTENT_CHANGE, event.isContentChange
                        || mDesignParams.fromEffect || (!TextUtils.isEmpty(mDesignParams.customZipMd5) && !TextUtils.isEmpty(mDesignParams.customZipUrl)));
                resultIntent.putExtra(OUT_EXTRA_IS_ORDER_CANCEL, event.isCancel);
                if (mCustomPresenter.getCustomState() != null) {
                    resultIntent.putExtra(EXTRA_ITEM_STATES, mCustomPresenter.getCustomState().convertItemStateList());
                }
                if (mRootView != null) {
                    // The root turns transparent so the previous screen shows through while this
                    // one closes.
                    mRootView.setBackgroundColor(Color.TRANSPARENT);
                }
                // Without animation, the result travels only in the sticky event with no
                // screenshot, and the overridden finish closes the page.
                if (!mDesignParams.animateExit) {
                    EventBus.getDefault().postSticky(new DesignExitAnimEvent(resultIntent, null));
                    finish();
                } else {
                    // The same screenshot goes both into the sticky event and into the exit
                    // animation. super.finish with no transition runs when the animation ends,
                    // because the animation already covers the close.
                    final Bitmap screentShot = mCustomView.getDragLayoutScreenShot();
                    EventBus.getDefault().postSticky(new DesignExitAnimEvent(resultIntent, screentShot));
                    mCustomView.startExitAnim(screentShot, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            MeiYinDesignActivity.super.finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            mEditView.startTransitionAnim(false);
                        }
                    });
                }
            }
        } else if (event.result == CustomPresenter.SAVE_RESULT_ERROR_NETWORK) {
            // Each known error code shows its own toast; any other result code falls through to
            // the storage-space message.
            CustomToast.getInstance().show(R.string.meiyin_design_save_diy_failed);
        } else if (event.result == CustomPresenter.SAVE_RESULT_ERROR_EXTERNAL_PERMISSION_DENIED) {
            CustomToast.getInstance().show(R.string.meiyin_design_external_storage_permission_denied);
        } else {
            CustomToast.getInstance().show(R.string.meiyin_sd_space_insufficient);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only a real saved bundle is forwarded to the presenter.
        if (savedInstanceState != null) {
            mActivityPresenter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter saves its own state after the base class has saved the fragments and
        // views.
        mActivityPresenter.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The text editor sees every key event first and the activity handles it only when the
        // editor does not consume it.
        return mTextEditView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    public static final int ANIM_DURATION = 300;

    private DesignProgressBar mDownloadPb;
    private View mDownLoadLoadingView;

    @Override
    public void showDownloadLoading() {
        if (mDownLoadLoadingView != null && mDownLoadLoadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (mDownLoadLoadingView == null) {
            mDownLoadLoadingView = View.inflate(this, R.layout.meiyin_custom_download_progress_layout, null);
            mDownloadPb = (DesignProgressBar) mDownLoadLoadingView.findViewById(R.id.custom_downloading_pb);
        }
        mDownloadPb.setProgress(0);
        mDownLoadLoadingView.setVisibility(View.VISIBLE);
        if (mDownLoadLoadingView.getParent() == null) {
            mRootView.addView(mDownLoadLoadingView);
        }
        mCustomView.setChangeSideEnable(false);
        mCustomView.setCompleteButtonEnable(false);
    }

    @Override
    public void setDownloadProgress(final int progress) {
        if (mDownLoadLoadingView == null || mDownloadPb == null) {
            return;
        }
        if (progress >= 0) {
            mDownloadPb.setProgress(progress);
            boolean isFinish = false;
            if (progress == 100) {
                mDownLoadLoadingView.setVisibility(View.GONE);
                mRootView.removeView(mDownLoadLoadingView);
                isFinish = true;
            }
            mCustomView.setChangeSideEnable(isFinish);
            mCustomView.setCompleteButtonEnable(isFinish);
        } else {
            onRestoreOrderDataFailed(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchAlbum(LaunchAlbumEvent event) {
        requestStoragePermissionTo(() -> launchAlbumActivity(), () -> {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.meiyin_preview_lack_permission_title)
                    .setMessage(R.string.meiyin_preview_lack_permission_describe)
                    .setNegativeButton(R.string.meiyin_cancel, null)
                    .setPositiveButton(R.string.meiyin_preview_going_setting, (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    })
                    .setCancelable(false)
                    .create().show();
        });
    }

    private void launchAlbumActivity() {
        // The album gets the same scaled minimum size as checkMinimumPixel and keeps the current
        // fullscreen state.
        final int[] minPixel = mCustomPresenter.getMinimumPhotoSize();
        final boolean isFullscreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        MeiYinAlbumActivity.launch(this,
                minPixel[0] * mDesignParams.photoCheckPercent / 100,
                minPixel[1] * mDesignParams.photoCheckPercent / 100,
                isFullscreen, true, false,
                RequestCode.OPEN_ALBUM);
    }

    @Override
    public boolean isActive() {
        boolean isActive = !isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isActive &= !isDestroyed();
        }
        return isActive;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.meiyin_activity_close_exit);
    }


    @Override
    protected void onDestroy() {
        // mEditPresenter and mActivityPresenter are created before the re-edit early return in
        // onCreate, so only the custom and text presenters can be null here.
        if (mCustomPresenter != null) {
            mCustomPresenter.onDestroy();
            mCustomPresenter.unregisterEventBus();
        }
        if (mTextEditPresenter != null) {
            mTextEditPresenter.unregisterEventBus();
        }
        if (mCustomPresenter != null) {
            mCustomPresenter.unregisterEventBus();
        }
        mEditPresenter.unregisterEventBus();
        mEditPresenter.release();
        mActivityPresenter.unregisterEventBus();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An album result is applied only when it is OK with a non-empty path. The size warning
        // does not block it, and nothing happens when no material entry is currently selected.
        if (requestCode == RequestCode.OPEN_ALBUM && data != null) {
            final String path = MeiYinAlbumActivity.getImagePath(data);
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(path)) {
                checkMinimumPixel(path);
                final CustomBean.MaterialEntry entry = mEditPresenter.getCurrentMaterialEntry();
                if (entry != null) {
                    mCustomView.setPhoto(path, entry.type, entry.id, true);
                    mEditView.onSelectedPhoto(path, false);
                }
            }
        } else if (requestCode == RequestCode.MORE_MATERIAL && resultCode == RESULT_OK && data != null) {
            // A missing material ID reads as 0 and is ignored by the check below.
            final int materialId = data.getIntExtra(IN_EXTRA_ID_FROM_MORE_MATERIAL, 0);
            final String photoPath = data.getStringExtra(IN_EXTRA_PHOTO_FROM_MORE_MATERIAL);
            final String stickerPath = data.getStringExtra(IN_EXTRA_STICKER_PATH);
            // A returned photo replaces the current material's photo in both the custom and edit
            // views.
            if (!TextUtils.isEmpty(photoPath)) {
                checkMinimumPixel(photoPath);
                CustomBean.MaterialEntry entry = mEditPresenter.getCurrentMaterialEntry();
                if (entry != null) {
                    mCustomView.setPhoto(photoPath, entry.type, entry.id, true);
                    mEditView.setPhoto(photoPath, false);
                }
            }
            // A positive material ID is applied along with whether a photo also came back and the
            // optional sticker path.
            if (materialId > 0) {
                mEditView.applyDownloadMaterial(materialId, !TextUtils.isEmpty(photoPath), stickerPath);
            }
        }
    }

}
