/*
 * Immutable carrier of a visibility flag, a material entry type string and an isFromCancel flag,
 * all set together in the constructor and read back through getters.
 */
package com.renvozo.meiyin.app.design.edit.event;

/**
 * 风格编辑区域可见性
 */

public class StyleEditAreaVisibleChangedEvent {

    private final boolean mVisible;
    private final String mMaterialEntryType;
    private final boolean mIsFromCancel;

    public StyleEditAreaVisibleChangedEvent(boolean visible, String materialEntryType, boolean isFromCancel) {
        mVisible = visible;
        mMaterialEntryType = materialEntryType;
        mIsFromCancel = isFromCancel;
    }

    public String getMaterialEntryType() {
        return mMaterialEntryType;
    }

    public boolean isFromCancel() {
        return mIsFromCancel;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
