/*
 * Carries the clicked font material and its list position; the presenter treats position 0 as the
 * default font slot.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;

public class ClickFontItemEvent {

    public final int position;
    public final MaterialModel<CustomBean.Material> material;

    public ClickFontItemEvent(MaterialModel<CustomBean.Material> material, int position) {
        this.material = material;
        this.position = position;
    }
}
