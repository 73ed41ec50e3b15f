package com.renvozo.meiyin.app.design.ui.edit.event;

/**
 * 点击素材入口事件. 
 */

public class ClickMaterialEntryEvent {
    /**
     * Public final fields are read directly; there are no getters.
     */
    public final String  type;
    public final int     id;


    /**
     * @param type 入口类型
     * @param id 入口id
     */
    public ClickMaterialEntryEvent(String type, int id) {
        this.type = type;
        this.id = id;
    }
}
