/*
 * Hosts a web page inside a single web fragment, built from intent extras. onCreate finishes at
 * once when the LINK_URL extra is missing. Otherwise it inflates the layout and calls parseIntent,
 * which sets up the toolbar and replaces the fragment; onNewIntent repeats this for a new intent.
 * Back presses, activity results, camera results, payment, JS execution and scroll listeners are
 * all passed on to the current fragment. Full-screen and title callbacks adjust the toolbar, and
 * the page name used for tracking is taken from the load URL.
 */
package com.renvozo.meiyin.app.web;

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

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.MeiYinUploadActivity;
import com.renvozo.meiyin.app.web.base.callback.WebWindowAware;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinMtFamilyFragment;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinWebViewFragment;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.ObservableWebView;
import com.renvozo.webview.core.StringValueCallback;

import java.util.List;

/**
 * Web container screen. It is built from intent extras and hosts a single MeiYinWebViewFragment,
 * which gets the back presses, activity results and JS calls.
 */
public class MeiYinWebViewActivity extends MeiYinUploadActivity implements WebWindowAware {

    /**
     * Gates the debug trace logging in parseIntent.
     */
    protected static final boolean DEG = MeiYin.isDebug();

    protected String mLoadUrl;
    protected String mExtraData;

    protected boolean mHideToolbar;
    protected boolean mNeedShareIcon;

    protected MeiYinWebViewFragment mWebViewFragment;

    /**
     * Red dot on the toolbar's menu; hidden (alpha 0) until a page shows it.
     */
    protected View mRedDot;

    public MeiYinWebViewActivity() {
        super();
        mEventBusOn = false;
        mSupportShare = true;
    }

