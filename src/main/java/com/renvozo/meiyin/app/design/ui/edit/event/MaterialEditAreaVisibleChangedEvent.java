/*
 * Immutable event describing a visibility change of the material edit area: the new visibility,
 * the material entry type, and whether a cancel action caused it.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

/**
 * 素材编辑区显示.
 */

public class MaterialEditAreaVisibleChangedEvent {

    /** 素材类型 */
    private final String  mMaterialEntryType;
    /** 素材编辑区显示 */
    private final boolean mVisible;
    /** 是否是通过取消操作而触发显示的 */
    private final boolean mIsFromCancel;


    /**
     * The arguments come in a fixed order: visibility first, then the type, then the cancel flag.
     */
    public MaterialEditAreaVisibleChangedEvent(boolean visible, String type,
            boolean isFromCancel) {
        mMaterialEntryType = type;
        mVisible = visible;
        mIsFromCancel = isFromCancel;
    }


    public boolean isFromCancel() {
        return mIsFromCancel;
    }


    public boolean isVisible() {
        return mVisible;
    }


    public String getMaterialEntryType() {
        return mMaterialEntryType;
    }
}
