/*
 * Hosts the product design screen, which is a custom canvas, an edit panel and a text panel, each
 * a fragment driven by its own presenter. launch validates a DesignLaunchParams and starts the
 * activity for result code 103. onCreate then picks how to build the presenters from designMode
 * (3, 4 or any other value), links them to one another and to a DesignActivityBridge, and starts
 * them. Photo picks go through the album screen with request code 102 and come back through
 * onActivityResult. Save results and the enter-animation bitmaps arrive as EventBus events. On a
 * successful save in mode 3, a sticky DesignResultEvent is posted and the screen closes, with or
 * without an exit animation.
 */
package com.renvozo.diy.app.design.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import com.renvozo.diy.app.design.ui.activity.event.LaunchAlbumEvent;
import com.renvozo.diy.app.design.ui.custom.CustomContract;
import com.renvozo.diy.app.design.ui.custom.CustomFragment;
import com.renvozo.diy.app.design.ui.custom.CustomPresenter;
import com.renvozo.diy.app.design.ui.custom.event.SaveDesignEvent;
import com.renvozo.diy.app.design.ui.edit.EditContract;
import com.renvozo.diy.app.design.ui.edit.EditFragment;
import com.renvozo.diy.app.design.ui.edit.EditPresenter;
import com.renvozo.diy.app.design.ui.edit.model.CustomState;
import com.renvozo.diy.app.design.ui.text.TextContract;
import com.renvozo.diy.app.design.ui.text.TextFragment;
import com.renvozo.diy.app.design.ui.text.TextPresenter;
import com.renvozo.diy.app.detail.event.DesignEnterEvent;
import com.renvozo.diy.app.detail.event.DesignResultEvent;
import com.renvozo.diy.bean.CustomBean;
import com.renvozo.diy.bean.GoodsBean;
import com.renvozo.diy.util.AppLog;
import com.renvozo.diy.util.BitmapUtil;
import com.renvozo.diy.widget.drag.DragLayout;
import com.renvozo.diy.widget.drag.DragViewState;
import com.renvozo.diy.widget.toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeiYinDesignActivity extends MeiYinBaseActivity implements DesignContract.DesignView {
    private DesignLaunchParams launchParams;
    /**
     * Bridge built in onCreate; it also holds the saved instance state, so onSaveInstanceState and
     * onRestoreInstanceState depend on onCreate having run first.
     */
    DesignContract.DesignEventBridge designController;

    EditContract.View editFragment;
    TextContract.View textFragment;
    CustomContract.View customFragment;

    EditContract.Presenter editPresenter;
    CustomContract.Presenter customPresenter;
    TextContract.Presenter textPresenter;

    /**
     * Evaluated once when the class loads, from the application context returned by
     * MeituDiy.getContext(), so that context must exist before this class is first touched.
     */
    public static int topBarHeight =
            MeituDiy.getContext().getResources().getDimensionPixelSize(R.dimen.meiyin_top_bar_height);

    /**
     * The base-class flags are set in the constructor so they are in place before the base
     * onCreate runs.
     */
    public MeiYinDesignActivity() {
        registerEventBus = true;
        immersive = true;
    }

    /**
     * Logs and returns without starting anything if params is null, goodsId is empty, skuModels is
     * null or empty, or designMode is 4 with no webSku. Callers get no other signal of failure.
     */
    public static void launch(MeiYinBaseActivity activity, DesignLaunchParams params) {
        if (params == null) {
            AppLog.e("MeiYinDesignActivity", "缺少参数：DesignLaunchParams == null");
            return;
        } else if (TextUtils.isEmpty(params.goodsId)) {
            AppLog.e("MeiYinDesignActivity", "缺少参数：goodsId");
            return;
        } else if (params.skuModels == null || params.skuModels.isEmpty()) {
            AppLog.e("MeiYinDesignActivity", "缺少参数：skuModels == null 或skuModels.size() == 0");
            return;
        } else if (params.designMode == 4 && params.webSku == null) {
            AppLog.e("MeiYinDesignActivity", "缺少参数：webSkuBean");
            return;
        }
        final Intent intent = new Intent(activity, MeiYinDesignActivity.class);
        intent.putExtra("design_param", params);
        // Mode 3 opens with no transition animation. If the content already changed and the caller
        // has a root view, a white overlay covers the caller first. The activity starts 250 ms
        // later and the overlay is removed another 250 ms after that, about 500 ms in total. Each
        // delayed step first checks that the caller is not finishing and still has its root view.
        if (params.designMode == 3) {
            if (!params.contentChanged || activity.rootView == null) {
                activity.startActivityForResult(intent, 103);
                activity.overridePendingTransition(0, 0);
            } else {
                // 先盖一层白色视图，延迟启动页面后再移除
                final View view = new View(activity);
                final ViewGroup.LayoutParams params1 =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(params1);
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.meiyin_white));
                activity.rootView.addView(view);
                activity.runDelayed(() -> {
                    if (activity.isFinishing() || activity.rootView == null) {
                        return;
                    }
                    activity.startActivityForResult(intent, 103);
                    activity.overridePendingTransition(0, 0);
                    activity.runDelayed(() -> {
                        if (activity.isFinishing() || activity.rootView == null) {
                            return;
                        }
                        activity.rootView.removeView(view);
                    }, 250);
                }, 250);
            }
        } else {
            activity.startActivityForResult(intent, 103);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extra that launch stores under the same "design_param" key.
        launchParams = getIntent().getParcelableExtra("design_param");
        // The theme must be set before setContentView so the layout inflates with the transparent
        // theme in mode 3.
        if (launchParams.designMode == 3) {
            setTheme(R.style.MeiYin_Design_Transparent);
        }
        setContentView(R.layout.meiyin_custom_activity);
        MeituDiy.prepare();
        // The title is null only in mode 3 with at least two image paths; every other case shows
        // the re-edit title.
        String title = (launchParams.designMode == 3
                && launchParams.imagePaths != null &&
                launchParams.imagePaths.size() >= 2) ? null : getString(R.string
                .meiyin_design_reedit_title);
        initTopBar(R.id.meiyin_custom_goods_top_bar, title);
        // After the activity is recreated the fragment manager already holds the restored
        // fragments, so each one is looked up before a new one is added; otherwise duplicates
        // would stack in the same container. The edit and text fragments below follow the same
        // pattern.
        CustomFragment customFragment =
                (CustomFragment) getSupportFragmentManager().findFragmentById(R.id.meiyin_custom_container_custom);
        if (customFragment == null) {
            customFragment = CustomFragment.newInstance(launchParams);
            getSupportFragmentManager().beginTransaction().add(R.id.meiyin_custom_container_custom, customFragment)
                    .commit();
        }
        this.customFragment = customFragment;
        EditFragment editFragment =
                (EditFragment) getSupportFragmentManager().findFragmentById(R.id.meiyin_custom_container_edit);
        if (editFragment == null) {
            editFragment = EditFragment.newInstance(launchParams);
            getSupportFragmentManager().beginTransaction().add(R.id.meiyin_custom_container_edit, editFragment)
                    .commit();
        }
        this.editFragment = editFragment;

        TextFragment textFragment =
                (TextFragment) getSupportFragmentManager().findFragmentById(R.id.meiyin_custom_container_text);
        if (textFragment == null) {
            textFragment = new TextFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.meiyin_custom_container_text, textFragment)
                    .commit();
        }
        this.textFragment = textFragment;

        designController = new DesignActivityBridge(this);
        // Created before the mode-3 check that can finish early, so onDestroy can call
        // editPresenter without a null check while the other two presenters need one.
        editPresenter = new EditPresenter(this.editFragment, launchParams.goodsId);

        if (launchParams.designMode == 3) {
            // screenSize is the number of image paths, or 1 when there are none. For example, 2
            // paths with 2 SKU models gives a screenSize of 2, while 2 paths with 3 models
            // finishes the activity here.
            int screenSize = 1;
            if (launchParams.imagePaths != null && launchParams.imagePaths.size() > 0) {
                screenSize = launchParams.imagePaths.size();
            }
            ArrayList<GoodsBean.SkuModel> skuModels = launchParams.skuModels;
            if (skuModels == null || skuModels.size() == 0 || skuModels.size() != screenSize) {
                finish();
                return;
            }
            GoodsBean.SkuModel model = skuModels.get(launchParams.skuPosition);

            CustomState baseState;
            // Starts with an empty CustomState sized to screenSize, or restores one from the
            // passed item states when there are any.
            if (launchParams.itemStates == null || launchParams.itemStates.length <= 0) {
                baseState = new CustomState(screenSize);
            } else {
                baseState = new CustomState(launchParams.itemStates);
            }
            List<DragViewState> states = baseState.getItemStateForPosition(launchParams.skuPosition);
            // When the first side has no saved states but an image and a template are given, one
            // Template state is built from the template. For example, parent id 12 and material id
            // 34 give the customElementData "0|12|34".
            if (states == null && launchParams.skuPosition == 0 && !TextUtils.isEmpty(launchParams.imagePath) && launchParams.templateInfo != null) {
                states = new ArrayList<>();
                DragViewState itemState = new DragViewState();
                itemState.category = DragLayout.Category.Template;
                itemState.materialId = launchParams.templateInfo.materialId;
                itemState.customElementData = "0|" +
                        launchParams.templateInfo.materialParentId + "|" + launchParams.templateInfo.materialId;
                states.add(itemState);
            }
            if (states != null) {
                editPresenter.setItemStates(states);
            }
            String type = model.type;
            customPresenter = new CustomPresenter(customFragment, launchParams.designMode, launchParams.goodsId,
                    launchParams.imagePath, skuModels, baseState, launchParams.skuPosition, screenSize,
                    launchParams.config);
            textPresenter = new TextPresenter(textFragment, type, launchParams.config);

            // Mode 3 auto-fills only on the first side; loadImage only checks the pixel size of
            // the photo.
            if (launchParams.autoFill && launchParams.skuPosition == 0) {
                loadImage(launchParams.imagePath);
            }
        } else if (launchParams.designMode == 4) {
            customPresenter =
                    new CustomPresenter(customFragment, launchParams.designMode, launchParams.imagePath,
                            launchParams.skuModels, launchParams.config);
            textPresenter = new TextPresenter(textFragment, launchParams.skuModels.get(0).type, launchParams.config);
            loadImage(launchParams.imagePath);
        } else {
            // Any other mode passes no SKU list and uses the default TextPresenter.
            customPresenter =
                    new CustomPresenter(customFragment, launchParams.designMode, launchParams.imagePath, null,
                            launchParams.config);
            textPresenter = new TextPresenter(textFragment);
            loadImage(launchParams.imagePath);
        }

        // All cross-links between the presenters and the bridge are set before any start call, so
        // each presenter already holds its peers when it starts.
        textPresenter.setCustomPresenter(customPresenter).setEditPresenter(editPresenter);
        customPresenter.setEditPresenter(editPresenter).setTextPresenter(textPresenter).setDesignBridge(designController);
        designController.setEditPresenter(editPresenter).setCustomPresenter(customPresenter);
        editPresenter.setDesignBridge(designController).setCustomPresenter(customPresenter);
        editPresenter.start();
        textPresenter.start();
        customPresenter.start();
        // Hands the bridge the SKU id and name at skuPosition, which must therefore index into
        // skuModels.
        refreshDesign();
    }

    @Override
    public boolean isAlive() {
        // isDestroyed exists only from API 17, so older devices judge liveness by isFinishing
        // alone.
        boolean alive = !isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alive &= !isDestroyed();
        }
        return alive;
    }

    @Override
    public void resetBackground(boolean checked) {
        super.resetBackground(checked);
        // The root is forced to white; the save flow sets it to transparent before the exit
        // animation.
        if (rootView != null) {
            rootView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish plays the close-exit animation, except the exit-animation path in
        // onSaveDesignDataComplete, which calls super.finish directly.
        overridePendingTransition(0, R.anim.meiyin_activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        // customPresenter and textPresenter are still null if onCreate finished early on a mode-3
        // SKU count mismatch.
        if (customPresenter != null) {
            customPresenter.release();
            customPresenter.destroy();
        }
        if (textPresenter != null) {
            textPresenter.destroy();
        }
        editPresenter.destroy();
        editPresenter.release();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Runs after onCreate, so designController already exists.
            designController.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        designController.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A valid album path is first checked for size, which only shows a toast if the photo is
        // too small. It is then added to the canvas using the type and id of the entry selected in
        // the edit panel. After that the edit panel resets its selection for "combination",
        // applies the template for "template" and adds the image for any other type.
        if (requestCode == 102 && data != null) {
            String path = MeiYinAlbumActivity.getResultPath(data);
            if (resultCode == RESULT_OK && !TextUtils.isEmpty(path)) {
                loadImage(path);
                CustomBean.MaterialEntry entry = editPresenter.getSelectedEntry();
                if (entry != null) {
                    customFragment.addImage(path, entry.type, entry.id, true);
                    if ("combination".equals(entry.type)) {
                        editFragment.resetSelection();
                    } else if (!"template".equals(entry.type)) {
                        editFragment.addImage(path, false);
                    } else {
                        editFragment.applyTemplate();
                    }
                }
            }
        } else {
            // Any other result, including a cancelled album with null data, reopens tab 0 "art"
            // and the edit panel if that panel is still waiting for an image.
            if (editFragment.isAwaitingImage()) {
                customFragment.selectTab(0, "art", true);
                editFragment.showPanel(true);
            }
        }
    }

    // 校验图片是否满足最小像素要求
    private void loadImage(String path) {
        // The minimum size is the product size times minScalePercent divided by 100, using integer
        // division. For example, a 2000x1500 product at 50 percent needs a photo of at least
        // 1000x750. Failing the check only shows a toast; the caller carries on either way.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        int[] size = customPresenter.getProductSize();
        int minWidth = size[0] * launchParams.minScalePercent / 100;
        int minHeight = size[1] * launchParams.minScalePercent / 100;
        boolean valid = BitmapUtil.checkMinSize(path, minWidth, minHeight);
        if (!valid) {
            ToastUtil.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
        }
    }

    // ABOUT BACK EVENT
    @Override
    public void onBackPressed() {
        // Back goes to the text, edit and custom fragments in that order, and the first one that
        // handles it stops the chain; only then is the cancel event tracked.
        if (textFragment.handleBack()) {
            return;
        }
        if (editFragment.handleBack()) {
            return;
        }
        if (customFragment.handleBack()) {
            return;
        }
        MeituDiy.trackEvent("mtdz_design_cancel", "商品ID", launchParams.goodsId);
        if (shouldExitDirectly()) {
            super.onBackPressed();
            return;
        }
        // Mode 3 asks for confirmation when either the canvas or the launch params report changed
        // content. Other modes ask only when the canvas holds at least one material. Otherwise the
        // screen closes at once.
        if (launchParams.designMode == 3) {
            if (customFragment.isContentChanged() || launchParams.contentChanged) {
                showDialog(R.string.meiyin_design_keep_dialog_on_content_change);
                return;
            }
            super.onBackPressed();
        } else {
            if (customFragment.getMaterialCount() > 0) {
                showDialog(R.string.meiyin_design_keep_dialog_has_material);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeituDiy.trackEvent("mtdz_design_show", "商品ID", launchParams.goodsId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends text editing whenever the screen goes into the background.
        textFragment.setEditing(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The text fragment sees every key event first; the default handling runs only if it
        // returns false.
        return textFragment.dispatchKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void refreshDesign() {
        designController.init(launchParams.customBean, launchParams.skuPosition, launchParams.goodsId, launchParams
                .designMode, launchParams.skuModels.get(launchParams.skuPosition).skuId, launchParams.skuModels.get
                (launchParams.skuPosition).skuName);
    }

    private void showDialog(@StringRes int messageId) {
        // Only the positive button closes the screen, through finish(); the negative button just
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.meiyin_prompt)
                .setMessage(messageId)
                .setNegativeButton(R.string.meiyin_cancel, null)
                .setPositiveButton(R.string.meiyin_ok, (dialog, which) -> finish())
                .create()
                .show();
    }

    // ABOUT LAUNCH ALBUM
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchAlbum(LaunchAlbumEvent event) {
        // Opens the album if the permission is granted. Otherwise it shows a non-cancelable dialog
        // whose positive button opens this app's details page in system settings.
        runWithPermission(this::launchAlbum, () -> {
            AlertDialog dialog = new AlertDialog.Builder(MeiYinDesignActivity.this)
                    .setTitle(R.string.meiyin_preview_lack_permission_title)
                    .setMessage(R.string.meiyin_preview_lack_permission_describe)
                    .setNegativeButton(R.string.meiyin_cancel, null)
                    .setPositiveButton(R.string.meiyin_preview_going_setting, (d, which) -> {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    })
                    .setCancelable(false)
                    .create();
            dialog.show();
        });
    }

    // ABOUT SAVE RESULT
    public Bitmap startBitmap;
    public Bitmap endBitmap;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveDesignDataComplete(SaveDesignEvent event) {
        if (launchParams.designMode == 3) {
            setLoadingVisible(false);
        }
        // Touch comes back 500 ms after a successful save and immediately for any other result
        // code.
        runDelayed(() -> customPresenter.getView().setTouchable(true), event.resultCode == 1 ? 500 : 0);
        // Result codes: 1 means success, -1 a failed save, -3 a denied storage permission, and
        // anything else is shown as insufficient storage space.
        if (event.resultCode == 1) {
            if (launchParams.designMode == 3) {
                runDelayed(() -> customPresenter.getView().setTouchable(true), 500);
                // The result extras scale_sku, side_position, is_content_change and item_states
                // travel inside the sticky DesignResultEvent rather than through setResult.
                Intent intent = new Intent();
                intent.putExtra("scale_sku", event.scaleSku);
                intent.putExtra("side_position", event.sidePosition);
                intent.putExtra("is_content_change", event.contentChanged || launchParams.contentChanged);
                if (customPresenter.getCustomState() != null) {
                    intent.putExtra("item_states", customPresenter.getCustomState().convertItemStateList());
                }
                if (rootView != null) {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
                // With a sticker or template, the result is posted without a bitmap and the normal
                // finish animation plays. Otherwise a snapshot of the canvas goes with the result
                // and the exit animation plays. At its end super.finish is called directly with a
                // 0,0 transition, which skips the close-exit animation in this class's finish.
                if (launchParams.stickerOrTemplate != null) {
                    EventBus.getDefault().postSticky(new DesignResultEvent(intent, null));
                    finish();
                } else {
                    Bitmap bitmap = customFragment.createSnapshot();
                    EventBus.getDefault().postSticky(new DesignResultEvent(intent, bitmap));
                    customFragment.playExitAnim(bitmap, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            MeiYinDesignActivity.super.finish();
                            overridePendingTransition(0, 0);
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            editFragment.setPanelEnabled(false);
                        }
                    });
                }
            }
        } else if (event.resultCode == -1) {
            ToastUtil.getInstance().show(R.string.meiyin_design_save_diy_failed);
        } else if (event.resultCode == -3) {
            ToastUtil.getInstance().show(R.string.meiyin_design_external_storage_permission_denied);
        } else {
            ToastUtil.getInstance().show(R.string.meiyin_sd_space_insufficient);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDesignEnterAnim(DesignEnterEvent event) {
        // The sticky event is removed as soon as it is consumed, so a later registration does not
        // receive the same bitmaps again.
        EventBus.getDefault().removeStickyEvent(DesignEnterEvent.class);
        startBitmap = event.startBitmap;
        endBitmap = event.endBitmap;
    }

    private void launchAlbum() {
        // Sends the album the same minimum size that loadImage checks, and request code 102 so the
        // pick returns to onActivityResult.
        int[] size = customPresenter.getProductSize();
        int minWidth = size[0] * launchParams.minScalePercent / 100;
        int minHeight = size[1] * launchParams.minScalePercent / 100;
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        boolean isFullScreen = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        MeiYinAlbumActivity.launch(this, minWidth, minHeight, isFullScreen, true, false, 102);
    }

    /**
     * Both getters return null until a DesignEnterEvent has been received.
     */
    public Bitmap getSnapshot() {
        return startBitmap;
    }

    public Bitmap getAnimBitmap() {
        return endBitmap;
    }

    @Override
    protected String getPageName() {
        return "design";
    }
}
