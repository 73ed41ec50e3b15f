/*
 * Hosts a product design screen built from three fragments (canvas, edit panel, text panel), each
 * driven by its own presenter, plus an activity-level presenter that loads the launch parameters.
 * launch validates a DesignLaunchParams and starts this activity for a result; onCreate reads the
 * params back, reuses or adds the fragments, picks presenter constructors by columnCount (3, 4 or
 * any other value), links the presenters with attach and starts them. Loading progress arrives
 * through showLoading and updateProgress, which lock and unlock the canvas. Picked album images
 * return through onActivityResult, and save outcomes arrive as EventBus events that end in a
 * sticky DesignResultEvent.
 */
package com.renvozo.diy.app.design.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.design.custom.CustomDesignContract;
import com.renvozo.diy.app.design.custom.CustomDesignFragment;
import com.renvozo.diy.app.design.custom.CustomDesignPresenter;
import com.renvozo.diy.app.design.custom.event.CancelDesignEvent;
import com.renvozo.diy.app.design.custom.event.SaveDesignDataEvent;
import com.renvozo.diy.app.design.text.TextDesignContract;
import com.renvozo.diy.app.design.text.TextDesignFragment;
import com.renvozo.diy.app.design.text.TextDesignPresenter;
import com.renvozo.diy.app.design.edit.EditDesignContract;
import com.renvozo.diy.app.design.edit.EditDesignFragment;
import com.renvozo.diy.app.design.edit.EditDesignPresenter;
import com.renvozo.diy.app.design.edit.model.CustomState;
import com.renvozo.diy.app.design.edit.widget.CombinationProgressBar;
import com.renvozo.diy.app.design.activity.event.LaunchAlbumEvent;
import com.renvozo.diy.app.detail.event.DesignResultEvent;
import com.renvozo.diy.app.detail.event.EnterAnimEvent;
import com.renvozo.diy.bean.CustomBean;
import com.renvozo.diy.bean.GoodsBean;
import com.renvozo.diy.util.AnimationUtils2;
import com.renvozo.diy.util.BitmapUtils;
import com.renvozo.diy.util.Logger;
import com.renvozo.diy.network.request.NetworkRequestManager;
import com.renvozo.diy.widget.toast.ToastHelper;
import com.renvozo.diy.widget.drag.DragViewState;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeiYinDesignActivity extends MeiYinBaseActivity implements DesignActivityContract.DesignView {
    /**
     * Resolved once, when the class is first initialized, from the shared context MeituDiy
     * supplies, so that context must be available before anything touches this class.
     */
    public static int topBarHeight = MeituDiy.getContext().getResources().getDimensionPixelSize(R.dimen.meiyin_top_bar_height);

    /**
     * Created in onCreate before the mode-3 early return, so onDestroy and onRestoreInstanceState
     * can use it without a null check.
     */
    DesignActivityContract.DesignActivityPresenter activityPresenter;

    /**
     * Held through their contract interfaces; onCreate fills them with the fragments the
     * FragmentManager already has, or with new ones.
     */
    CustomDesignContract.CustomDesignView customFragment;
    EditDesignContract.EditDesignView editFragment;
    TextDesignContract.TextDesignView textFragment;

    /**
     * Created in onCreate; in mode 3 the custom and text presenters stay null if onCreate finishes
     * early, which is why onDestroy checks them.
     */
    CustomDesignContract.CustomDesignPresenterBase customPresenter;
    EditDesignContract.EditDesignPresenterBase editPresenter;
    TextDesignContract.TextDesignPresenterBase textPresenter;

    /**
     * Inflated lazily by the first showLoading call and reused afterwards; progressBar is the bar
     * inside it.
     */
    private View loadingView;
    private CombinationProgressBar progressBar;

    /**
     * Read from the intent extra in onCreate and dereferenced almost everywhere after that;
     * onBackPressed also sets its showGrid flag to false in the share case.
     */
    private DesignLaunchParams launchParams;

    /**
     * Filled by onDesignEnterAnim from a sticky EnterAnimEvent; null until that event arrives.
     */
    public Bitmap enterStartBitmap;
    public Bitmap enterEndBitmap;

    {
        // Runs for every instance before onCreate, setting base-activity flags; the @Subscribe
        // handlers below receive events only while this activity is registered with EventBus.
        eventBusEnabled = eventBusRegistered = true;
    }

    /**
     * Checks the params in order and, on the first missing item, only logs and returns without
     * starting anything; for example an empty designId logs the goodsId message, and columnCount 4
     * also requires webSku.
     */
    public static void launch(final MeiYinBaseActivity context, DesignLaunchParams params) {
        if (params == null) {
            Logger.e("MeiYinDesignActivity", "缺少参数：DesignLaunchParams == null");

        } else if (TextUtils.isEmpty(params.designId)) {
            Logger.e("MeiYinDesignActivity", "缺少参数：goodsId");

        } else if (params.skuModels == null || params.skuModels.isEmpty()) {
            Logger.e("MeiYinDesignActivity", "缺少参数：skuModels == null 或skuModels.size() == 0");

        } else if (params.columnCount == 4 && params.webSku == null) {
            Logger.e("MeiYinDesignActivity", "缺少参数：webSkuBean");

        } else {
            // The params travel as a Parcelable under "design_param", the key onCreate reads them
            // back from.
            final Intent intent = new Intent(context, MeiYinDesignActivity.class);
            intent.putExtra("design_param", params);

            // Mode 3 opens with no transition animation; other modes start with the default
            // transition.
            if (params.columnCount == 3) {
                // Template path: a white full-screen cover is added to the caller's content, the
                // activity starts 250 ms later, and the cover is removed another 250 ms after
                // that; each delayed step gives up if the caller is finishing or has lost its
                // content view.
                if (params.useTemplate && context.contentView != null) {
                    final View view = new View(context);
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.meiyin_white));
                    context.contentView.addView(view);

                    context.postDelayedRunnable(() -> {
                        if (context.isFinishing() || context.contentView == null) {
                            return;
                        }

                        // Request code 1010 is what the caller receives the design result under.
                        context.startActivityForResult(intent, 1010);
                        context.overridePendingTransition(0, 0);

                        context.postDelayedRunnable(() -> {
                            if (context.isFinishing() || context.contentView == null) {
                                return;
                            }
                            context.contentView.removeView(view);
                        }, 250);
                    }, 250);

                } else {
                    context.startActivityForResult(intent, 1010);
                    context.overridePendingTransition(0, 0);
                }

            } else {
                context.startActivityForResult(intent, 1010);
            }

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the extra is present, which launch guarantees by starting the activity only
        // after validation.
        launchParams = getIntent().getParcelableExtra("design_param");

        // The transparent theme is applied before setContentView so the inflated layout uses it.
        if (launchParams.columnCount == 3) {
            setTheme(R.style.MeiYin_Design_Transparent);
        }

        setContentView(R.layout.meiyin_custom_activity);
        MeituDiy.ensureInitialized();

        String title = null;
        // The reedit title is shown unless this is mode 3 with at least two image paths; for
        // example mode 3 with two paths passes a null title.
        if (launchParams.columnCount != 3 || launchParams.imagePaths == null || launchParams.imagePaths.size() < 2) {
            title = getString(R.string.meiyin_design_reedit_title);
        }
        setupToolbarTitle(R.id.meiyin_custom_goods_top_bar, title);

        // Looking fragments up by container id reuses the ones restored after recreation, so new
        // instances are added only on first creation and are never stacked twice in a container.
        CustomDesignFragment customFragment = (CustomDesignFragment)
                getSupportFragmentManager().findFragmentById(R.id.meiyin_custom_container_custom);
        if (customFragment == null) {
            customFragment = CustomDesignFragment.newInstance(launchParams);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.meiyin_custom_container_custom, customFragment).commit();
        }
        this.customFragment = customFragment;

        EditDesignFragment editFragment = (EditDesignFragment)
                getSupportFragmentManager().findFragmentById(R.id.meiyin_custom_container_edit);
        if (editFragment == null) {
            editFragment = EditDesignFragment.newInstance(launchParams);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.meiyin_custom_container_edit, editFragment).commit();
        }
        this.editFragment = editFragment;

        TextDesignFragment textFragment = (TextDesignFragment)
                getSupportFragmentManager().findFragmentById(R.id.meiyin_custom_container_text);
        if (textFragment == null) {
            textFragment = new TextDesignFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.meiyin_custom_container_text, textFragment).commit();
        }
        this.textFragment = textFragment;

        activityPresenter = new DesignActivityPresenterImpl(this);
        editPresenter = new EditDesignPresenter(this.editFragment, launchParams.designId);

        //不同的模式使用不同的presenter
        if (launchParams.columnCount == 3) {
            // One side per image path, or 1 when there are none; the sku list must match that
            // count exactly, so 2 paths with 1 sku closes the activity at once.
            final int sideCount = launchParams.imagePaths != null && launchParams.imagePaths.size() > 0 ? launchParams.imagePaths.size() : 1;
            final ArrayList<GoodsBean.SkuModel> skuModels = launchParams.skuModels;
            if (skuModels == null || skuModels.size() == 0 || skuModels.size() != sideCount) {
                finish();
                return;
            }

            // maxCount serves as the index of the selected side, both into skuModels and into the
            // custom state.
            final GoodsBean.SkuModel selectedSku = skuModels.get(launchParams.maxCount);
            // Saved drag states rebuild the per-side state when provided; otherwise an empty state
            // is created for sideCount sides.
            final CustomState customState = launchParams.dragItemStates != null && launchParams.dragItemStates.length > 0
                    ? new CustomState(launchParams.dragItemStates) : new CustomState(sideCount);
            final List<DragViewState> selectedState = customState.getItemStateForPosition(launchParams.maxCount);

            // The edit presenter receives the selected side's drag states only when the state
            // holds any for that index.
            if (selectedState != null) {
                editPresenter.setDragStates(selectedState);
            }

            final String textRgb = selectedSku.textRgb;
            customPresenter = new CustomDesignPresenter(this.customFragment, launchParams.columnCount,
                    launchParams.designId, launchParams.imagePath, skuModels, customState,
                    launchParams.maxCount, sideCount, launchParams.config);
            textPresenter = new TextDesignPresenter(this.textFragment, textRgb, launchParams.config);

            // In mode 3 the pixel-size warning runs only for auto-saved designs on side 0.
            if (launchParams.autoSave && launchParams.maxCount == 0) {
                checkPixelSize(launchParams.imagePath);
            }
        } else if (launchParams.columnCount == 4) {
            customPresenter = new CustomDesignPresenter(this.customFragment, launchParams.columnCount,
                    launchParams.imagePath, launchParams.skuModels, launchParams.config);
            textPresenter = new TextDesignPresenter(this.textFragment, launchParams.skuModels.get(0).textRgb, launchParams.config);
            checkPixelSize(launchParams.imagePath);

        } else {
            customPresenter = new CustomDesignPresenter(this.customFragment, launchParams.columnCount,
                    launchParams.imagePath, null, launchParams.config);
            textPresenter = new TextDesignPresenter(this.textFragment);
            checkPixelSize(launchParams.imagePath);
        }

        // All links are made before any start call, so each presenter can reach its peers once
        // started: text to custom and edit, custom to edit, text and activity, activity to edit
        // and custom, edit to activity and custom.
        textPresenter.attach(customPresenter).attach(editPresenter);
        customPresenter.attach(editPresenter).attach(textPresenter).attach(activityPresenter);
        activityPresenter.attach(editPresenter).attach(customPresenter);
        editPresenter.attach(activityPresenter).attach(customPresenter);

        editPresenter.start();
        textPresenter.start();
        customPresenter.start();
        activityPresenter.start();

        // Hands the params to the activity presenter only after every presenter has started.
        reloadData();
    }

    @Override
    public boolean isActive() {
        // isDestroyed exists only from API 17, so older devices are judged by isFinishing alone.
        boolean active = !isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return active & !isDestroyed();
        }
        return active;
    }

    @Override
    public void showLoading() {
        // Returns while the overlay is already showing, so a repeat call does not reset the bar to
        // 0.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (loadingView == null) {
            loadingView = View.inflate(this, R.layout.download_progress_layout, null);
            progressBar = (CombinationProgressBar) loadingView.findViewById(R.id.custom_downloading_pb);
        }
        progressBar.setProgress(0);
        loadingView.setVisibility(View.VISIBLE);
        // Added only when it has no parent, which keeps a reused overlay from being attached
        // twice.
        if (loadingView.getParent() == null) {
            contentView.addView(loadingView);
        }

        // Canvas touch and the panel stay disabled until updateProgress reports 100.
        customFragment.setInteractive(false);
        customFragment.setPanelEnabled(false);
    }

    @Override
    public void updateProgress(int progress) {
        if (loadingView == null || progressBar == null) {
            return;
        }

        // A negative value means loading failed and leads to finishDesign(false); 100 hides the
        // overlay and re-enables the canvas; 0 to 99 keep it locked.
        if (progress >= 0) {
            progressBar.setProgress(progress);
            if (progress == 100) {
                loadingView.setVisibility(View.GONE);
                ((ViewGroup) getWindow().getDecorView()).removeView(loadingView);
                customFragment.setInteractive(true);
                customFragment.setPanelEnabled(true);
            } else {
                customFragment.setInteractive(false);
                customFragment.setPanelEnabled(false);
            }
        } else {
            finishDesign(false);
        }
    }

    @Override
    public void finishDesign(boolean hasContent) {
        // Posted to the UI thread so presenters may call it from any thread; without content the
        // screen stays open with a toast, the network error view and the panel animated out.
        runOnUiThread(() -> {
            if (hasContent) {
                super.finish();
                // Calls the base finish directly, skipping this class's finish override and its
                // close animation, so the screen closes with no transition.
                MeiYinDesignActivity.super.overridePendingTransition(0, 0);
            } else {
                ToastHelper.getInstance().show(R.string.meiyin_error_network_toast);
                showNetworkError(true);
                AnimationUtils2.animatePanel((ViewGroup) getWindow().getDecorView(), false, null);
            }
        });
    }

    /**
     * 播放退出页面动画
     *
     * @param toProduct 是否是成功退出，为true时动画结束后关闭页面
     */
    @Override
    public void playExitAnimation(boolean toProduct, boolean finish) {
        runOnUiThread(() -> {
            // RESULT_OK is set only when leaving without going to the product and finish is true;
            // the toProduct path sets no result here.
            if (!toProduct && finish) {
                setResult(RESULT_OK);
            }

            // Both branches pass the same arguments to animatePanel; posting to the view only
            // delays the call until a later pass of the UI message queue.
            if (contentView.getWidth() == 0) { //未执行onGlobalLayout
                contentView.post(() -> AnimationUtils2.animatePanel((ViewGroup) getWindow().getDecorView(),
                        toProduct, 1, toProduct ? view -> {
                            finish();
                        } : null));
            } else {
                AnimationUtils2.animatePanel((ViewGroup) getWindow().getDecorView(),
                        toProduct, 1, toProduct ? view -> {
                            finish();
                        } : null);
            }
        });
    }

    @Override
    public void showNetworkError(boolean show) {
        super.showNetworkError(show);
        if (contentView != null) {
            // 0xFFFFFFFF is opaque white; onSaveDesignDataComplete later sets the background to 0,
            // fully transparent, before leaving.
            contentView.setBackgroundColor(0xFFFFFFFF);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every close routed through this override uses the close-exit animation; paths that call
        // super.finish directly do not.
        overridePendingTransition(0, R.anim.meiyin_activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        // Any pending save is cancelled before the presenters are destroyed.
        if (customPresenter != null) {
            customPresenter.cancelSave();
        }
        if (textPresenter != null) {
            textPresenter.destroy();
        }
        if (customPresenter != null) {
            customPresenter.destroy();
        }

        // Edit and activity presenters are always assigned in onCreate before its only early
        // return, so they need no null check.
        editPresenter.destroy();
        editPresenter.releaseEditor();
        activityPresenter.destroy();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate in the lifecycle, so activityPresenter already exists here.
            activityPresenter.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        activityPresenter.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code openAlbum uses; the chosen path is checked for size and then
        // applied according to the selected material's type.
        if (requestCode == 1000 && data != null) {
            final String path = MeiYinAlbumActivity.getResultPath(data);
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(path)) {
                checkPixelSize(path);

                CustomBean.MaterialEntry material = editPresenter.getSelectedMaterial();
                // With no selected material the size warning has already run but nothing is
                // applied.
                if (material == null) return;
                customFragment.applyMaterial(path, material.type, material.id, true);

                // Combination materials refresh the combination view, template materials open
                // template editing, and every other type loads the image into the edit panel.
                if ("combination".equals(material.type)) {
                    editFragment.clearSelection();
                    editFragment.refreshCombination();
                } else if (!"template".equals(material.type)) {
                    editFragment.applyImage(path, false);
                } else {
                    editFragment.showTemplateEdit();
                }
            }
        }
        else if (editFragment.isCropping()) {
            customFragment.selectMaterial(0, "art", true);
            editFragment.setEditDirty(true);
        }
    }

    /**
     * Only warns with a toast and never blocks the image.
     */
    private void checkPixelSize(String path) {
        if (TextUtils.isEmpty(path)) return;

        int[] size = customPresenter.getPreviewSize();
        // The minimum is the preview size scaled by quality as a percentage, in integer math; a
        // 1000x800 preview at quality 50 requires at least 500x400.
        boolean checkMinResult = BitmapUtils.checkMinSize(path, size[0] * launchParams.quality / 100, size[1] * launchParams.quality / 100);
        if (!checkMinResult) {
            ToastHelper.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
        }
    }

    @Override
    public void onBackPressed() {
        // While loading, back cancels network requests and closes the screen.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            NetworkRequestManager.getInstance().cancel();
            finish();

        } else if (AnimationUtils2.getState() == 1
                && AnimationUtils2.isShowing((ViewGroup) getWindow().getDecorView())) {
            finish();

        } else if (textFragment.isTextEditing()) {
            return;

        } else if (editFragment.isEditDirty()) {
            return;

        } else if (customFragment.isBusy()) {
            return;

        } else {
            // From here the cancel is logged and one exit path is chosen: the default back if the
            // error view is up, a cancel event in the share case, or a keep dialog when there is
            // content to lose.
            MeituDiy.logEvent("mtdz_design_cancel", "商品ID", launchParams.designId);

            if (isNetworkErrorShown()) {
                super.onBackPressed();

            } else if (!TextUtils.isEmpty(launchParams.shareTitle) && !TextUtils.isEmpty(launchParams.shareUrl)) {
                // With showGrid false, the following save completion posts its result without the
                // capture animation and closes directly.
                launchParams.showGrid = false;
                EventBus.getDefault().post(new CancelDesignEvent(true));

            } else if (launchParams.columnCount == 3) {
                // In mode 3 the dialog appears when content changed or a template is in use; other
                // modes ask only when the canvas holds at least one material.
                if (customFragment.isContentChanged() || launchParams.useTemplate) {
                    showKeepDialog(R.string.meiyin_design_keep_dialog_on_content_change);
                } else {
                    super.onBackPressed();
                }
            } else {
                if (customFragment.getMaterialCount() > 0) {
                    showKeepDialog(R.string.meiyin_design_keep_dialog_has_material);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only the first show.
        MeituDiy.logEvent("mtdz_design_show", "商品ID", launchParams.designId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The text panel is hidden whenever the screen pauses.
        textFragment.setTextPanelVisible(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The text fragment sees keys first; a key it consumes, including back, never reaches
        // default dispatch or onBackPressed.
        if (textFragment.handleKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected String getPageName() {
        return "design";
    }

    @Override
    protected void reloadData() {
        // With both share fields set, result code 2 is preset; later setResult calls such as
        // RESULT_OK in playExitAnimation replace it.
        if (!TextUtils.isEmpty(launchParams.shareUrl) && !TextUtils.isEmpty(launchParams.shareTitle)) {
            setResult(2);
        }
        activityPresenter.loadParams(launchParams);
    }

    /**
     * Cancel only dismisses; OK goes through this class's finish and its close animation.
     */
    private void showKeepDialog(@StringRes int message) {
        new AlertDialog.Builder(MeiYinDesignActivity.this)
                .setTitle(R.string.meiyin_prompt)
                .setMessage(message)
                .setNegativeButton(R.string.meiyin_cancel, null)
                .setPositiveButton(R.string.meiyin_ok, (dialog, which) -> {
                    MeiYinDesignActivity.this.finish();
                })
                .create()
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchAlbum(LaunchAlbumEvent event) {
        // Granted permission opens the album; denial shows a non-cancelable dialog whose positive
        // button opens this app's system settings page in a new task.
        requestStoragePermission(this::openAlbum, () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.meiyin_preview_lack_permission_title)
                    .setMessage(R.string.meiyin_preview_lack_permission_describe)
                    .setNegativeButton(R.string.meiyin_cancel, null)
                    .setPositiveButton(R.string.meiyin_preview_going_setting,
                            (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            });
            builder.setCancelable(false);
            builder.create().show();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveDesignDataComplete(SaveDesignDataEvent event) {
        // Panel re-enabling waits 500 ms after a successful save and happens at once otherwise.
        if (launchParams.columnCount == 3) {
            showProgress(false);
        }

        postDelayedRunnable(() -> customPresenter.getView().setPanelEnabled(true),
                event.status == 1 ? 500 : 0);

        // Status 1 is success, -1 a failed save, -3 denied storage permission, and any other value
        // insufficient space; only mode 3 builds and returns a result on success.
        if (event.status == 1) {
            if (launchParams.columnCount == 3) {
                postDelayedRunnable(() -> customPresenter.getView().setPanelEnabled(true), 500);

                final Intent intent = new Intent();
                intent.putExtra("scale_sku", event.scaleSku);
                intent.putExtra("side_position", event.sidePosition);
                // Content counts as changed if the save reported a change, a template was used, or
                // both share fields are set.
                intent.putExtra("is_content_change",
                        event.contentChanged || launchParams.useTemplate
                                || (
                                !TextUtils.isEmpty(launchParams.shareTitle)
                                        && !TextUtils.isEmpty(launchParams.shareUrl)
                        )
                );
                intent.putExtra("is_order_cancel", event.orderCancelled);

                if (customPresenter.getCustomState() != null) {
                    intent.putExtra("item_states", customPresenter.getCustomState().convertItemStateList());
                }
                if (contentView != null) {
                    contentView.setBackgroundColor(0);
                }

                // Without the grid the result is posted and the screen closes with the close
                // animation; with it the canvas bitmap is captured, posted with the result, and
                // the canvas animates into it before closing with no transition.
                if (!launchParams.showGrid) {
                    // Posted sticky so a subscriber that registers after this screen closes still
                    // receives it.
                    EventBus.getDefault().postSticky(new DesignResultEvent(intent, null));
                    finish();

                } else {
                    Bitmap bitmap = customFragment.captureBitmap();
                    EventBus.getDefault().postSticky(new DesignResultEvent(intent, bitmap));
                    customFragment.animateToBitmap(bitmap, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The edit panel is hidden as soon as the transition starts so it does
                            // not show over the animated bitmap.
                            editFragment.setEditVisible(false);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            MeiYinDesignActivity.super.finish();
                            MeiYinDesignActivity.this.overridePendingTransition(0, 0);
                        }
                    });
                }
            }

        } else if (event.status == -1) {
            ToastHelper.getInstance().show(R.string.meiyin_design_save_diy_failed);

        } else if (event.status == -3) {
            ToastHelper.getInstance().show(R.string.meiyin_design_external_storage_permission_denied);

        } else {
            ToastHelper.getInstance().show(R.string.meiyin_sd_space_insufficient);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDesignEnterAnim(EnterAnimEvent event) {
        // The sticky event is removed once consumed, so a later instance of this screen does not
        // receive the same bitmaps again.
        EventBus.getDefault().removeStickyEvent(EnterAnimEvent.class);
        enterStartBitmap = event.startBitmap;
        enterEndBitmap = event.endBitmap;
    }

    private void openAlbum() {
        final int[] size = customPresenter.getPreviewSize();
        // The album mirrors this window's fullscreen flag.
        final boolean fullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;

        // Asks the album for the same scaled minimum size checkPixelSize uses; request code 1000
        // routes the pick back to onActivityResult.
        MeiYinAlbumActivity.startWithSize(this,
                size[0] * launchParams.quality / 100, size[1] * launchParams.quality / 100,
                fullScreen, true, false, 1000);
    }

    /**
     * Returns the bitmaps from the enter event, or null if none has arrived.
     */
    public Bitmap getEnterStartBitmap() {
        return enterStartBitmap;
    }

    public Bitmap getEnterEndBitmap() {
        return enterEndBitmap;
    }
}
