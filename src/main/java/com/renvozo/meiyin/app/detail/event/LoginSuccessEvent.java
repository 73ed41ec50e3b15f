package com.renvozo.meiyin.app.detail.event;

/**
 * 登录成功
 */
public class LoginSuccessEvent {
}
