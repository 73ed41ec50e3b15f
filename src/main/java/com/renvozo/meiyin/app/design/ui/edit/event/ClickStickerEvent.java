/*
 * Immutable event pairing a sticker material model with a flag that tells whether a click on the
 * preview raised it; both public final fields are set once.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

/**
 * 点击贴纸事件.
 */

public class ClickStickerEvent {
    public final MaterialModel<StickerOrTemplateBean>  model;
    public final boolean                               isClick;


    /**
     * 添加、清除贴纸时调用
     * 
     * @param model 贴纸model
     * @param isClick 是否是点击预览图触发的
     */
    public ClickStickerEvent(MaterialModel<StickerOrTemplateBean> model,
            boolean isClick) {
        this.model = model;
        this.isClick = isClick;
    }
}
