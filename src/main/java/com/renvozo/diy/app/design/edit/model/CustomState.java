/*
 * Holds a per-suit design state as three parallel arrays indexed by suit position: the dragged
 * view states of each suit, the selected material entry id and the mask parameters. It is filled
 * in one of three ways: from a suit count, by copying another state, or from the drag layout's
 * item states. convertItemStateList turns it back into item states for the layout. Several
 * accessors skip positions past the upper end instead of throwing, but none guards negative
 * positions. The Gson names on the fields fix the JSON keys used when the state is serialized.
 */
package com.renvozo.diy.app.design.edit.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.widget.drag.DragLayout;
import com.renvozo.diy.widget.drag.DragViewState;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 数据实体类：diy状态
 *
 */
public class CustomState implements Serializable {
	private static final long serialVersionUID = 5674960958440007591L;

	/**
	 * The outer index is the suit position. An inner array stays null until that suit gets states,
	 * and an inner array may be empty.
	 */
	@SerializedName("item_state_list")
	private DragViewState[][] itemStates;

	@SerializedName("selected_material_entry_ids")
	private long[] selectedMaterialEntryIds;

	@SerializedName("mask_params")
	private DragLayout.MaskParams[] maskParams;

	/**
	 * 初始化
	 *
	 * @param suitCount 套数
	 */
	public CustomState(int suitCount) {
		// All three arrays get the same length, so one position addresses the same suit in each.
		// The inner view-state arrays start null.
		itemStates = new DragViewState[suitCount][];
		selectedMaterialEntryIds = new long[suitCount];
		maskParams = new DragLayout.MaskParams[suitCount];
	}

	/**
	 * Copies only the outer arrays, so each inner view-state array and each mask object is shared
	 * with origin. origin's three arrays must be non-null and at least as long as its itemStates.
	 */
	public CustomState(CustomState origin) {
		int sCount = origin.itemStates.length;
		itemStates = new DragViewState[sCount][];
		selectedMaterialEntryIds = new long[sCount];
		maskParams = new DragLayout.MaskParams[sCount];
		for (int i = 0; i < sCount; i++) {
			itemStates[i] = origin.itemStates[i];
			selectedMaterialEntryIds[i] = origin.selectedMaterialEntryIds[i];
			maskParams[i] = origin.maskParams[i];
		}
	}

	/**
	 * @param tpStates item states of the drag layout
	 */
	public CustomState(DragLayout.ItemState[] tpStates) {
		// With a null or empty input all three arrays stay null, so convertItemStateList returns
		// an empty array and the setters do nothing.
		if (tpStates != null && tpStates.length > 0) {
			int sCount = tpStates.length;
			itemStates = new DragViewState[sCount][];
			selectedMaterialEntryIds = new long[sCount];
			maskParams = new DragLayout.MaskParams[sCount];
			int i = 0;
			// i advances even for a null entry, which leaves that slot empty rather than shifting
			// later suits down.
			for (DragLayout.ItemState state : tpStates) {
				if (state != null) {
					setItemState(i, state);
				}
				i++;
			}
		}
	}

	public DragLayout.ItemState[] convertItemStateList() {
		if (maskParams == null) {
			return new DragLayout.ItemState[0];
		}
		// The length comes from maskParams, and a suit without view states yields an item state
		// with a null list.
		DragLayout.ItemState[] tpStates = new DragLayout.ItemState[maskParams.length];
		for (int i = 0; i < maskParams.length; i++) {
			tpStates[i] = new DragLayout.ItemState(getItemStateForPosition(i), maskParams[i]);
		}
		return tpStates;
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

	public DragLayout.MaskParams getMaskParams(int position) {
		return maskParams[position];
	}

	public List<DragViewState> getItemStateForPosition(int position) {
		if (itemStates != null && position < itemStates.length && itemStates[position] != null) {
			// Arrays.asList returns a fixed-size list backed by the stored array, so setting an
			// element through it changes this state, while adding to it throws.
			return Arrays.asList(itemStates[position]);
		}
		return null;
	}

	public void setItemState(int position, List<DragViewState> states, DragLayout.MaskParams maskParams) {
		// A null states list leaves both the view states and the mask of that position unchanged.
		if (itemStates != null && position < itemStates.length && states != null) {
			DragViewState[] viewStates = new DragViewState[states.size()];
			for (int i = 0; i < states.size(); i++) {
				viewStates[i] = states.get(i);
			}
			this.itemStates[position] = viewStates;
			this.maskParams[position] = DragLayout.MaskParams.copyMaskParams(maskParams);
		}
	}

	/**
	 * itemState must be non-null; the array constructor checks this before calling.
	 */
	public void setItemState(int position, DragLayout.ItemState itemState) {
		setItemState(position, itemState.viewStates, itemState.maskParams);
	}

	public void addItemState(int position, DragViewState state) {
		// Only extends a suit that already has an array; for a suit that is still null the state
		// is dropped. Example: a suit holding 2 states is copied into a 3-slot array and the new
		// state goes into slot 2.
		if (state != null && itemStates != null && position < itemStates.length && itemStates[position] != null) {
			DragViewState[] newStates = Arrays.copyOf(itemStates[position], itemStates[position].length + 1);
			newStates[newStates.length - 1] = state;
			itemStates[position] = newStates;
		}
	}

	public boolean isItemStateEmpty(int position) {
		// A negative position asks whether every suit is empty, and returns false as soon as any
		// suit holds a state. A non-negative position must be below the suit count.
		if (itemStates == null) {
			return true;
		} else if (position >= 0) {
			return itemStates[position] == null || itemStates[position].length == 0;
		} else {
			for (DragViewState[] itemState : itemStates) {
				if (itemState != null && itemState.length > 0) {
					return false;
				}
			}
			return true;
		}
	}

	public int getFirstDiyPosition() {
		// Returns the index of the first suit with at least one view state, or -1 when no suit has
		// any.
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
		// Returns 0 both for an id that was never set and for a position past the end.
		return selectedMaterialEntryIds != null && position < selectedMaterialEntryIds.length ?
				selectedMaterialEntryIds[position] : 0;
	}

	public void setSelectedMaterialEntryId(int position, long id) {
		// Positions past the end are ignored without any error.
		if (selectedMaterialEntryIds != null && position < selectedMaterialEntryIds.length) {
			selectedMaterialEntryIds[position] = id;
		}
	}
}
