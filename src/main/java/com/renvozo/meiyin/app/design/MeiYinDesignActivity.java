/*
 * Hosts the product design screen and wires its three panes together: a custom preview pane, an
 * element edit pane and a text edit pane, each a fragment paired with a presenter. onCreate reads
 * the launch extras, reuses or adds the fragments, builds the presenters for the chosen design
 * type, then links every presenter to the others and registers them on EventBus. Results come back
 * through EventBus: save completion, album requests and the enter-animation screenshots arrive as
 * events rather than direct calls. In re-edit mode the screen finishes through an exit animation
 * and hands its result to the caller inside a sticky DesignExitAnimEvent.
 */
package com.renvozo.meiyin.app.design;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.design.ui.base.BaseContract;
import com.renvozo.meiyin.app.design.ui.base.BasePresenter;
import com.renvozo.meiyin.app.design.ui.base.event.LaunchAlbumEvent;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.custom.CustomFragment;
import com.renvozo.meiyin.app.design.ui.custom.CustomPresenter;
import com.renvozo.meiyin.app.design.ui.custom.event.SaveDesignDataCompleteEvent;
import com.renvozo.meiyin.app.design.ui.edit.EditContract;
import com.renvozo.meiyin.app.design.ui.edit.EditFragment;
import com.renvozo.meiyin.app.design.ui.edit.EditPresenter;
import com.renvozo.meiyin.app.design.ui.edit.model.CustomState;
import com.renvozo.meiyin.app.design.ui.text.TextEditContract;
import com.renvozo.meiyin.app.design.ui.text.TextEditFragment;
import com.renvozo.meiyin.app.design.ui.text.TextEditPresenter;
import com.renvozo.meiyin.app.detail.event.DesignEnterAnimEvent;
import com.renvozo.meiyin.app.detail.event.DesignExitAnimEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.CustomGoodsBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that acts as the base view for BasePresenter and routes back presses, key events, album
 * results and lifecycle calls to the fragment views and presenters it creates in onCreate.
 */
public class MeiYinDesignActivity extends MeiYinBaseActivity implements BaseContract.View {

    /**
     * Request code for the album picker; onActivityResult only treats a result as a picked photo
     * when it carries this code and non-null data.
     */
    private static final int REQUEST_CODE_OPEN_ALBUM = 102;

    private static final String IN_EXTRA_PHOTO_PATH = "photo_path";
    private static final String IN_EXTRA_DEFAULT_TEMPLATE = "default_template";
    /**
     * Intent extra keys: the public ones are also used as result keys or by other screens, the
     * private ones are only written by the launch helpers below.
     */
    public static final String IN_EXTRA_CONFIG = "config";
    private static final String IN_EXTRA_COMICS_PATH = "comics_path";
    private static final String IN_EXTRA_COMICS_MASK_PATH = "comics_mask_path";
    public static final String IN_EXTRA_DESIGN_TYPE = "design_type";
    public static final String IN_EXTRA_SIDE_LIST = "side_list";
    public static final String IN_EXTRA_WEB_SKU_BEAN = "web_sku_bean";
    public static final String IN_EXTRA_GOODS_ID = "goods_id";
    private static final String IN_EXTRA_SKU_MODEL_LIST = "sku_model_list";
    private static final String IN_EXTRA_PHOTO_CHECK_PERCENT = "photo_check_percent";
    public static final String IN_EXTRA_RECT_DRAG_LAYOUT = "rect_drag_layout";
    public static final String IN_EXTRA_RECT_SKU = "rect_sku";

    public static final String IN_EXTRA_CUSTOM_BEAN = "custom_bean";
    public static final String IN_EXTRA_IS_FIRST_REEDIT = "is_first_reedit";
    public static final String IN_EXTRA_SHOW_STICKER_GUIDE = "show_sticker_guide";

    public static final String OUT_EXTRA_CLOUD_EFFECT_CONFIG = "cloud_effect_config";
    public static final String OUT_EXTRA_IS_CONTENT_CHANGE = "is_content_change";
    public static final String OUT_EXTRA_SCALE_SKU = "scale_sku";

