/*
 * Event object that carries one URL string, set once through the constructor.
 */
package com.renvozo.meiyin.app.main.event;

/**
 * 修改主页URL的事件
 *
 */
public class SetHomeUrlEvent {
    public String url;

    public SetHomeUrlEvent(String url) {
        this.url = url;
    }
}
