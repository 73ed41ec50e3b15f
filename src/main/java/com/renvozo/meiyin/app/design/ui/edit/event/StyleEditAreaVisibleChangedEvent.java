/*
 * Immutable event describing a visibility change of the style edit area: visibility, entry type,
 * whether a cancel caused it, and an associated view.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.view.View;

/**
 * 风格编辑区显示.
 */

public class StyleEditAreaVisibleChangedEvent {
    /** 风格类型 */
    private final String  mMaterialEntryType;
    /** 风格编辑区显示 */
    private final boolean mVisible;
    /** 是否是通过取消操作而触发显示的 */
    private final boolean mIsFromCancel;
    private final View    mView;


    /**
     * The arguments come in a fixed order: visibility, type, cancel flag, then the view, which is
     * kept by reference.
     */
    public StyleEditAreaVisibleChangedEvent(boolean visible, String type,
            boolean isFromCancel, View view) {
        mVisible = visible;
        mMaterialEntryType = type;
        mIsFromCancel = isFromCancel;
        mView = view;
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


    public View getView() {
        return mView;
    }
}
