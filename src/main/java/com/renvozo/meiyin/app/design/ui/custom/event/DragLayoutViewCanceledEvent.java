/*
 * Immutable pair of a DragLayout category and an item count, both set once in the constructor and
 * read directly.
 */
package com.renvozo.meiyin.app.design.ui.custom.event;

import com.renvozo.meiyin.widget.drag.DragLayout;

public class DragLayoutViewCanceledEvent {
    public final DragLayout.Category category;
    public final int itemCount;

    public DragLayoutViewCanceledEvent(DragLayout.Category category, int itemCount) {
        this.category = category;
        this.itemCount = itemCount;
    }


}
