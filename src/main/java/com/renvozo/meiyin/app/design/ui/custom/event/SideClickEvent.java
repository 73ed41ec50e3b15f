/*
 * Describes a side selection: the side's index in the side sequence, its list of drag item states
 * and its mask parameters, with the list and mask kept by reference.
 */
package com.renvozo.meiyin.app.design.ui.custom.event;

import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.List;

public class SideClickEvent {
    public final List<DragViewState> itemStateList;
    public final int position;
    /**
     * Unlike the other two fields it is not final, so it can be replaced after construction.
     */
    public DragLayout.MaskParams maskParams;

    public SideClickEvent(int sidePositionInSideSequence, List<DragViewState> itemStateList,DragLayout.MaskParams maskParams) {
        this.position = sidePositionInSideSequence;
        this.itemStateList = itemStateList;
        this.maskParams = maskParams;
    }
}
