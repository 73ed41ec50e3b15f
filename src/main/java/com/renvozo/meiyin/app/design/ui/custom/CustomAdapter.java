/*
 * Extends the drag layout's adapter with what the custom canvas queries or triggers: photo path,
 * material limits, edit-area height per SKU and guide tips.
 */
package com.renvozo.meiyin.app.design.ui.custom;

import com.renvozo.meiyin.widget.drag.DragLayout;

public interface CustomAdapter extends DragLayout.Adapter {

    String getCurPhotoPath();

    boolean hasStyleEntry();

    String getCustomElementData();

    void showGuidePopupWindow();

	void dismissTemplateTips();

	int getMaxMaterialCount();

	int getEditAreaHeight(String skuId);
}
