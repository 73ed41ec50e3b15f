/*
 * Immutable event that pairs the DragLayout category being cancelled with how many items of that
 * category exist.
 */
package com.renvozo.meiyin.app.design.custom.event;

import com.renvozo.meiyin.widget.drag.DragLayout;

/**
 * 取消隐藏所有的工具框，并恢复上一次点击的控件操作
 */

public class DragLayoutViewCanceledEvent {

    public final DragLayout.Category category;  // 取消的控件类型

    public final int itemCount; // 有限类型下的控件个数，用于判断超出最大时应该隐藏操作

    public DragLayoutViewCanceledEvent(DragLayout.Category category, int itemCount) {
        this.category = category;
        this.itemCount = itemCount;
    }
}
