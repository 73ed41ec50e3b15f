/*
 * Wraps the activity, the web view and the command address in a ScriptCommand. Both overrides
 * return false, so it never acts as a dispatched script and it skips interval processing.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.ScriptCommand;

/**
 * 账号页面命令读取参数和回复页面所用的 ScriptCommand。账号命令由 SchemeProcessor 执行，
 * 不经过 ScriptDispatcher，所以这里的 execute 不做事。
 */
class AccountSdkScriptCommand extends ScriptCommand {

    AccountSdkScriptCommand(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        return false;
    }
}
