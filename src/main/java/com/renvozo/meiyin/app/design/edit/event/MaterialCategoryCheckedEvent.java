/*
 * Immutable pairing of a CustomBean.Material, read through getMaterial, with a type string exposed
 * as a public final field.
 */
package com.renvozo.meiyin.app.design.edit.event;

import com.renvozo.meiyin.bean.CustomBean;

public class MaterialCategoryCheckedEvent {
    private final CustomBean.Material mMaterial;
    public final String type;

    public MaterialCategoryCheckedEvent(CustomBean.Material material, String type) {
        mMaterial = material;
        this.type = type;
    }

    public CustomBean.Material getMaterial() {
        return mMaterial;
    }
}
