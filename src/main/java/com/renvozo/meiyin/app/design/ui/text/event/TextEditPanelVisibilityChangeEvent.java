/*
 * Built with a height, it means the panel is shown at that edit area height; built without one, it
 * means hidden, and the height stays 0.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

public class TextEditPanelVisibilityChangeEvent {

    public int editAreaHeight;
    public final boolean visible;

    public TextEditPanelVisibilityChangeEvent(int editAreaHeight) {
        this.editAreaHeight = editAreaHeight;
        visible = true;
    }

    public TextEditPanelVisibilityChangeEvent() {
        visible = false;
    }


}
