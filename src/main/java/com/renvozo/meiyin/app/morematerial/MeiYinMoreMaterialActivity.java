/*
 * Hosts one of three more-material lists, chosen by the material type passed in, and returns the
 * user's pick to the caller as an activity result. launch starts it with request code 1014,
 * passing the goods ID, material IDs, picture size limits and whether a photo already exists. A
 * ClickMaterialEvent either finishes the screen at once with the material ID and path, or first
 * opens the album with request code 1000 when a photo is still needed. onActivityResult then
 * finishes with the stored material ID and the chosen photo path.
 */
package com.renvozo.meiyin.app.morematerial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.morematerial.event.ClickMaterialEvent;
import com.renvozo.meiyin.app.refresh.BaseRefreshFragment;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.widget.toast.CustomToast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 更多贴纸 / 组合包 / 模板
 *
 */
public class MeiYinMoreMaterialActivity extends MeiYinBaseActivity {

    /**
     * These have the same string values as the argument keys the list fragments read.
     */
    protected static final String EXTRA_GOODS_ID = "goods_id";
    protected static final String EXTRA_MATERIAL_IDS = "material_ids";

    private static final String EXTRA_MATERIAL_TYPE = "material_type";
    private static final String EXTRA_PIC_SHORT = "pic_short_px";
    private static final String EXTRA_PIC_LONG = "pic_long_px";
    private static final String EXTRA_PHOTO_EXIST = "photo_exist";

    private int mMaterialType;
    private boolean mPhotoExist;
    private int mPicShortPx;
    private int mPicLongPx;

    //组合包下载之后需要上传照片才可以使用
    private int mMaterialId;

    /**
     * picShortPx and picLongPx are only used when the album has to be opened. The caller gets the
     * outcome under request code 1014.
     */
    public static void launch(FragmentActivity activity, int materialType, String goodsId, int[] materialIds, int picShortPx, int picLongPx, boolean photoExist) {
        Intent intent = new Intent();
        intent.setClass(activity, MeiYinMoreMaterialActivity.class);
        intent.putExtra(EXTRA_MATERIAL_TYPE, materialType);
        intent.putExtra(EXTRA_GOODS_ID, goodsId);
        intent.putExtra(EXTRA_MATERIAL_IDS, materialIds);
        intent.putExtra(EXTRA_PIC_SHORT, picShortPx);
        intent.putExtra(EXTRA_PIC_LONG, picLongPx);
        intent.putExtra(EXTRA_PHOTO_EXIST, photoExist);
        activity.startActivityForResult(intent, 1014);
        activity.overridePendingTransition(R.anim.meiyin_activity_bottom_enter, 0);
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish() so that it replaces the default closing
        // transition.
        super.finish();
        overridePendingTransition(0, R.anim.meiyin_activity_bottom_exit);
    }

    /**
     * Sets the base-class flags mEventBusOn and mEventBusLastLong in the constructor, before
     * onCreate runs.
     */
    public MeiYinMoreMaterialActivity() {
        mEventBusOn = true;
        mEventBusLastLong = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meiyin_more_material_activity);
        initToolBar(R.id.meiyin_more_material_tool_bar);

        Intent intent = getIntent();
        String goodsId = intent.getStringExtra(EXTRA_GOODS_ID);
        int[] materialIds = intent.getIntArrayExtra(EXTRA_MATERIAL_IDS);
        mMaterialType = intent.getIntExtra(EXTRA_MATERIAL_TYPE, -1);
        mPicShortPx = intent.getIntExtra(EXTRA_PIC_SHORT, -1);
        mPicLongPx = intent.getIntExtra(EXTRA_PIC_LONG, -1);
        mPhotoExist = intent.getBooleanExtra(EXTRA_PHOTO_EXIST, false);

        // Accepts types from 0 up to EffectMaterialType.size() inclusive and needs a non-empty
        // goods ID. Otherwise a network error toast is shown and the screen closes before any
        // fragment is added.
        if (mMaterialType < 0 || mMaterialType > EffectMaterialType.size() || TextUtils.isEmpty(goodsId)) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            finish();
            return;
        }

        String title;
        BaseRefreshFragment fragment;

        // Any accepted type that is neither template nor sticker falls through to the combination
        // list.
        if (mMaterialType == EffectMaterialType.TEMPLATE.getTypeId()) {
            title = getString(R.string.meiyin_more_material_template);
            fragment = MeiYinMoreTemplateFragment.newInstance(goodsId, materialIds);
        } else if (mMaterialType == EffectMaterialType.STICKER.getTypeId()) {
            title = getString(R.string.meiyin_more_material_sticker);
            fragment = MeiYinMoreStickerFragment.newInstance(goodsId, materialIds);
        } else {
            title = getString(R.string.meiyin_more_material_combination);
            fragment = MeiYinMoreCombinationFragment.newInstance(goodsId, materialIds);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.meiyin_more_material_fl, fragment);
        // commitAllowingStateLoss lets the add go through even if the activity state has already
        // been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * 获取/制作模板依赖的素材图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        String photoPath;
        Intent broadIntent;
        // 1000 is the request code used to open the album in onClickMaterial. mMaterialId was set
        // there before the album opened, and it is returned here together with the photo path.
        if (requestCode == 1000 && data != null) {
            //获取照片
            photoPath = MeiYinAlbumActivity.getImagePath(data);
            broadIntent = new Intent();
            broadIntent.putExtra("id_from_more_material", mMaterialId);
            broadIntent.putExtra("photo_from_more_material", photoPath);
            setResult(RESULT_OK, broadIntent);
            finish();
        }
    }

    /**
     * With ThreadMode.BACKGROUND, EventBus delivers an event posted from the main thread on a
     * background thread, so the repository query below does not run on the UI thread. An event
     * posted from any other thread is delivered on that same thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onClickMaterial(ClickMaterialEvent clickMaterialEvent) {
        //模板需要照片，没有先选照片
        boolean noPhoto = !mPhotoExist &&
                ((mMaterialType == EffectMaterialType.TEMPLATE.getTypeId()) ||
                        (mMaterialType == EffectMaterialType.COMBINATION.getTypeId() &&
                                EffectRepository.getInstance(MeiYinMoreMaterialActivity.this).isCombinationNeedPhoto(clickMaterialEvent.materialId)));
        if (noPhoto) {
            // The toast text uses the combination label by default and switches to the template
            // label for templates.
            String name = getString(R.string.meiyin_material_combination);
            mMaterialId = clickMaterialEvent.materialId;
            if (mMaterialType == EffectMaterialType.TEMPLATE.getTypeId()) {
                name = getString(R.string.meiyin_material_template);
            }
            MeiYinAlbumActivity.launch(MeiYinMoreMaterialActivity.this, mPicShortPx, mPicLongPx, false, true, false, 1000);
            CustomToast.getInstance().show(getString(R.string.meiyin_more_material_need_photo, name));
            return;
        }
        // The picked material needs no photo, so its ID and path are returned with RESULT_OK and
        // the screen closes.
        Intent intent = new Intent();
        intent.putExtra("id_from_more_material", clickMaterialEvent.materialId);
        intent.putExtra("sticker_path_from_more_material", clickMaterialEvent.materialPath);
        setResult(RESULT_OK, intent);
        finish();
    }
}
