/*
 * Immutable event that hands over the DragViewState of the item selected as text.
 */
package com.renvozo.meiyin.app.design.custom.event;

import com.renvozo.meiyin.widget.drag.DragViewState;

/**
 * 通知底部编辑控制栏，当前选中的是文字控件
 */

public class DragLayoutEditTextEvent {

    public final DragViewState itemState;

    public DragLayoutEditTextEvent(DragViewState itemState) {
        this.itemState = itemState;
    }
}
