/*
 * Immutable holder for one StickerOrTemplateBean, fixed at construction and exposed as a public
 * final field.
 */
package com.renvozo.meiyin.app.design.edit.event;

import com.renvozo.meiyin.bean.StickerOrTemplateBean;

/**
 * 点击贴纸的事件
 */

public class ClickStickerEvent {

    public final StickerOrTemplateBean bean;

    public ClickStickerEvent(StickerOrTemplateBean bean) {
        this.bean = bean;
    }
}
