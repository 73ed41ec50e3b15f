/*
 * Holds per-layer editing state for a custom template as three parallel arrays, all indexed by
 * layer: each layer's drag item states, its mask parameters and its chosen material entry id. It
 * is Serializable and carries Gson field names, so it can be stored and rebuilt. Instances are
 * built from an ItemState array or from a layer count, and convertItemStateList turns the arrays
 * back into ItemState objects. The per-position setters ignore indexes at or past the array
 * length.
 */
package com.renvozo.meiyin.app.design.ui.edit.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.widget.drag.DragLayout.ItemState;
import com.renvozo.meiyin.widget.drag.DragLayout.MaskParams;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 用户自定义
 */
public class CustomState implements Serializable {
    private static final long serialVersionUID = 5674960958440007591L;
    @SerializedName("mask_params")
    private MaskParams[] maskParams;// 用户自定义的模板各区域mask参数
    @SerializedName("item_state_list")
    private DragViewState[][] itemStates = null;// 每一个图层的每一个元素的状态
    @SerializedName("selected_material_entry_ids")
    private long[] selectedMaterialEntryIds;// 每个图层选择的素材类型id

    /**
     * A null or empty list leaves all three arrays null. Otherwise each non-null entry is copied
     * into its slot. A null entry leaves that layer's states and mask null and its id 0.
     */
    public CustomState(ItemState[] itemStateList) {
        if (itemStateList != null && itemStateList.length > 0) {
            itemStates = new DragViewState[itemStateList.length][];
            selectedMaterialEntryIds = new long[itemStateList.length];
            maskParams = new MaskParams[itemStateList.length];
            int sequence = 0;
            for (ItemState itemState : itemStateList) {
                if (itemState != null) {
                    setItemState(sequence, itemState);
                }
                sequence++;
            }
        }
    }

    public CustomState(int layoutCount) {
        itemStates = new DragViewState[layoutCount][];
        selectedMaterialEntryIds = new long[layoutCount];
        maskParams = new MaskParams[layoutCount];
    }

    /**
     * 获取用户自定义的模板的每一个区域的状态
     * 
     * @return 每一个模板区域的元素的状态
     */
    public ItemState[] convertItemStateList() {
        // The mask array sets the result's length, so a state built from an empty list converts to
        // an empty array. Layers with no stored states get a null list.
        if (maskParams == null) {
            return new ItemState[0];
        }
        final ItemState[] itemStateList = new ItemState[maskParams.length];
        for (int i = 0; i < maskParams.length; i++) {
            itemStateList[i] = new ItemState(getItemStateForPosition(i), maskParams[i]);
        }
        return itemStateList;
    }

    public DragViewState[][] getItemStates() {
        return itemStates;
    }

    public void setItemStates(DragViewState[][] itemStates) {
        this.itemStates = itemStates;
    }

    public long[] getSelectedMaterialEntryIds() {
        return selectedMaterialEntryIds;
    }

    public void setSelectedMaterialEntryIds(long[] selectedMaterialEntryIds) {
        this.selectedMaterialEntryIds = selectedMaterialEntryIds;
    }

    /**
     * 获取指定区域的mask参数
     *
     * @param index 区域下标
     * @return 该区域的mask参数
     */
    public MaskParams getMaskParams(int index) {
        return maskParams[index];
    }

    public List<DragViewState> getItemStateForPosition(int position) {
        // Returns a fixed-size list view backed by the stored array, so writes through set change
        // this state. It returns null when the position is out of range or the layer is unset, but
        // a negative position throws.
        return itemStates != null && position < itemStates.length && itemStates[position] != null
                ? Arrays.asList(itemStates[position]) : null;
    }

    public void setItemState(int position, List<DragViewState> dragViewStates, MaskParams maskParams) {
        // Stores the list as a new array and stores the result of MaskParams.copyMaskParams. With
        // a null list, neither the states nor the mask change.
        if (itemStates != null && position < itemStates.length && dragViewStates != null) {
            DragViewState[] states = new DragViewState[dragViewStates.size()];
            for (int i = 0; i < dragViewStates.size(); i++) {
                DragViewState state = dragViewStates.get(i);
                states[i] = state;
            }
            itemStates[position] = states;
            this.maskParams[position] = MaskParams.copyMaskParams(maskParams);
        }
    }

    public void setItemState(int position, ItemState itemState) {
        // A null itemState throws NullPointerException here; the list constructor skips null
        // entries before calling this.
        setItemState(position, itemState.mItemStates, itemState.mMaskParams);
    }

    public void addItemState(int position, DragViewState dragViewState) {
        if (dragViewState == null) {
            return;
        }
        if (itemStates != null) {
            if (position < itemStates.length && itemStates[position] != null) {
                // Appends by copying into an array one slot longer, so two states become three
                // with the new one last. A layer whose slot is still null gets nothing, so
                // setItemState must run first.
                final DragViewState[] states = Arrays.copyOf(itemStates[position], itemStates[position].length + 1);
                states[states.length - 1] = dragViewState;
                itemStates[position] = states;
            }
        }
    }

    /**
     * A negative position asks whether every layer is empty; otherwise only the given layer is
     * checked, and an index past the end throws.
     */
    public boolean isItemStateEmpty(int itemPosition) {
        boolean isEmpty = true;
        if (itemStates != null) {
            if (itemPosition < 0) {
                for (DragViewState[] itemState : itemStates) {
                    if (itemState != null && itemState.length > 0) {
                        isEmpty = false;
                        break;
                    }
                }
            } else {
                if (itemStates[itemPosition] != null && itemStates[itemPosition].length > 0) {
                    isEmpty = false;
                }
            }
        }
        return isEmpty;
    }

    /**
     * 获取第一个DIY所在下标
     */
    public int getFirstDiyPosition() {
        // Returns the index of the first layer that holds at least one state, or -1 when none does
        // or nothing is allocated.
        if (itemStates != null) {
            for (int i = 0; i < itemStates.length; i++) {
                if (itemStates[i] != null && itemStates[i].length > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public long getMaterialEntryIdForPosition(int position) {
        // Zero stands both for an out-of-range position and for a layer whose id was never set.
        return selectedMaterialEntryIds != null && position < selectedMaterialEntryIds.length
                ? selectedMaterialEntryIds[position] : 0;
    }

    public void setSelectedMaterialEntryId(int position, long materialEntryId) {
        // Out-of-range positions are ignored rather than growing the array.
        if (selectedMaterialEntryIds != null && position < selectedMaterialEntryIds.length) {
            selectedMaterialEntryIds[position] = materialEntryId;
        }
    }

}
