package com.renvozo.meiyin.app.design.text.event;

/**
 * 当文本面板可见时 按下返回键事件
 */
public class BackPressedWhenTextEditVisibleEvent {
}
