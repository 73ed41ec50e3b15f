/*
 * Carries a StickerOrTemplateBean plus a public, mutable checkPhoto flag; the one-argument
 * constructor leaves the flag at its default of true, and the two-argument one sets it.
 */
package com.renvozo.meiyin.app.design.edit.event;

import com.renvozo.meiyin.bean.StickerOrTemplateBean;

public class ClickTemplateEvent {
    private final StickerOrTemplateBean mMaterial;
    public boolean checkPhoto = true;

    public ClickTemplateEvent(StickerOrTemplateBean material) {
        mMaterial = material;
    }

    public ClickTemplateEvent(StickerOrTemplateBean material, boolean checkPhoto) {
        mMaterial = material;
        this.checkPhoto = checkPhoto;
    }

    public StickerOrTemplateBean getMaterial() {
        return mMaterial;
    }
}
