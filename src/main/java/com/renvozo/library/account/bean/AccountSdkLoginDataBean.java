/*
 * Options for the quick login dialog, made Serializable so they can travel as an Intent extra.
 */
package com.renvozo.library.account.bean;

import java.io.Serializable;

/**
 * 快捷登录弹窗的参数（Intent extra "accountSdkLoginDataBean"）。type 为 1 时是邮箱登录，
 * 其余为手机号验证码登录；颜色为 0 时使用默认颜色。
 */
public class AccountSdkLoginDataBean implements Serializable {
    /**
     * Fixed so that instances serialized earlier still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0, which is not 1, so an unset type means phone verification-code login.
     */
    private int type;
    private String title;
    private int tickColor;
    private int cursorColor;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTickColor() {
        return tickColor;
    }

    public void setTickColor(int tickColor) {
        this.tickColor = tickColor;
    }

    public int getCursorColor() {
        return cursorColor;
    }

    public void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }
}
