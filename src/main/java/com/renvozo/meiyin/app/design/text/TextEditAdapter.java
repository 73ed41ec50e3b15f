/*
 * Read-only queries the text edit view uses to draw its font list and controls: the current entry,
 * font paths, saved item state, alpha and bold availability, and the selected font.
 */
package com.renvozo.meiyin.app.design.text;

import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.widget.drag.DragViewState;

interface TextEditAdapter {

    CustomBean.MaterialEntry getMaterialEntry();

    String getFontPath(MaterialModel<CustomBean.Material> model, boolean isDefaultSystemFont);

    DragViewState getTextItemState();

    boolean isAlphaEnable();

    boolean isBoldEnable();

    boolean isSelectedFont(String fontPath);
}
