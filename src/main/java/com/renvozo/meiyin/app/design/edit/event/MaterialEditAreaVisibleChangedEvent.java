/*
 * Carries an immutable notice that the edit area for a material entry type was shown or hidden,
 * and whether that change came from a cancel.
 */
package com.renvozo.meiyin.app.design.edit.event;

public class MaterialEditAreaVisibleChangedEvent {

    private final String mMaterialEntryType;

    private final boolean mVisible;

    private final boolean mIsFromCancel;

    /**
     * The visibility flag comes first here, ahead of the type, unlike the field order.
     */
    public MaterialEditAreaVisibleChangedEvent(boolean visible, String type, boolean isFromCancel) {
        mMaterialEntryType = type;
        mVisible = visible;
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
