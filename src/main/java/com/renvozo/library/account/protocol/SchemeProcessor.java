/*
 * Base class for account command handlers. The fragment sets itself as callback, then calls the
 * three hooks in order with the parsed command address. getParam reads query parameters from that
 * address.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * 一条账号页面命令（mtaccount://&lt;host&gt;?...）的处理。依次调用 beforeExecute、execute、afterExecute。
 */
public abstract class SchemeProcessor {
    /**
     * Stays set until clearCallback or the next setCallback. It is null until set, so subclasses
     * check it before use.
     */
    private SchemeCallback callback;

    public abstract void beforeExecute(Uri uri);

    /** @return 命令是否已处理 */
    public abstract boolean execute(Uri uri, Activity activity, CommonWebView commonWebView);

    public abstract void afterExecute(Uri uri);

    public void setCallback(SchemeCallback callback) {
        this.callback = callback;
    }

    public SchemeCallback getCallback() {
        return callback;
    }

    public void clearCallback() {
        callback = null;
    }

    /** 命令地址中的参数，没有时返回 null */
    protected String getParam(Uri uri, String key) {
        // Query parameters exist only on hierarchical URIs, and getQueryParameter throws on an
        // opaque one such as mailto:x. This method returns null for those instead.
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        return uri.getQueryParameter(key);
    }
}
