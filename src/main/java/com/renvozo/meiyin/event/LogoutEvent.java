package com.renvozo.meiyin.event;

/**
 * 登出事件
 */
public class LogoutEvent {

    /**
     * 登出
     */
    public LogoutEvent(){

    }
}
