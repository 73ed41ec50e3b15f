package com.renvozo.diy.app.web;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.common.upload.MeiYinUploadActivity;
import com.renvozo.diy.app.web.base.callback.WebViewListener;
import com.renvozo.diy.app.web.base.fragment.WebFragment;
import com.renvozo.diy.app.web.base.util.WebIntentFactory;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.util.Logger;
import com.renvozo.webview.core.JsResultCallback;

import java.util.List;

/**
 * Web container screen. It is built from intent extras and hosts a single WebFragment, which gets
 * the back presses, activity results and JS calls.
 */
public class MeiYinWebViewActivity extends MeiYinUploadActivity implements WebViewListener {

    protected static final boolean isDebug = MeituDiy.isDebugMode();

    protected String loadUrl;
    protected String extraData;

    protected boolean hideToolbar;
    protected boolean needShareIcon;

    protected WebFragment webFragment;

    protected boolean useAltFragment;

    public MeiYinWebViewActivity() {
        super();
        eventBusEnabled = false;
        snsEnabled = true;
    }

    /**
     * Back goes to the fragment first. The activity closes only when the fragment can neither go
     * back in history nor has handled the press itself. With no fragment it closes directly.
     */
    @Override
    public final void onBackPressed() {
        if (webFragment != null) {
            if (!webFragment.canGoBack() && !webFragment.isBackHandled()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without LINK_URL there is nothing to load, so the screen closes before any layout is
        // set.
        String data = getIntent().getStringExtra("LINK_URL");
        if (data == null) {
            finish();
            return;
        }
        setContentView(R.layout.meiyin_common_webview_activity);
        parseIntent();

        if (isTranslucentWindow()) {
            // setStatusBarColor exists only from API 21 (Lollipop), hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

            // SKU pages on a translucent window drop the background dim so the page underneath
            // stays fully visible.
            if (getIntent().getBooleanExtra("EXTRA_IS_SKU", false)) {
                getWindow().setDimAmount(0f);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        // Swapping in an empty layout detaches the old view tree once the activity is destroyed.
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is replaced before parsing so that parseIntent reads the new extras and not
        // the ones from the first launch.
        setIntent(intent);
        parseIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webFragment != null) {
            webFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        super.setToolbarVisible(visible);
        // Toolbar and background are only restyled for translucent windows or when the fragment
        // asks for a toolbar. Otherwise only the superclass handles visibility.
        if (isTranslucentWindow() || (webFragment != null && webFragment.shouldShowToolbar())) {
            ActionBar bar = getSupportActionBar();
            if (visible) {
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(true);
                }
                toolbar.setVisibility(View.VISIBLE);
                toolbar.setBackgroundResource(R.drawable.meiyin_tool_bar_bottom_line_bg);
                contentView.setBackgroundColor(getResources().getColor(R.color.meiyin_error_tips_layout_bg));
            } else {
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(false);
                }
                toolbar.setVisibility(View.GONE);
                toolbar.setBackgroundColor(getResources().getColor(R.color.meiyin_transparent));
                contentView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    protected void setupToolbar() {
        setupToolbarTitle(R.id.meiyin_webview_tool_bar, null);
        // 如果toolbar被隐藏，就不显示title
        if (hideToolbar) {
            if (isTranslucentWindow()) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(false);
                }
            }

            toolbar.setTitleTextColor(Color.TRANSPARENT);
            toolbar.setBackgroundColor(getResources().getColor(R.color.meiyin_transparent));
        }

        // The close icon replaces the back arrow and finishes the screen outright instead of going
        // back.
        if (getIntent().getBooleanExtra("EXTRA_SHOW_CLOSE", false)) {
            toolbar.setNavigationIcon(R.drawable.meiyin_material_close_bg_ic);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    /**
     * 返回当前窗口是否为透明窗口
     */
    @Override
    public boolean isTranslucentWindow() {
        // Reads windowIsTranslucent from the current theme. The TypedArray must be recycled after
        // reading.
        TypedArray ta = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
        boolean isTranslucent = ta.getBoolean(0, false);
        ta.recycle();
        return isTranslucent;
    }

    @Override
    public void setLandscapeMode(boolean isLandscape) {
        if (isLandscape) {
            // 横屏时隐藏actionbar
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            toolbar.setVisibility(View.GONE);
        } else {
            // 竖屏时显示actionbar
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPageTitle(String url) {
        // A blank page has no useful title, so the app name is shown instead.
        if ("about:blank".equals(url)) {
            toolbar.setTitle(R.string.meiyin_app_name);
        } else {
            toolbar.setTitle(url);
        }
    }

    @Override
    public void onPhotosSelected(List<PhotoItem> selectedPhotos) {
    }

    @Override
    public void closeWebPage() {
        finish();
        // Called after finish to suppress the exit animation.
        overridePendingTransition(0, 0);
    }

    private void parseIntent() {
        String tmpLoadUrl = getIntent().getStringExtra("LINK_URL");
        if (tmpLoadUrl == null) {
            return;
        }

        // A new fragment is built only when the URL changes, or when the loading view is still
        // showing for the same URL. Repeating the same intent does not reload the page.
        if (!tmpLoadUrl.equals(loadUrl) || (getLoadingView() != null && getLoadingView()
                .getVisibility() == View.VISIBLE)) {
            loadUrl = tmpLoadUrl;

            String tmpExtraData = getIntent().getStringExtra("EXTRA_DATA");
            // Precedence: the EXTRA_DATA intent extra first, then the static one-shot value. The
            // static value is cleared once read so a later launch cannot pick it up. If neither is
            // present, the previous extraData is kept.
            if (!TextUtils.isEmpty(tmpExtraData)) {
                this.extraData = tmpExtraData;
            } else if (WebIntentFactory.pendingExtraData != null) {
                this.extraData = WebIntentFactory.pendingExtraData;
                WebIntentFactory.pendingExtraData = null;
            }
            needShareIcon = getIntent().getBooleanExtra("EXTRA_NEED_SHARE_ICON", false);
            hideToolbar = getIntent().getBooleanExtra("EXTRA_HIDE_TOOLBAR", false);
            if (isDebug) {
                Logger.debug("MeiYinWebViewActivity", "mLoadUrl=" + loadUrl + ", mExtraData=" + extraData);
            }
            setupToolbar();
            createWebFragment();
        }
    }

    private void createWebFragment() {
        boolean gotoMyOrderList = getIntent().getBooleanExtra("EXTRA_PRESS_BACK_TO_ORDER_LIST", false);
        String tradeId = getIntent().getStringExtra("trade_id");
        boolean fromNative = getIntent().getBooleanExtra("EXTRA_SKU_FROM_NATIVE", false);
        boolean showPrice = getIntent().getBooleanExtra("EXTRA_IS_SKU", false);
        if (useAltFragment) {
            webFragment = WebFragmentFactory.createFragment(loadUrl, extraData, needShareIcon, hideToolbar, false,
                    gotoMyOrderList, fromNative, showPrice, tradeId, isPreviewMode());
        } else {
            webFragment = WebFragment.newInstance(loadUrl, extraData, needShareIcon, hideToolbar,
                    false, gotoMyOrderList, fromNative, showPrice, tradeId, isPreviewMode());
        }
        attachFragment(webFragment);
    }

    protected void attachFragment(WebFragment webFragment) {
        // commitAllowingStateLoss lets this run from onNewIntent after state has been saved, where
        // a plain commit would throw IllegalStateException.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.meiyin_webview_container, webFragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void reloadData() {
        if (webFragment != null) {
            webFragment.bindActivity(this);
        }
    }

    protected void dispatchJsCall(String functionName, String functionArg1, String functionArg2) {
        if (webFragment != null) {
            webFragment.callJs(this, functionName, functionArg1, functionArg2);
        }
    }

    protected void registerJsHandler(String functionName, JsResultCallback handler) {
        if (webFragment != null) {
            webFragment.addJsHandler(functionName, handler);
        }
    }

    @Override
    public void onCategorySelected(String category) {
        if (webFragment != null) {
            webFragment.selectCategory(category);
        }
    }

    @Override
    protected String getPageName() {
        String pageName = "h5";
        if (TextUtils.isEmpty(loadUrl)) {
            return pageName;
        }
        if (loadUrl.contains("s.shop.example") && loadUrl.contains("/dist")) {
            int indexL = loadUrl.lastIndexOf('/');
            int indexR = loadUrl.lastIndexOf('.');
            try {
                pageName = loadUrl.substring(indexL + 1, indexR);
            } catch (Exception e) {
                pageName = "h5";
            }
        }
        return pageName;
    }

    @Override
    protected boolean hasCategory() {
        String pageName = getPageName();
        // 订单详情和我的评价页没有分类页
        if (TextUtils.equals("order-detail", pageName) || TextUtils.equals("my-evaluate", pageName)) {
            return false;
        }
        // An empty URL never has a category.
        return !TextUtils.isEmpty(loadUrl) && super.hasCategory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageName = getPageName();
        // Page resume and pause are reported only for the two named pages. Other pages are not
        // reported.
        if (TextUtils.equals("order-detail", pageName)) {
            MeituDiy.onPageResume("order-detail");
        } else if (TextUtils.equals("my-evaluate", pageName)) {
            MeituDiy.onPageResume("my-evaluate");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        String pageName = getPageName();
        if (TextUtils.equals("order-detail", pageName)) {
            MeituDiy.onPagePause("order-detail");
        } else if (TextUtils.equals("my-evaluate", pageName)) {
            MeituDiy.onPagePause("my-evaluate");
        }
    }

    protected boolean isPreviewMode() {
        return false;
    }

    @Override
    public int getLayoutType() {
        return 1;
    }

    @Override
    public int getBackType() {
        return 0;
    }
}
