/*
 * Hosts an account web page in a screen built in code: a top bar above a frame holding one
 * AccountSdkWebViewFragment, created from the launch AccountSdkExtra. Back presses and top-bar
 * clicks go to the fragment first. Activity results go to both the fragment and the platform
 * callback. The static currentUrl is shared by all instances: onPageShown sets it, and onDestroy
 * clears it only while this page still owns it.
 */
package com.renvozo.library.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.account.protocol.AccountSdkCommandProtocol;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.webview.AccountSdkWebViewFragment;
import com.renvozo.library.account.widget.AccountSdkTopBar;
import com.renvozo.webview.utils.WebH5ModularUtils;

import java.io.File;

/**
 * 账号页面（登录、注册、第三方登录回调、资料与账号管理）的容器：顶栏 + 网页。
 */
public class AccountSdkWebViewActivity extends BaseAccountSdkActivity implements View.OnClickListener {
    /** 本地 H5 模块名 */
    public static final String MODULE_NAME = "MTAccountWebUI";

    /** 当前显示的账号页面地址（不含 # 之后的页面路由），没有账号页面时为 null */
    private static String currentUrl;

    private AccountSdkTopBar topBar;
    private AccountSdkWebViewFragment fragment;
    private String shownUrl;
    private int containerId;

    /**
     * 打开账号页面
     *
     * @param path  账号页面地址中主机之后的部分，如 "/index.html#!/login"
     * @param extra 附加在地址后的查询参数（形如 "a=1&b=2"），可为 null
     */
    public static void start(Activity activity, String clientId, String path, String extra) {
        AccountSdkExtra sdkExtra = new AccountSdkExtra(clientId);
        String url = AccountSdk.getWebHost() + path;
        if (!TextUtils.isEmpty(extra)) {
            // The separator depends on whether a "?" already exists, and the extra lands after any
            // # route. For example, "/index.html#!/login" plus "a=1" gives
            // "/index.html#!/login?a=1".
            url = url + (url.contains("?") ? "&" : "?") + extra;
        }
        sdkExtra.url = url;
        // A request code of -1 launches without expecting a result.
        start(activity, sdkExtra, -1);
    }

    /** requestCode 大于 0 时以 startActivityForResult 打开 */
    public static void start(Activity activity, AccountSdkExtra extra, int requestCode) {
        if (activity == null || extra == null) {
            return;
        }
        Intent intent = new Intent(activity, AccountSdkWebViewActivity.class);
        // Keyed by the class's simple name. onCreate reads the extra back with the same key.
        intent.putExtra(AccountSdkExtra.class.getSimpleName(), extra);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /** 本地 H5 模块中的页面地址 */
    public static String buildLocalUrl(String path) {
        File dir = WebH5ModularUtils.getModuleDir(MODULE_NAME);
        // With no module directory, or a null path, the input is returned unchanged.
        if (dir == null || path == null) {
            return path;
        }
        // Adds "/" only when the path lacks one, so "index.html" and "/index.html" both become the
        // directory path plus "/index.html".
        return dir.getAbsolutePath() + (path.startsWith("/") ? path : "/" + path);
    }

    public static String getCurrentUrl() {
        return currentUrl;
    }

    /** 记下当前页面地址（去掉 # 之后的页面路由） */
    public void onPageShown(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        int index = url.indexOf('#');
        // For example, "/index.html#!/login" is stored as "/index.html". A URL with no "#" is kept
        // whole.
        shownUrl = index >= 0 ? url.substring(0, index) : url;
        currentUrl = shownUrl;
    }

    public void setTopBarTitle(String title) {
        if (topBar != null) {
            topBar.setTitle(title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        topBar = new AccountSdkTopBar(this, null);
        topBar.setOnClickListener(this);
        root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        // After recreation, the saved id is reused so the container matches the id the restored
        // fragment was saved under. A fresh id is generated only on first creation.
        containerId = savedInstanceState != null ? savedInstanceState.getInt("container_id", View.NO_ID) : View.NO_ID;
        if (containerId == View.NO_ID) {
            containerId = View.generateViewId();
        }
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        AccountSdkExtra extra = getIntent().getParcelableExtra(AccountSdkExtra.class.getSimpleName());
        if (extra == null) {
            // Without launch arguments, a default extra carrying the SDK client id is used, and
            // its url stays null.
            extra = new AccountSdkExtra(AccountSdk.getClientId());
        }
        if (savedInstanceState == null) {
            fragment = AccountSdkWebViewFragment.newInstance(extra);
            // commitNow attaches the fragment synchronously, so it is in place before onCreate
            // returns.
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commitNow();
        } else {
            // After recreation the fragment manager has already restored the fragment, so it is
            // looked up here instead of a second one being added.
            fragment = (AccountSdkWebViewFragment) getSupportFragmentManager().findFragmentById(container.getId());
        }

        MTAccount.PlatformCallback callback = AccountSdk.getPlatformCallback();
        if (callback != null) {
            callback.onActivityCreated(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("container_id", containerId);
    }

    @Override
    public void onClick(View v) {
        // Any click on the top bar acts as a back press.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance. A true result means it consumed the press, and the
        // activity stays open.
        if (fragment != null && fragment.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null) {
            fragment.onResult(requestCode, resultCode, data);
        }
        MTAccount.PlatformCallback callback = AccountSdk.getPlatformCallback();
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The shared URL is cleared only while it still equals this page's URL, so a newer account
        // page keeps its value.
        if (shownUrl != null && shownUrl.equals(currentUrl)) {
            currentUrl = null;
        }
        if (topBar != null) {
            topBar.release();
        }
        // 每次执行命令前都会重新绑定回调，这里放开对本页的引用
        AccountSdkCommandProtocol.clearCallBack();
        super.onDestroy();
    }
}
