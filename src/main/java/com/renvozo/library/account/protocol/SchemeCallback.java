/*
 * Lists what account page commands hand over to the page container. The web view fragment
 * implements it and sets itself on each processor before execute, and processors reach it through
 * getCallback.
 */
package com.renvozo.library.account.protocol;

/**
 * 账号页面命令交给页面容器处理的部分。
 */
public interface SchemeCallback {
    /** 页面同意返回（accountBacking） */
    void onBackContinue();

    /** accountNotice 5003 */
    void onAccountNotice();

    /** accountSetWebViewTitle */
    void onWebViewTitle(String title);

    /** accountNeedShowWebView / accountReadyShowWebView */
    void onShowWebView();

    /** accountLoginAuth：请求第三方登录，action 为页面给的操作号 */
    void onWechatLogin(int action);

    void onWeiboLogin(int action);

    void onQqLogin(int action);

    void onFacebookLogin(int action);

    void onGoogleLogin(int action);
}
