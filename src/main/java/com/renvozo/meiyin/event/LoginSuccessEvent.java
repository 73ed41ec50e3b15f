/*
 * Carries no data; its type alone marks a successful login.
 */
package com.renvozo.meiyin.event;

public class LoginSuccessEvent {

    /**
     * 登录成功
     */
    public LoginSuccessEvent(){

    }
}
