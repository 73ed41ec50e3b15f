/*
 * Keeps per-slot editing state in three parallel arrays indexed by slot: a DragViewState array, a
 * selected material entry id and DragLayout.MaskParams. The fields carry Gson SerializedName keys
 * and the class is Serializable. It converts to and from DragLayout.ItemState, which pairs a
 * DragViewState list with mask params. A slot with a null or zero-length state array counts as
 * empty, which getFirstDiyPosition and isItemStateEmpty rely on.
 */
package com.renvozo.meiyin.app.design.edit.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class CustomState implements Serializable {

    private static final long serialVersionUID = 5674960958440007591L;

    @SerializedName("selected_material_entry_ids")
    private long[] selectedMaterialEntryIds;
    @SerializedName("item_state_list")
    private DragViewState[][] itemStates;
    @SerializedName("mask_params")
    private DragLayout.MaskParams[] maskParams;

    /**
     * Builds new arrays sized by other.itemStates and copies each slot's references, so the inner
     * DragViewState arrays and MaskParams objects stay shared with other. The id and mask arrays
     * of other must be at least that long.
     */
    public CustomState(CustomState other) {
        int len = other.itemStates.length;
        itemStates = new DragViewState[len][];
        selectedMaterialEntryIds = new long[len];
        maskParams = new DragLayout.MaskParams[len];
        for (int i = 0; i < len; i++) {
            itemStates[i] = other.itemStates[i];
            selectedMaterialEntryIds[i] = other.selectedMaterialEntryIds[i];
            maskParams[i] = other.maskParams[i];
        }
    }

    /**
     * Allocates customMaterialSize empty slots: null state arrays, zero ids and null mask params.
     */
    public CustomState(int customMaterialSize) {
        itemStates = new DragViewState[customMaterialSize][];
        selectedMaterialEntryIds = new long[customMaterialSize];
        maskParams = new DragLayout.MaskParams[customMaterialSize];
    }

    /**
     * Null or empty input leaves all three arrays null, so convertItemStateList returns an empty
     * array and the setters do nothing. A null entry leaves its slot empty but still advances the
     * index; for example, [a, null, b] fills slots 0 and 2.
     */
    public CustomState(DragLayout.ItemState[] itemStates) {
        if (itemStates != null && itemStates.length > 0) {
            this.itemStates = new DragViewState[itemStates.length][];
            selectedMaterialEntryIds = new long[itemStates.length];
            maskParams = new DragLayout.MaskParams[itemStates.length];

            int index = 0;
            for (DragLayout.ItemState itemState : itemStates) {
                if (itemState != null) {
                    setItemState(index, itemState);
                }
                index++;
            }
        }
    }

    /**
     * Appends by copying the slot's array one element longer. A null state, null itemStates, an
     * index past the end or a slot with no array yet leaves everything unchanged.
     */
    public void addItemState(int index, DragViewState itemState) {
        if (itemState == null || itemStates == null) {
            return;
        }
        if (index < itemStates.length) {
            if (itemStates[index] != null) {
                DragViewState[] arr = Arrays.copyOf(itemStates[index], itemStates[index].length + 1);
                arr[arr.length - 1] = itemState;
                itemStates[index] = arr;
            }
        }
    }

    /**
     * Result length follows maskParams, not itemStates; slots without states get a null state
     * list.
     */
    public DragLayout.ItemState[] convertItemStateList() {
        if (maskParams == null) {
            return new DragLayout.ItemState[0];
        }
        DragLayout.ItemState[] itemStateList = new DragLayout.ItemState[maskParams.length];
        for (int i = 0; i < maskParams.length; i++) {
            itemStateList[i] = new DragLayout.ItemState(getItemStateForPosition(i), maskParams[i]);
        }
        return itemStateList;
    }

    /**
     * Returns the index of the first slot holding at least one state, or -1 when none does or
     * itemStates is null.
     */
    public int getFirstDiyPosition() {
        if (itemStates != null) {
            for (int i = 0; i < itemStates.length; i++) {
                if (itemStates[i] != null && itemStates[i].length > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a fixed-size list backed by the stored array, or null for a null slot or an index
     * past the end.
     */
    public List<DragViewState> getItemStateForPosition(int position) {
        if (itemStates == null) {
            return null;
        }
        if (position < itemStates.length && itemStates[position] != null) {
            return Arrays.asList(itemStates[position]);
        }
        return null;
    }

    public DragViewState[][] getItemStates() {
        return itemStates;
    }

    public DragLayout.MaskParams getMaskParams(int index) {
        return maskParams[index];
    }

    public long getMaterialEntryIdForPosition(int index) {
        if (selectedMaterialEntryIds != null && index < selectedMaterialEntryIds.length) {
            return selectedMaterialEntryIds[index];
        }
        return 0L;
    }

    public long[] getSelectedMaterialEntryIds() {
        return selectedMaterialEntryIds;
    }

    /**
     * A negative index asks whether every slot is empty and returns false at the first slot with
     * states; otherwise only the given slot is checked.
     */
    public boolean isItemStateEmpty(int index) {
        if (itemStates == null) {
            return true;
        }
        if (index < 0) {
            for (DragViewState[] state : itemStates) {
                if (state != null && state.length > 0) {
                    return false;
                }
            }

            return true;
        }

        return itemStates[index] == null || itemStates[index].length == 0;
    }

    public void setItemState(int index, DragLayout.ItemState itemState) {
        setItemState(index, itemState.mItemStates, itemState.mMaskParams);
    }

    /**
     * Copies the list into a new array and stores whatever MaskParams.copyMaskParams returns for
     * the mask; a null list or an index past the end leaves the slot untouched.
     */
    public void setItemState(int index, List<DragViewState> dragViewStates, DragLayout.MaskParams itemMaskParams) {
        if (itemStates == null) {
            return;
        }
        if (index < itemStates.length && dragViewStates != null) {
            DragViewState[] states = new DragViewState[dragViewStates.size()];
            for (int i = 0; i < dragViewStates.size(); i++) {
                states[i] = dragViewStates.get(i);
            }
            this.itemStates[index] = states;
            this.maskParams[index] = DragLayout.MaskParams.copyMaskParams(itemMaskParams);
        }
    }

    public void setItemStates(DragViewState[][] itemStates) {
        this.itemStates = itemStates;
    }

    public void setSelectedMaterialEntryId(int index, long selectedMaterialEntryId) {
        if (selectedMaterialEntryIds != null && index < selectedMaterialEntryIds.length) {
            selectedMaterialEntryIds[index] = selectedMaterialEntryId;
        }
    }

    public void setSelectedMaterialEntryIds(long[] selectedMaterialEntryIds) {
        this.selectedMaterialEntryIds = selectedMaterialEntryIds;
    }

}
