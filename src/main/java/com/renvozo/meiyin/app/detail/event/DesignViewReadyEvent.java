package com.renvozo.meiyin.app.detail.event;

/**
 * DesignView 准备好显示的时候发送此事件
 */
public class DesignViewReadyEvent {
}
