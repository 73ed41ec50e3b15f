/*
 * Extends the drag layout adapter with a pair of custom element strings, the current photo path
 * and a way to show a guide popup.
 */
package com.renvozo.meiyin.app.design.custom;

import android.util.Pair;

import com.renvozo.meiyin.widget.drag.DragLayout;

public interface CustomAdapter extends DragLayout.Adapter {

    Pair<String, String> getCustomElementData();

    String getCurPhotoPath();

    void showGuidePopupWindow();
}