    /**
     * Design types checked in onCreate; any other value takes the generic branch that builds
     * presenters without SKU models.
     */
    public static final int DESIGN_TYPE_REEDIT = 3;
    public static final int DESIGN_TYPE_SEAL = 4;
    /**
     * Shared animation length in milliseconds for callers of this screen.
     */
    public static final int ANIM_DURATION = 300;

    /**
     * Presenter and view fields are filled in onCreate; the views are the fragments themselves,
     * typed by their contract interfaces.
     */
    BaseContract.Presenter mBasePresenter;
    CustomContract.Presenter mCustomPresenter;
    CustomContract.View mCustomView;
    EditContract.Presenter mEditPresenter;
    EditContract.View mEditView;
    TextEditContract.Presenter mTextEditPresenter;
    TextEditContract.View mTextEditView;

    private int mDesignType;
    private String mGoodsId;
    /**
     * Percentage of the presenter's minimum photo size that a photo must reach; 50 halves both
     * sides before comparison.
     */
    private int mPhotoCheckPercent = 50;

    public static final String EXTRA_ITEM_STATES = "item_states";
    public static final String EXTRA_SIDE_POSITION = "side_position";

    /**
     * Set when the screen is entered from an effect; such a re-edit is treated as changed content
     * both on back press and in the result.
     */
    public static final String IN_EXTRA_FROM_EFFECT = "is_from_effect";
    public static final String IN_EXTRA_EFFECT_MATERIAL_IDS = "effect_material_ids";
    public static final String IN_EXTRA_DOWNLOAD_MATERIAL_ID = "download_material_id";
    public static final String IN_EXTRA_DOWNLOAD_MATERIAL_TYPE = "download_material_type";
    private boolean mFromEffect;

    /**
     * Request code used by the re-edit launch helper when it starts this activity for a result.
     */
    public static final int REQUEST_CODE_LAUNCH_DESIGN = 103;

    /**
     * Read once when the class is initialised, so MeiYinConfig must already hold the application
     * before this class is first touched.
     */
    public static int TOP_BAR_HEIGHT = MeiYinConfig.getApplication().getResources().getDimensionPixelSize(
            R.dimen.meiyin_top_bar_height);

    /**
     * Screenshots received from DesignEnterAnimEvent; they stay null until that sticky event is
     * delivered.
     */
    public Bitmap mDragLayoutScreenShot = null;

    public Bitmap mTopBarScreenShot = null;

    /**
     * Sets the base class's event bus flags at construction, before any lifecycle method runs.
     */
    public MeiYinDesignActivity() {
        mEventBusLastLong = true;
        mEventBusOn = true;
    }

