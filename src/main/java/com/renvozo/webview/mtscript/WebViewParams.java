package com.renvozo.webview.mtscript;

/**
 * How a page wants the web view it opens to look.
 */
public class WebViewParams {

    public boolean isNeedShareButton;
}
