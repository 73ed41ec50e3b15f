/*
 * Event that carries the clicked side position, that side's item states and its mask parameters,
 * with everything set at construction.
 */
package com.renvozo.meiyin.app.design.custom.event;

import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.List;

/**
 * 面板选项的点击事件，用于自定义拼单切换页面
 */

public class SideClickEvent {

    public final int position;

    public final List<DragViewState> itemStateList;


    /**
     * Not final, unlike position and the list, so it can be replaced after the event is built.
     */
    public DragLayout.MaskParams maskParams;

    public SideClickEvent(int position, List<DragViewState> itemStateList, DragLayout.MaskParams maskParams) {
        this.position = position;
        this.itemStateList = itemStateList;
        this.maskParams = maskParams;
    }
}
