/*
 * Handles the page's region-selection command by writing one debug log line and reporting the
 * command unhandled. The before and after hooks do nothing, so the page has to pick the region
 * itself.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;

/**
 * 选择省市地区。客户端没有地区数据，命令不处理，由页面自行选择。
 */
public class AccountSdkJsFunSelectRegion extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        AccountSdkLog.d("accountSelectRegion: no region data in the client");
        return false;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