    /**
     * Back handling runs in order: web history first, then the fragment's own handler, and only
     * when both decline does the screen close. The method is final, so subclasses cannot bypass
     * this chain.
     */
    @Override
    public final void onBackPressed() {
        if (mWebViewFragment != null) {
            if (!mWebViewFragment.goBackIfCan() && !mWebViewFragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing URL ends the screen before any layout is inflated. parseIntent makes the same
        // null check for intents that arrive later.
        String data = getIntent().getStringExtra("LINK_URL");
        if (data == null) {
            finish();
            return;
        }
        setContentView(R.layout.meiyin_common_webview_activity);
        mRedDot = findViewById(R.id.meiyin_webview_red_dot);
        parseIntent();

        // Translucent themes get a transparent status bar on Lollipop and later. SKU sheets also
        // get no dim behind the window.
        if (isFloating()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }

            if (getIntent().getBooleanExtra("EXTRA_IS_SKU", false)) {
                getWindow().setDimAmount(0f);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeInputMethod();
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because parseIntent reads its extras from getIntent().
        setIntent(intent);
        parseIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mWebViewFragment != null) {
            mWebViewFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A hidden toolbar is still set up, but its title and background are made transparent. In a
     * floating window the up arrow is also removed. The EXTRA_SHOW_CLOSE flag replaces the
     * navigation icon with a close button that finishes the screen.
     */
    protected void initToolBar() {
        initToolBar(R.id.meiyin_webview_tool_bar, null);
        // 如果toolbar被隐藏，就不显示title
        if (mHideToolbar) {
            if (isFloating()) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setDisplayHomeAsUpEnabled(false);
                }
            }

            mToolBar.setTitleTextColor(Color.TRANSPARENT);
            mToolBar.setBackgroundColor(getResources().getColor(R.color.meiyin_transparent));
        }

        if (getIntent().getBooleanExtra("EXTRA_SHOW_CLOSE", false)) {
            mToolBar.setNavigationIcon(R.drawable.meiyin_material_close_bg_ic);
            mToolBar.setNavigationOnClickListener(v -> finish());
        }
    }

    /**
     * 返回当前窗口是否为透明窗口
     */
    @Override
    public boolean isFloating() {
        // Reads windowIsTranslucent from the current theme, defaulting to false. The TypedArray is
        // recycled before the method returns.
        TypedArray ta = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
        boolean isTranslucent = ta.getBoolean(0, false);
        ta.recycle();
        return isTranslucent;
    }

    @Override
    public void onWebFullScreen(boolean full) {
        // Full screen allows sensor rotation and hides the toolbar. Leaving full screen locks the
        // screen to portrait and shows the toolbar again.
        if (full) {
            // 横屏时隐藏actionbar
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mToolBar.setVisibility(View.GONE);
        } else {
            // 竖屏时显示actionbar
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mToolBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTitleChanged(String newTitle) {
        // A blank page title is replaced with the app name, so the toolbar never shows
        // "about:blank".
        if ("about:blank".equals(newTitle)) {
            mToolBar.setTitle(R.string.meiyin_app_name);
        } else {
            mToolBar.setTitle(newTitle);
        }
    }

    @Override
    public void onUploadSuccess(List<ImageBean> result) {
    }

    @Override
    public void exit() {
        // Passing 0, 0 right after finish closes the screen without an exit animation.
        finish();
        overridePendingTransition(0, 0);
    }

    private void parseIntent() {
        String tmpLoadUrl = getIntent().getStringExtra("LINK_URL");
        if (tmpLoadUrl == null) {
            return;
        }

        // The fragment is rebuilt only when the URL changed or the progress bar is still visible.
        // The same URL with no progress bar keeps the current page, so a repeated intent does not
        // reload it.
        if (!tmpLoadUrl.equals(mLoadUrl) || isProgressBarVisible()) {
            mLoadUrl = tmpLoadUrl;

            String tmpExtraData = getIntent().getStringExtra("EXTRA_DATA");
            // Precedence: the EXTRA_DATA intent extra first, then the static one-shot value. The
            // static value is cleared once read so a later launch cannot pick it up. If neither is
            // present, the previous extra data is kept.
            if (!TextUtils.isEmpty(tmpExtraData)) {
                this.mExtraData = tmpExtraData;
            } else if (WebLaunchUtils.sLargeExtra != null) {
                this.mExtraData = WebLaunchUtils.sLargeExtra;
                WebLaunchUtils.sLargeExtra = null;
            }
            mNeedShareIcon = getIntent().getBooleanExtra("EXTRA_NEED_SHARE_ICON", false);
            mHideToolbar = getIntent().getBooleanExtra("EXTRA_HIDE_TOOLBAR", false);
            if (DEG) {
                TraceLog.d("MeiYinWebViewActivity", "mLoadUrl=" + mLoadUrl + ", mExtraData=" + mExtraData);
            }
            initToolBar();
            createWebFragment();
        }
    }

    private void createWebFragment() {
        // The fragment arguments come from intent extras. mMtFamilyLoading decides between the
        // family fragment and the plain web fragment, and both receive the same arguments.
        boolean gotoMyOrderList = getIntent().getBooleanExtra("EXTRA_PRESS_BACK_TO_ORDER_LIST", false);
        String tradeId = getIntent().getStringExtra(URL_PARAM_TRADE_ID);
        boolean fromNative = getIntent().getBooleanExtra("EXTRA_SKU_FROM_NATIVE", false);
        boolean isSku = getIntent().getBooleanExtra("EXTRA_IS_SKU", false);
        MeiYinWebViewFragment fragment;
        if (mMtFamilyLoading) {
            fragment = MeiYinMtFamilyFragment.newInstance(mLoadUrl, mExtraData, mNeedShareIcon, mHideToolbar, false,
                    gotoMyOrderList, fromNative, isSku, tradeId, isFullScreen());
        } else {
            fragment = MeiYinWebViewFragment.newInstance(mLoadUrl, mExtraData, mNeedShareIcon, mHideToolbar,
                    false, gotoMyOrderList, fromNative, isSku, tradeId, isFullScreen());
        }
        replaceWebViewFragment(fragment);
    }

    protected void replaceWebViewFragment(MeiYinWebViewFragment fragment) {
        mWebViewFragment = fragment;
        // commitAllowingStateLoss lets the replacement go through even after state has been saved,
        // for example from onNewIntent, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.meiyin_webview_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * This method and the delegating methods after it do nothing while no fragment has been
     * attached.
     */
    @Override
    protected void pullData() {
        if (mWebViewFragment != null) {
            mWebViewFragment.refreshView(this);
        }
    }

    protected void startToPay(String orderId, String payType, String payInfo) {
        if (mWebViewFragment != null) {
            mWebViewFragment.startToPay(this, orderId, payType, payInfo);
        }
    }

    protected void executeJavascript(String script, StringValueCallback resultCallback) {
        if (mWebViewFragment != null) {
            mWebViewFragment.executeJavascript(script, resultCallback);
        }
    }

    public void setOnScrollChangedListener(ObservableWebView.OnScrollChangedCallback listener) {
        if (mWebViewFragment != null) {
            mWebViewFragment.setOnScrollChangedListener(listener);
        }
    }

    @Override
    public void onCameraResult(String cameraPhotoPath) {
        if (mWebViewFragment != null) {
            mWebViewFragment.onCameraResult(cameraPhotoPath);
        }
    }

    @Override
    protected String getPageName() {
        String pageName = "h5";
        if (TextUtils.isEmpty(mLoadUrl)) {
            return pageName;
        }
        // For matching URLs the page name is the text between the last '/' and the last '.'. For
        // example, ".../dist/order-detail.html" gives "order-detail". If the last '.' comes before
        // the last '/', substring throws and the name falls back to "h5".
        if (mLoadUrl.contains("s.shop.example") && mLoadUrl.contains("/dist")) {
            int indexL = mLoadUrl.lastIndexOf('/');
            int indexR = mLoadUrl.lastIndexOf('.');
            try {
                pageName = mLoadUrl.substring(indexL + 1, indexR);
            } catch (Exception e) {
                pageName = "h5";
            }
        }
        return pageName;
    }

    @Override
    protected boolean shouldTrackPage() {
        // Only the order-detail and my-evaluate pages are tracked.
        String pageName = getPageName();
        return TextUtils.equals("order-detail", pageName) || TextUtils.equals("my-evaluate", pageName);
    }

    /**
     * Subclasses may override this; the value is passed to the fragment when it is created.
     */
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    public int getUploadProgressTextType() {
        return TYPE_PROGRESS_TEXT_PERCENT;
    }
}
