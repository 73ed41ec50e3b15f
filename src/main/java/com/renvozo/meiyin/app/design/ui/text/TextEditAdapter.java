/*
 * Exposes the text editor's state to its view: the edited item's state, whether alpha and bold are
 * allowed, the current material entry, and font path lookup and selection.
 */
package com.renvozo.meiyin.app.design.ui.text;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.widget.drag.DragViewState;

interface TextEditAdapter {

    DragViewState getTextItemState();

    boolean isAlphaEnable();

    boolean isBoldEnable();

    CustomBean.MaterialEntry getMaterialEntry();

    String getFontPath(MaterialModel<CustomBean.Material> material, boolean isDefaultFont);

    boolean isSelectedFont(String font);
}
