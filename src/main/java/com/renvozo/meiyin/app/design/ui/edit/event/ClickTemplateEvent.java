/*
 * Immutable event carrying one material template model, stored at construction and returned
 * unchanged by its only getter.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialTemplateModel;

/**
 * 素材-点击物料模板事件. 
 */

public class ClickTemplateEvent {
    private final MaterialTemplateModel mMaterial;


    /**
     * @param material 除了"特效"类型的物料模板
     */
    public ClickTemplateEvent(MaterialTemplateModel material) {
        mMaterial = material;
    }


    /**
     * @return 除了"特效"类型的物料模板
     */
    public MaterialTemplateModel getMaterial() {
        return mMaterial;
    }
}