    /**
     * Starts the screen without expecting a result, passing the given design type, goods id, SKU
     * models, config and web SKU bean.
     */
    public static void launch(Activity activity, String goodsId, ArrayList<GoodsBean.SkuModel> modelList,
                               int designType, CustomGoodsBean.Config config, WebSkuBean webSkuBean) {
        Intent intent = new Intent(activity, MeiYinDesignActivity.class);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_DESIGN_TYPE, designType);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_GOODS_ID, goodsId);
        intent.putParcelableArrayListExtra(IN_EXTRA_SKU_MODEL_LIST, modelList);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_CONFIG, config);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_WEB_SKU_BEAN, webSkuBean);
        activity.startActivity(intent);
    }

    /**
     * Starts a re-edit session for a result with REQUEST_CODE_LAUNCH_DESIGN; the design type is
     * forced to DESIGN_TYPE_REEDIT whatever the caller passes elsewhere, and no transition
     * animation is played.
     */
    public static void launch(MeiYinBaseActivity activity, ArrayList<GoodsBean.SkuModel> modelList, boolean isFirstReedit,
            String sourcePhoto, String comic, String comicMask, DragLayout.ItemState[] itemStates, String goodsId,
            int photoCheckPercent, Rect rectDragLayout, Rect rectSKu, int sidePosition,
            DragLayout.TemplateInfo defaultTemplate, ArrayList<String> sideList, CustomBean customBean,
            CustomGoodsBean.Config config, boolean isFromEffect, boolean showStickerGuide, int downloadMaterialId,
            String downloadMaterialType, int[] effectMaterialIds) {
        Intent intent = new Intent(activity, MeiYinDesignActivity.class);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_DESIGN_TYPE, MeiYinDesignActivity.DESIGN_TYPE_REEDIT);
        intent.putParcelableArrayListExtra(IN_EXTRA_SKU_MODEL_LIST, modelList);
        intent.putExtra(MeiYinDesignActivity.EXTRA_ITEM_STATES, itemStates);
        intent.putStringArrayListExtra(MeiYinDesignActivity.IN_EXTRA_SIDE_LIST, sideList);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_PHOTO_PATH, sourcePhoto);
        intent.putExtra(IN_EXTRA_DEFAULT_TEMPLATE, defaultTemplate);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_COMICS_MASK_PATH, comicMask);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_COMICS_PATH, comic);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_IS_FIRST_REEDIT, isFirstReedit);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_GOODS_ID, goodsId);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_PHOTO_CHECK_PERCENT, photoCheckPercent);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_RECT_DRAG_LAYOUT, rectDragLayout);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_RECT_SKU, rectSKu);
        intent.putExtra(MeiYinDesignActivity.EXTRA_SIDE_POSITION, sidePosition);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_CUSTOM_BEAN, customBean);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_CONFIG, config);

        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_FROM_EFFECT, isFromEffect);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_SHOW_STICKER_GUIDE, showStickerGuide);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_DOWNLOAD_MATERIAL_ID, downloadMaterialId);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_DOWNLOAD_MATERIAL_TYPE, downloadMaterialType);
        intent.putExtra(MeiYinDesignActivity.IN_EXTRA_EFFECT_MATERIAL_IDS, effectMaterialIds);

        // Coming from an effect, the caller is first covered with a full-size white view; about
        // 250 ms later this activity starts, and about 250 ms after that the cover is removed, so
        // the cover lasts roughly 500 ms in total.
        if (isFromEffect && activity.mRootView != null) {
            View dummyView = new View(activity);
            dummyView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dummyView.setBackgroundColor(ContextCompat.getColor(activity, R.color.meiyin_white));
            activity.mRootView.addView(dummyView);
            activity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each delayed step checks again that the caller is alive and still has a root
                    // view, since it may finish during the 250 ms wait.
                    if (!activity.isFinishing() && (activity.mRootView != null)) {
                        activity.startActivityForResult(intent, MeiYinDesignActivity.REQUEST_CODE_LAUNCH_DESIGN);
                        activity.overridePendingTransition(0, 0);
                        activity.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing() && (activity.mRootView != null)) {
                                    activity.mRootView.removeView(dummyView);
                                }
                            }
                        }, 250);
                    }
                }
            }, 250);
        } else {
            activity.startActivityForResult(intent, MeiYinDesignActivity.REQUEST_CODE_LAUNCH_DESIGN);
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing design type falls back to re-edit, which also switches to the transparent
        // theme; setTheme comes before setContentView so the layout is inflated with it.
        mDesignType = getIntent().getIntExtra(IN_EXTRA_DESIGN_TYPE, DESIGN_TYPE_REEDIT);
        mGoodsId = getIntent().getStringExtra(IN_EXTRA_GOODS_ID);
        mFromEffect = getIntent().getBooleanExtra(IN_EXTRA_FROM_EFFECT, false);
        mPhotoCheckPercent = getIntent().getIntExtra(IN_EXTRA_PHOTO_CHECK_PERCENT, 50);
        if (mDesignType == DESIGN_TYPE_REEDIT) {
            setTheme(R.style.MeiYin_Design_Transparent);
        }
        setContentView(R.layout.meiyin_custom_activity);
        MeiYinConfig.initJNI();
        
        ArrayList<String> sideList = getIntent().getStringArrayListExtra(MeiYinDesignActivity.IN_EXTRA_SIDE_LIST);
        // A title is shown unless this is a re-edit with two or more sides; for example a re-edit
        // with sides front and back gets null and a single-side re-edit gets the re-edit title.
        String customTitle = mDesignType != DESIGN_TYPE_REEDIT || sideList == null || sideList.size() < 2 ? getString(R.string.meiyin_reedit_title) : null;

        initToolBar(R.id.meiyin_custom_goods_top_bar, customTitle);

        // After a configuration change the fragment manager still holds the fragments, so each one
        // is looked up by container id first and only created and added when absent, which avoids
        // stacking duplicates.
        CustomFragment customFragment = (CustomFragment) getSupportFragmentManager()
                .findFragmentById(R.id.meiyin_custom_container_custom);
        Rect rectDragLayout = getIntent().getParcelableExtra(IN_EXTRA_RECT_DRAG_LAYOUT);
        Rect rectSku = getIntent().getParcelableExtra(IN_EXTRA_RECT_SKU);
        int sidePosition = getIntent().getIntExtra(EXTRA_SIDE_POSITION, 0);
        if (customFragment == null) {
            customFragment = CustomFragment.newInstance(mDesignType, mGoodsId, rectDragLayout, rectSku, sideList, sidePosition);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.meiyin_custom_container_custom, customFragment).commit();
        }
        mCustomView = customFragment;

        Serializable defaultTemplate = getIntent().getSerializableExtra(IN_EXTRA_DEFAULT_TEMPLATE);
        String sourcePhoto = getIntent().getStringExtra(IN_EXTRA_PHOTO_PATH);
        boolean isFirstReedit = getIntent().getBooleanExtra(IN_EXTRA_IS_FIRST_REEDIT, true);

        EditFragment editFragment = (EditFragment) getSupportFragmentManager().findFragmentById(
                R.id.meiyin_custom_container_edit);
        if (editFragment == null) {
            // The second flag is true only on a first re-edit of side 0 with both a default
            // template and a source photo, the same case in which a template state is built
            // further down.
            editFragment = EditFragment.newInstance(mDesignType,
                    isFirstReedit && defaultTemplate != null && sidePosition == 0 && !TextUtils.isEmpty(sourcePhoto),
                    getIntent().getBooleanExtra(IN_EXTRA_SHOW_STICKER_GUIDE, false),
                    getIntent().getIntExtra(IN_EXTRA_DOWNLOAD_MATERIAL_ID, -1),
                    getIntent().getStringExtra(IN_EXTRA_DOWNLOAD_MATERIAL_TYPE),
                    getIntent().getIntArrayExtra(IN_EXTRA_EFFECT_MATERIAL_IDS));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.meiyin_custom_container_edit, editFragment).commit();
        }
        mEditView = editFragment;

        TextEditFragment textEditFragment = (TextEditFragment) getSupportFragmentManager().findFragmentById(
                R.id.meiyin_custom_container_text);
        if (textEditFragment == null) {
            textEditFragment = new TextEditFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.meiyin_custom_container_text, textEditFragment)
                    .commit();
        }
        mTextEditView = textEditFragment;

        Parcelable config = getIntent().getParcelableExtra(IN_EXTRA_CONFIG);

        // The edit presenter is created before the design-type branch, so it exists even if the
        // re-edit branch finishes early; onDestroy relies on this.
        mBasePresenter = new BasePresenter(this);
        mEditPresenter = new EditPresenter(mEditView, mGoodsId);

        if (mDesignType == DESIGN_TYPE_REEDIT) {

            // A missing or empty side list counts as one side.
            int sideSize = 1;

            if (sideList != null && sideList.size() > 0) {
                sideSize = sideList.size();
            }

            Parcelable[] states = getIntent().getParcelableArrayExtra(MeiYinDesignActivity.EXTRA_ITEM_STATES);

            DragLayout.ItemState[] itemStates = null;

            // Null entries in the saved state array stay as null slots so each index keeps lining
            // up with its side.
            if (states != null) {
                itemStates = new DragLayout.ItemState[states.length];
                for (int i = 0; i < states.length; i++) {
                    Parcelable itemState = states[i];
                    if (itemState == null) {
                        continue;
                    }
                    itemStates[i] = (DragLayout.ItemState) itemState;
                }
            }

            ArrayList<GoodsBean.SkuModel> skuModels = getIntent().getParcelableArrayListExtra(IN_EXTRA_SKU_MODEL_LIST);

            // The screen gives up when the SKU models do not match the side count one to one; for
            // example a side list of two needs exactly two models, and a null side list needs
            // exactly one.
            if (skuModels == null
                    || skuModels.size() == 0 || skuModels.size() != sideSize) {
                finish();
                return;
            }

            // sidePosition indexes the SKU list directly, so it must be below its size.
            final GoodsBean.SkuModel skuModel = skuModels.get(sidePosition);

            final String comicPath = getIntent().getStringExtra(IN_EXTRA_COMICS_PATH);
            final String comicMaskPath = getIntent().getStringExtra(IN_EXTRA_COMICS_MASK_PATH);
            DragLayout.TemplateInfo template = null;
            if (defaultTemplate != null) {
                template = (DragLayout.TemplateInfo) defaultTemplate;
            }

            mEditPresenter.initComicsData(comicPath, skuModel.picWithBg);
            CustomState state;
            // Saved item states are restored when present; otherwise an empty state with one slot
            // per side is made.
            if (itemStates != null && itemStates.length > 0) {
                state = new CustomState(itemStates);
            } else {
                state = new CustomState(sideSize);
            }

            List<DragViewState> dragViewStates = state.getItemStateForPosition(sidePosition);
            // When side 0 has no saved state but a photo and a default template were supplied, a
            // single template item is built so the edit pane starts on that template.
            if (dragViewStates == null && sidePosition == 0 && !TextUtils.isEmpty(sourcePhoto) && template != null) {
                dragViewStates = new ArrayList<>();

                DragViewState dragViewState = new DragViewState();
                dragViewState.category = DragLayout.Category.Template;
                dragViewState.materialId = template.materialId;
                // Element data is the string "0", the template's parent material id and its
                // material id joined by "|"; parent 7 and id 42 give "0|7|42".
                dragViewState.customElementData = "0" + "|" + template.materialParentId + "|" + template.materialId;
                dragViewStates.add(dragViewState);
            }

            if (dragViewStates != null) {
                mEditPresenter.restoreEditState(dragViewStates);
            }

            String defaultColor = skuModel.textDefaultColor;

            mCustomPresenter = new CustomPresenter(mCustomView, mDesignType, mGoodsId, sourcePhoto,
                    comicPath, comicMaskPath, skuModels, state, template, sidePosition, sideSize, getIntent().getParcelableExtra(IN_EXTRA_CONFIG));
            mTextEditPresenter = new TextEditPresenter(mTextEditView, defaultColor, config);

            // The photo size warning is shown only when entering side 0 on the first re-edit, not
            // when returning to later sides.
            if (isFirstReedit && sidePosition == 0) {
                checkMinimumPixel(getIntent().getStringExtra(IN_EXTRA_PHOTO_PATH));
            }

        } else if (mDesignType == DESIGN_TYPE_SEAL) {
            // The seal branch reads the first SKU model's default text colour, so it requires a
            // non-empty SKU list in the intent.
            ArrayList<GoodsBean.SkuModel> skuModels = getIntent().getParcelableArrayListExtra(IN_EXTRA_SKU_MODEL_LIST);
            mCustomPresenter = new CustomPresenter(mCustomView, mDesignType, sourcePhoto, skuModels,
                    getIntent().getParcelableExtra(IN_EXTRA_CONFIG));
            String defaultColor = skuModels.get(0).textDefaultColor;
            mTextEditPresenter = new TextEditPresenter(mTextEditView, defaultColor, config);

            checkMinimumPixel(sourcePhoto);
        } else {
            mCustomPresenter = new CustomPresenter(mCustomView, mDesignType, sourcePhoto, null, config);
            mTextEditPresenter = new TextEditPresenter(mTextEditView);
            checkMinimumPixel(sourcePhoto);
        }

        // The presenters are linked to each other only after all of them exist, and they join
        // EventBus after linking so no event reaches one that is not yet wired.
        mTextEditPresenter.setCustomPresenter(mCustomPresenter).setEditPresenter(mEditPresenter);
        mCustomPresenter.setEditPresenter(mEditPresenter).setTextEditPresenter(mTextEditPresenter)
                .setBasePresenter(mBasePresenter);
        mBasePresenter.setEditPresenter(mEditPresenter).setCustomPresenter(mCustomPresenter);
        mEditPresenter.setBasePresenter(mBasePresenter);
        mEditPresenter.setCustomPresenter(mCustomPresenter);

        mEditPresenter.registerEventBus();
        mTextEditPresenter.registerEventBus();
        mCustomPresenter.registerEventBus();

        if (TextUtils.equals("sdk", "app")) {
            Map<String, String> logMap = MeiYinConfig.getShowPageParams();
            if (!TextUtils.isEmpty(mGoodsId)) {
                logMap.put("商品ID", mGoodsId);
            }
            MeiYinConfig.logEvent("meiyin_sheji_view", logMap);
        }

        // Runs once before the first draw: a re-edit launched with a CustomBean lays out that bean
        // instead of requesting goods, then the listener removes itself and returns false, which
        // cancels that one draw pass.
        mRootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mDesignType == DESIGN_TYPE_REEDIT) {
                    Parcelable bean = getIntent().getParcelableExtra(IN_EXTRA_CUSTOM_BEAN);
                    if (bean != null) {
                        mBasePresenter.initDataAndLayout((CustomBean) bean);
                    }
                }
                mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });
    }

    @Override
    public void showNoStockDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.meiyin_prompt).setMessage(
                R.string.meiyin_custom_no_stock_content).setPositiveButton(R.string.meiyin_custom_on_error_dialog_ok, null).create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onBackPressed();
            }
        });
        alertDialog.show();
    }

    @Override
    public boolean isActive() {
        return !isFinishing()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.meiyin_activity_close_exit);
    }

    @Override
    protected void onDestroy() {
        if (mCustomPresenter != null) {
            mCustomPresenter.onDestroy();
            mCustomPresenter.unregisterEventBus();
        }
        if (mTextEditPresenter != null) {
            mTextEditPresenter.unregisterEventBus();
        }
        mEditPresenter.unregisterEventBus();
        mEditPresenter.release();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Presenter state is restored only when a bundle is present; saving below always writes
        // after the base class has written its own state.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mBasePresenter.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mBasePresenter.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An album result with a path first warns on undersized photos, then places the photo in
        // the material being edited; a template material reopens material editing while other
        // types also get the photo in the edit pane.
        if (requestCode == REQUEST_CODE_OPEN_ALBUM && data != null) {
            String filePath = MeiYinAlbumActivity.getImagePath(data);
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(filePath)) {
                checkMinimumPixel(filePath);

                CustomBean.MaterialEntry entry = mEditPresenter.getCurrentMaterialEntry();
                if (entry != null) {
                    mCustomView.setPhoto(filePath, null, entry.type, entry.id, true);
                    if (!"template".equals(entry.type)) {
                        mEditView.setPhoto(filePath, false);
                    } else {
                        mEditView.startEditMaterial();
                    }
                }
            }
        } else {
            // Any other result, including an album result without data, slides the custom area
            // back to offset 0 when the style edit area is showing.
            if (mEditView.isStyleEditAreaVisible()) {
                mCustomView.animateCustomAreaTranslationY(0, "art", true);
                mEditView.setStyleEditAreaTranslationY(true);
            }
        }
    }

    private void checkMinimumPixel(String path) {
        // Both minimum sides are scaled by the check percentage with integer division; a 1000 x
        // 801 minimum at 50 percent becomes 500 x 400, and a smaller photo only triggers a toast,
        // it is not rejected.
        if (!TextUtils.isEmpty(path)) {
            int[] mpSize = mCustomPresenter.getMinimumPhotoSize();
            if (!BitmapUtil
                    .compareImageMinPixel(path, mpSize[0] * mPhotoCheckPercent / 100, mpSize[1] * mPhotoCheckPercent / 100)) {
                CustomToast.getInstance().show(R.string.meiyin_album_ui_pixel_conform_min_fail);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The text pane, then the edit pane, then the custom pane each get a chance to consume the
        // back press, for example to close an open panel; only if none does is leaving considered.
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
            MeiYinConfig.logEvent("meiyin_sheji_back");
        } else {
            MeiYinConfig.logEvent("mtdz_design_cancel", "商品ID", mGoodsId);
        }
        // With the network error layout shown there is nothing to keep, so the screen is left
        // without a dialog.
        if (isNetworkErrorLayoutVisible()) {
            super.onBackPressed();
            return;
        }

        // A re-edit asks before leaving when content changed or the screen came from an effect;
        // other types ask when the custom view holds at least one item.
        if (mDesignType == DESIGN_TYPE_REEDIT) {
            if (mCustomView.isContentChange() || mFromEffect) {
                showKeepDialog(R.string.meiyin_design_keep_dialog_on_content_change);
                return;
            }
        } else {
            if (mCustomView.getItemCount() > 0) {
                showKeepDialog(R.string.meiyin_design_keep_dialog_has_material);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TextUtils.equals("app", "app")) {
            MeiYinConfig.logEvent("mtdz_design_show", "商品ID", mGoodsId);
        }
        // The custom presenter is null only when onCreate returned early, in which case no data is
        // requested.
        if (mCustomPresenter != null) {
            pullData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the text panel container whenever the screen leaves the foreground.
        mTextEditView.setPanelContainerVisibility(false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The text edit view sees each key event first and can consume it before normal dispatch.
        if (mTextEditView.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void pullData() {
        // Goods data is requested on each resume unless this is a re-edit carrying a CustomBean,
        // which is laid out from the bean in the pre-draw listener instead.
        if (mDesignType != DESIGN_TYPE_REEDIT || getIntent().getParcelableExtra(IN_EXTRA_CUSTOM_BEAN) == null) {
            mBasePresenter.requestCustomGoods(mGoodsId, mDesignType);
        }
    }

    private void showKeepDialog(@StringRes int stringId) {
        // The negative button only dismisses and keeps editing; the positive button leaves through
        // finish, which plays the close animation.
        new AlertDialog.Builder(this).setTitle(R.string.meiyin_prompt).setMessage(stringId).setNegativeButton(
                R.string.meiyin_not_any_custom_content_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.equals("sdk", "app")) {
                            MeiYinConfig.logEvent("meiyin_sheji_cancel");
                        }
                    }
                }).setPositiveButton(R.string.meiyin_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.equals("sdk", "app")) {
                            MeiYinConfig.logEvent("meiyin_sheji_reset");
                        }
                        finish();
                    }
                }).create().show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLaunchAlbum(LaunchAlbumEvent event) {
        // The album opens once storage permission is granted; if it is refused, a non-cancelable
        // dialog offers the app's system settings page or cancel.
        requestStoragePermissionTo(new Runnable() {
                                       @Override
                                       public void run() {
                                           launchAlbumActivity();
                                       }
                                   },
                new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(MeiYinDesignActivity.this)
                                .setTitle(R.string.meiyin_preview_lack_permission_title)
                                .setMessage(R.string.meiyin_preview_lack_permission_describe)
                                .setNegativeButton(R.string.meiyin_cancel, null)
                                .setPositiveButton(R.string.meiyin_preview_going_setting,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The settings intent targets this package through a
                                                // package URI and is started in a new task.
                                                Intent intent =
                                                        new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                                Uri uriPackage = Uri.fromParts("package", getPackageName(), null);
                                                intent.setData(uriPackage);
                                                startActivity(intent);
                                            }
                                        }).setCancelable(false).create().show();
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveDesignDataComplete(SaveDesignDataCompleteEvent event) {
        // The progress bar is hidden only for re-edits; the complete button is re-enabled 500 ms
        // later on success and at once on any failure.
        if (mDesignType == DESIGN_TYPE_REEDIT) {
            setProgressBarVisible(false);
        }

        postDelayed(new Runnable() {
            @Override
            public void run() {
                mCustomPresenter.getView().setCompleteButtonEnable(true);
            }
        }, event.result == CustomPresenter.SAVE_RESULT_SUCCESS ? 500l : 0l);

        if (event.result == CustomPresenter.SAVE_RESULT_SUCCESS) {
            // A successful re-edit packs side position, scale, content-change flag, cloud effect
            // config and, when a custom state exists, the item states into an intent, then sends
            // it with the preview screenshot as a sticky event for the caller.
            if (mDesignType == DESIGN_TYPE_REEDIT) {

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCustomPresenter.getView().setCompleteButtonEnable(true);
                    }
                }, 500l);

                Intent intent = new Intent();
                intent.putExtra(OUT_EXTRA_SCALE_SKU, event.skuScale);
                intent.putExtra(EXTRA_SIDE_POSITION, event.sidePosition);
                intent.putExtra(OUT_EXTRA_IS_CONTENT_CHANGE, event.isContentChange || mFromEffect);
                intent.putExtra(OUT_EXTRA_CLOUD_EFFECT_CONFIG, event.cloudEffectConfig);
                if (mCustomPresenter.getCustomState() != null) {
                    intent.putExtra(EXTRA_ITEM_STATES, mCustomPresenter.getCustomState().convertItemStateList());
                }

                // The root background is cleared so the exit animation plays over the screen
                // beneath this transparent-themed activity.
                if (mRootView != null) {
                    mRootView.setBackgroundColor(Color.TRANSPARENT);
                }

                Bitmap dragLayoutScreenShot = mCustomView.getDragLayoutScreenShot();

                EventBus.getDefault().postSticky(new DesignExitAnimEvent(intent, dragLayoutScreenShot));

                mCustomView.startExitAnim(dragLayoutScreenShot, new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        mEditView.startBarAnim(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Calls the base finish directly so the overridden finish does not add its
                        // close animation; the exit animation has already moved the preview.
                        MeiYinDesignActivity.super.finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        } else if (event.result == CustomPresenter.SAVE_RESULT_ERROR_NETWORK) {
            CustomToast.getInstance().show(R.string.meiyin_design_save_diy_failed);
        } else if (event.result == CustomPresenter.SAVE_RESULT_ERROR_EXTERNAL_PERMISSION_DENIED) {
            CustomToast.getInstance().show(R.string.meiyin_design_external_storage_permission_denied);
        } else {
            CustomToast.getInstance().show(R.string.meiyin_sd_space_insufficient);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDesignEnterAnimEvent(DesignEnterAnimEvent event) {
        // The sticky event is removed as soon as it arrives so a later screen does not receive the
        // same screenshots again.
        EventBus.getDefault().removeStickyEvent(DesignEnterAnimEvent.class);
        mDragLayoutScreenShot = event.dragLayoutScreenShot;
        mTopBarScreenShot = event.topBarScreenShot;
    }

    @Override
    public boolean isPermissionGranted(String permission) {
        // Below Android M permissions are granted at install, so every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void launchAlbumActivity() {
        if (TextUtils.equals("sdk", "app")) {
            MeiYinConfig.logEvent("meiyin_dingzhi_jiazhaopian2_xiangce");
        }
        int[] mpSize = mCustomPresenter.getMinimumPhotoSize();
        // The album is told whether this window is full screen and gets the same scaled minimum
        // size as checkMinimumPixel, so both apply one threshold.
        boolean fullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        MeiYinAlbumActivity.launch(this, mpSize[0] * mPhotoCheckPercent / 100,
                mpSize[1] * mPhotoCheckPercent / 100, fullScreen, true, false, REQUEST_CODE_OPEN_ALBUM);
    }

    /**
     * Returns the screenshot from the enter event, or null if that event has not been received.
     */
    public Bitmap getDragLayoutScreenShot() {
        return mDragLayoutScreenShot;
    }

    public Bitmap getTopBarScreenShot() {
        return mTopBarScreenShot;
    }
}
