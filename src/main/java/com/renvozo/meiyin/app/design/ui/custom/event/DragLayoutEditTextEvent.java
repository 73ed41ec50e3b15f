/*
 * Immutable holder of one DragViewState reference, stored as given rather than copied.
 */
package com.renvozo.meiyin.app.design.ui.custom.event;

import com.renvozo.meiyin.widget.drag.DragViewState;

/**
 * 标签编辑按钮被点击
 */
public class DragLayoutEditTextEvent {
    public final DragViewState itemState;

    public DragLayoutEditTextEvent(DragViewState itemState) {
        this.itemState = itemState;
    }


}
