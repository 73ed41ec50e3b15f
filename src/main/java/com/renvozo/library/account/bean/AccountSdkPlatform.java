/*
 * Third-party login platforms, each paired with its platform name.
 */
package com.renvozo.library.account.bean;

/**
 * 第三方登录平台，value 为账号服务和账号页面使用的平台名。
 */
public enum AccountSdkPlatform {
    QQ("qq"),
    /**
     * The constant name differs from its value, so use getValue() rather than name().
     */
    SINA("weibo"),
    WECHAT("wechat"),
    FACEBOOK("facebook"),
    GOOGLE("google");

    private final String value;

    AccountSdkPlatform(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
