package com.renvozo.meiyin.app.design.edit.event;

/**
 * 取消风格变换的事件
 */

public class CancelStyleEvent {
}
