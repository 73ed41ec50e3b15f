/*
 * Acknowledges the page's third-party unbind command. execute only writes the platform parameter
 * to the debug log, changes no local state, and reports the command handled.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.util.AccountSdkLog;

import com.renvozo.webview.core.CommonWebView;

/**
 * 页面已解除第三方账号绑定（参数 platform）
 */
public class AccountSdkThirdPartyAccountUnbind extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        // 绑定关系只保存在账号服务上，客户端只记录日志
        AccountSdkLog.debug("unbind platform: " + getParam(uri, "platform"));
        // Returning true makes handleUrlScheme in the fragment report this command as handled.
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
