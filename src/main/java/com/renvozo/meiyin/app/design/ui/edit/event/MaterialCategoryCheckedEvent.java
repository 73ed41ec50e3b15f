/*
 * Immutable event wrapping the material category that was checked; the value is set once and only
 * read back afterwards.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import com.renvozo.meiyin.bean.CustomBean;

/**
 * 素材分类被点击.
 */

public class MaterialCategoryCheckedEvent {
    private final CustomBean.Material mMaterial;


    public MaterialCategoryCheckedEvent(CustomBean.Material material) {
        mMaterial = material;
    }


    public CustomBean.Material getMaterial() {
        return mMaterial;
    }
}
