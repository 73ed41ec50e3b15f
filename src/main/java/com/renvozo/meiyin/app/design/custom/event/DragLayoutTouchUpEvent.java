package com.renvozo.meiyin.app.design.custom.event;

/**
 * 抬起手指隐藏所有的移动或操作框工具
 */

public class DragLayoutTouchUpEvent {
}
