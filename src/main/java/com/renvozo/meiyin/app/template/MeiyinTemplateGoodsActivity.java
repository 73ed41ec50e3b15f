/*
 * Hosts a TemplateFragment built from three launch extras: the picked photo path, a category id
 * and a show-menu flag. The static launch overloads start it for a result with request code 1011.
 * The two-argument form passes a null category, and the three-argument form omits the menu extra,
 * so the fragment falls back to showing the menu. onCreate sets up the toolbar and, when no
 * category id was given, asks FloatingAdManager for the "tpl_list" ad and shows the dialog it
 * returns.
 */
package com.renvozo.meiyin.app.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinFragmentActivity;
import com.renvozo.meiyin.app.template.fragment.TemplateFragment;
import com.renvozo.meiyin.app.web.model.FloatingAdManager;

import java.util.Map;

/**
 * 商品模板页
 */
public class MeiyinTemplateGoodsActivity extends MeiYinFragmentActivity<TemplateFragment> {
    private static final String TAG = "MeiyinTemplateGoodsActivity";
    protected static final boolean DEG = MeiYin.isDebug();
    /** 自定义图片地址 */
    public static final String EXTRA_CUSTOM_PHOTO_PATH = "custom_photo_path";
    /** 是否显示菜单 */
    public static final String EXTRA_CUSTOM_IS_SHOW_MENU = "is_show_menu";
    /** 分类ID */
    public static final String EXTRA_CUSTOM_CATEGORY_ID = "category_id";

    /**
     * The inherited share flag is set at construction, so it already holds before any lifecycle
     * method of the base activity runs.
     */
    public MeiyinTemplateGoodsActivity() {
        super();
        // 当前Activity支持分享功能
        mSupportShare = true;
    }

    /**
     * 跳转到商品模版页
     *
     * @param activity      调用Activity
     * @param customPicPath 已选照片地址
     */
    public static void launch(Activity activity, String customPicPath) {
        // Passing a null category makes onCreate see an empty id, so this entry point always leads
        // to the floating ad request.
        launch(activity, customPicPath, null);
    }

    /**
     * 跳转到分类商品页
     *
     * @param activity      调用Activity
     * @param customPicPath 已选照片地址
     * @param categoryId    预筛选的分类Id
     */
    public static void launch(Activity activity, String customPicPath, String categoryId) {
        Intent intent = new Intent(activity, MeiyinTemplateGoodsActivity.class);
        intent.putExtra(EXTRA_CUSTOM_PHOTO_PATH, customPicPath);
        intent.putExtra(EXTRA_CUSTOM_CATEGORY_ID, categoryId);
        // Callers must match 1011 in their onActivityResult to receive this page's result.
        activity.startActivityForResult(intent, 1011);
    }

    /**
     * 跳转到商品模版页(可选择是否显示菜单)
     *
     * @param activity      调用Activity
     * @param customPicPath 已选照片地址
     * @param isShowMenu    是否显示菜单
     */
    public static void launch(Activity activity, String customPicPath, String categoryId, boolean
            isShowMenu) {
        Intent intent = new Intent(activity, MeiyinTemplateGoodsActivity.class);
        intent.putExtra(EXTRA_CUSTOM_PHOTO_PATH, customPicPath);
        // Unlike the other overload, this one writes the menu extra, so false here is the only way
        // to hide the menu.
        intent.putExtra(EXTRA_CUSTOM_IS_SHOW_MENU, isShowMenu);
        intent.putExtra(EXTRA_CUSTOM_CATEGORY_ID, categoryId);
        activity.startActivityForResult(intent, 1011);
    }

    @Override
    protected TemplateFragment newInstance() {
        // getBooleanExtra returns its default true when the extra is absent, which is the case for
        // both shorter launch overloads.
        return TemplateFragment.newInstance(getIntent().getStringExtra(EXTRA_CUSTOM_PHOTO_PATH),
                getIntent().getStringExtra(EXTRA_CUSTOM_CATEGORY_ID),
                getIntent().getBooleanExtra(EXTRA_CUSTOM_IS_SHOW_MENU, true));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (TextUtils.equals("sdk", "app")) {
            MeiYin.logEvent("meiyin_taoban_back");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is set up after super.onCreate, which is expected to have inflated the
        // layout that holds the toolbar id.
        initToolBar(R.id.meiyin_fragment_tool_bar, getString(R.string.meiyin_app_name));
        // This is null when the extra was never put, for example from the two-argument launch.
        String categoryId = getIntent().getStringExtra(EXTRA_CUSTOM_CATEGORY_ID);
        // app版本
        if (TextUtils.equals("sdk", "app")) {
            Map<String, String> params = MeiYin.getShowPageParams();
            params.put("\u5206\u7c7bID",
                    TextUtils.isEmpty(categoryId) ? "0" : categoryId);
            MeiYin.logEvent("meiyin_taoban_view", params);
        }

        // TextUtils.isEmpty treats a missing extra and an empty string alike, and either one
        // triggers the ad request.
        if (TextUtils.isEmpty(categoryId)) {
            // 未指定分类时请求浮层广告
            new FloatingAdManager(MeiyinTemplateGoodsActivity.this)
                    .checkRequestAd("tpl_list",
                            (dialog) -> dialog.show()
                    );
        }
    }
}
