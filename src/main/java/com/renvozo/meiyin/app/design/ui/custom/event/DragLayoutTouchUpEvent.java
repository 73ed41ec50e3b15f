package com.renvozo.meiyin.app.design.ui.custom.event;

/**
 * 拖拽内容的View的TouchEvent Up或Canceled时候发出该事件
 */
public class DragLayoutTouchUpEvent {
}
