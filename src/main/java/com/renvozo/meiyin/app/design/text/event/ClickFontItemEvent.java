/*
 * Carries a clicked font list item and its position; the presenter treats position 0 as the
 * default entry, which may become the system font.
 */
package com.renvozo.meiyin.app.design.text.event;

import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;

public class ClickFontItemEvent {

    public final MaterialModel<CustomBean.Material> material;
    public final int position;

    public ClickFontItemEvent(MaterialModel<CustomBean.Material> material, int position) {
        this.material = material;
        this.position = position;
    }
}
