/*
 * Hosts the account web page and serves as the SchemeCallback for its commands. handleUrlScheme
 * finds a processor by the host of the mtaccount address, sets this fragment as its callback, and
 * runs the before, execute and after hooks in turn. The callbacks then set the top bar title, show
 * the web view, close the activity or start a third-party login through the host's platform
 * callback. The owning activity passes its results to onResult. onResult first reports any pending
 * third-party login, then on success sends the path of a captured or chosen image back to the page
 * as a script.
 */
package com.renvozo.library.account.webview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.library.account.activity.AccountSdkExtra;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.account.photocrop.util.PhotoCropPaths;
import com.renvozo.library.account.protocol.AccountSdkCommandProtocol;
import com.renvozo.library.account.protocol.SchemeCallback;
import com.renvozo.library.account.protocol.SchemeProcessor;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.widget.AccountSdkWebView;
import com.renvozo.webview.mtscript.JavaScriptFactory;
import com.tencent.smtt.sdk.WebView;

/**
 * 账号页面：加载页面，执行页面发来的 mtaccount:// 命令，把第三方登录请求交给宿主，
 * 把拍照 / 相册选图的结果交回页面。
 */
public class AccountSdkWebViewFragment extends AbstractWebViewFragment implements SchemeCallback {
    /** 交回页面的图片的最大边长 */
    private static final int IMAGE_MAX_SIZE = 1280;

    /** 最近一次页面请求的第三方登录 */
    private AccountSdkPlatform pendingPlatform;
    /**
     * Action number of the pending login, passed back unchanged together with its result.
     */
    private int pendingRequestCode;

    public static AccountSdkWebViewFragment newInstance(AccountSdkExtra extra) {
        AccountSdkWebViewFragment fragment = new AccountSdkWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(AccountSdkExtra.class.getSimpleName(), extra);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AccountSdkWebView view = new AccountSdkWebView(inflater.getContext());
        attachWebView(view);
        loadUrl(extra.url);
        return view;
    }

    @Override
    public String getScheme() {
        return AccountSdk.getScheme();
    }

    @Override
    public boolean handleUrlScheme(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        AccountSdkCommandProtocol protocol = AccountSdkCommandProtocol.setHost(host);
        // An unknown host is logged and reported unhandled.
        if (protocol == null) {
            AccountSdkLog.d("unknown account command: " + host);
            return false;
        }
        SchemeProcessor processor = protocol.getSchemeProcessor();
        if (processor == null) {
            return false;
        }
        // The callback is set before the hooks run because execute reaches this fragment through
        // getCallback.
        processor.setCallback(this);
        processor.beforeExecute(uri);
        // getActivity is null once the fragment is detached; processors that need an activity then
        // return false.
        boolean handled = processor.execute(uri, getActivity(), webView);
        processor.afterExecute(uri);
        // Only execute's result is returned, and afterExecute runs whatever that result is.
        return handled;
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        Activity activity = getActivity();
        if (activity instanceof AccountSdkWebViewActivity) {
            ((AccountSdkWebViewActivity) activity).onPageShown(url);
        }
    }

    @Override
    public void onBackContinue() {
        // When goBack returns false, the activity closes instead.
        if (!goBack() && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onAccountNotice() {
        // 5003：账号信息已在页面中处理完毕，关闭账号页面回到宿主
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onWebViewTitle(String title) {
        Activity activity = getActivity();
        if (activity instanceof AccountSdkWebViewActivity) {
            ((AccountSdkWebViewActivity) activity).setTopBarTitle(title);
        }
    }

    @Override
    public void onShowWebView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWechatLogin(int action) {
        thirdPartyLogin(AccountSdkPlatform.WECHAT, action);
    }

    @Override
    public void onWeiboLogin(int action) {
        thirdPartyLogin(AccountSdkPlatform.SINA, action);
    }

    @Override
    public void onQqLogin(int action) {
        thirdPartyLogin(AccountSdkPlatform.QQ, action);
    }

    @Override
    public void onFacebookLogin(int action) {
        thirdPartyLogin(AccountSdkPlatform.FACEBOOK, action);
    }

    @Override
    public void onGoogleLogin(int action) {
        thirdPartyLogin(AccountSdkPlatform.GOOGLE, action);
    }

    /**
     * A login starts only when the host has set a platform callback and the fragment is attached.
     * Otherwise a warning is logged and the page gets no reply.
     */
    private void thirdPartyLogin(AccountSdkPlatform platform, int action) {
        MTAccount.PlatformCallback callback = AccountSdk.getPlatformCallback();
        Activity activity = getActivity();
        if (callback == null || activity == null) {
            AccountSdkLog.w("no platform callback for " + platform.getValue());
            return;
        }
        // Saved so that onResult can report back for this request; a newer request replaces an
        // older pending one.
        pendingPlatform = platform;
        pendingRequestCode = action;
        callback.onThirdPartyLogin(activity, webView, platform, action);
    }

    /** 页面所在 Activity 收到的 onActivityResult */
    public void onResult(int requestCode, int resultCode, Intent data) {
        MTAccount.PlatformCallback callback = AccountSdk.getPlatformCallback();
        // Any result goes to the pending platform first, whatever its request code. The pending
        // platform is then cleared so it is reported once. If no callback is set, it stays
        // pending.
        if (callback != null && pendingPlatform != null) {
            callback.onThirdPartyLoginResult(getActivity(), webView, pendingPlatform, pendingRequestCode, data);
            pendingPlatform = null;
        }
        // Image handling below runs only for RESULT_OK, so a cancelled pick sends nothing to the
        // page.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        String path = null;
        // The request code chooses the image source. The camera case uses cameraPath, the gallery
        // cases read the returned Uri, and the crop case uses the crop path. Any other code leaves
        // path null, and nothing is sent.
        switch (requestCode) {
            case 680: // 拍照
                path = cameraPath;
                break;
            case 681: // 相册
            case 369:
            case 370:
                // A missing data intent or Uri gives a null path, and nothing is sent.
                path = data == null ? null : pathOf(data.getData());
                break;
            case 368: // 证件拍照裁剪
                path = PhotoCropPaths.getCropPath();
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(path) && webView != null) {
            // Only the first script in the returned array is loaded.
            webView.loadUrl(JavaScriptFactory.getCameraDataScripts("0", path, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE)[0]);
        }
    }

    private String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // try-with-resources closes the cursor, and it skips the close when query returns null.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            AccountSdkLog.w("cannot read " + uri + ": " + e);
        }
        return null;
    }
}
