/*
 * Reports the panel's visibility: the no-argument form means hidden with height zero, and the int
 * form means shown with the edit area height.
 */
package com.renvozo.meiyin.app.design.text.event;

public class TextEditPanelVisibilityChangeEvent {

    public final boolean visible;
    public int editAreaHeight;

    public TextEditPanelVisibilityChangeEvent() {
        visible = false;
    }

    public TextEditPanelVisibilityChangeEvent(int editAreaHeight) {
        this.editAreaHeight = editAreaHeight;
        visible = true;
    }
}
