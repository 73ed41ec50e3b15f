/*
 * Wraps the login-connect bean whose refreshed token has already been saved, exposed as a public
 * field.
 */
package com.renvozo.library.account.params;

import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;

/**
 * 令牌已刷新并保存。
 */
public class RefreshTokenEvent {
    public RefreshTokenEvent(AccountSdkLoginConnectBean data) {
        this.data = data;
    }

    public AccountSdkLoginConnectBean data;
}
